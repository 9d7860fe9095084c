package net.belvevo.internal.mraid;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import net.belvevo.internal.common.Constants;
import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.util.BelvevoLog;

public class MraidManager {

    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(MraidManager.class);

    /**
     * Optional listener; while it is null, successful commands are reported only to the page.
     */
    private Callback mCallback;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Matches only URLs that begin with the protocol followed by the open command, so other
     * command names do not pass this check.
     */
    public boolean isMraidCommand(String url) {
        return url.startsWith(Constants.MRAID_PROTOCOL + Constants.MRAID_COMMAND_OPEN);
    }

    public void executeMraidCommand(WebView webView, @NonNull String url) {
        Uri parseUrl = Uri.parse(url);
        // mraidコマンドの取得(subscheme)
        String command = parseUrl.getHost();
        switch (command) {
            /*
             * MRAID Open
             */
            case Constants.MRAID_COMMAND_OPEN:
                // parsing query
                String openUrl = parseUrl.getQueryParameter("openUrl");
                mraidOpen(webView, openUrl);
                break;
            // Any other host gets success=false and a message naming the command.
            default:
                bridgeCallback(webView, command, false, "Unsupported MRAID Command Called. Commmand:" + command);
                BELVEVO_LOG.d("Unsupported MRAID Command Called. Commmand:" + command);
                break;
        }
    }

    /**
     * MRAID Open
     *
     * @param webView Web View
     * @param url     遷移先URL
     */
    private void mraidOpen(WebView webView, String url) {
        if (url == null) {
            bridgeCallback(webView, Constants.MRAID_COMMAND_OPEN, false, "Invalid Parameter. url is necessary for MRAID Open.");
            BELVEVO_LOG.d("Invalid Parameter. url is necessary for MRAID Open.");
            return;
        }
        // getQueryParameter has already decoded the value, so it is used as it is.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed because the activity is started from the WebView's context, which
        // need not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Success is reported to the page and to the listener before startActivity runs. An intent
        // that no app can handle is reported as a failure instead.
        if (SystemInfoUtil.isIntentAvailable(webView.getContext(), intent)) {
            bridgeCallback(webView, Constants.MRAID_COMMAND_OPEN, true, null);
            if (mCallback != null) {
                mCallback.onCompleteCommand(Constants.MRAID_COMMAND_OPEN);
            }
            BELVEVO_LOG.d("MRAID Open. url:" + url);
            webView.getContext().startActivity(intent);
        } else {
            bridgeCallback(webView, Constants.MRAID_COMMAND_OPEN, false, "This intent is not available. URL=" + url);
            BELVEVO_LOG.d("This intent is not available. URL=" + url);
        }
    }

    private void bridgeCallback(WebView webView, String command, Boolean success, String message) {
        // A null message reaches the page as the text "null" through escapeJsString. The
        // window.mraidbridge guard keeps pages without the bridge from throwing.
        String js = "javascript:if(window.mraidbridge){window.mraidbridge.nativeCallback('" + escapeJsString(command) + "', " + success.toString() + ", '" + escapeJsString(message) + "');}";
        webView.loadUrl(js);
    }

    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '.' || c == ',' || c == ':' || c == '/' || c == '=' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    public interface Callback {
        void onCompleteCommand(String command);
    }
}
