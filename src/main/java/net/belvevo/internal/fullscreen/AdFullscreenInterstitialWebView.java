/*
 * Renders the ad's HTML, built from the config template and ad data, with JavaScript on and no
 * cache. The owner calls clearWebView before each load, notifyExposure after attaching and
 * destroyWebView on teardown.
 */
package net.belvevo.internal.fullscreen;

import static net.belvevo.internal.common.Constants.BELVEVO_MRAID_VERSION;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import net.belvevo.internal.model.AdFullscreenInterstitialConfig;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.model.ViewSize;
import net.belvevo.internal.util.TemplateUtil;
import net.belvevo.util.BelvevoLog;

import org.json.JSONException;

public class AdFullscreenInterstitialWebView extends WebView {
    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdFullscreenInterstitialWebView.class);

    @SuppressLint("SetJavaScriptEnabled")
    AdFullscreenInterstitialWebView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setVerticalScrollBarEnabled(false);
        setVerticalScrollbarOverlay(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The transparent background shows the parent's black background; the software layer is
        // set only on API 11 and later.
        setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
    }

    void loadWebView(AdFullscreenInterstitialConfig config, AdInfo adInfo, ViewSize viewSize)
            throws JSONException {
        String html = TemplateUtil.apply(config.template, adInfo.ad.data, viewSize, BELVEVO_MRAID_VERSION);
        // The base URL lets the template's relative URLs resolve against an http origin.
        loadDataWithBaseURL("http://sdk.ads.example/", html, "text/html", "utf-8", null);
        BELVEVO_LOG.d("It loaded the ad data.");
    }

    void clearWebView() {
        stopLoading();
        // An empty page replaces the previous ad before history and cache are cleared.
        loadData("", "text/html", "utf-8");
        clearHistory();
        clearCache(true);
    }

    void destroyWebView() {
        clearWebView();
        setWebViewClient(null);
        destroy();
    }

    /**
     * Does nothing unless the page defines window.mraidbridge; otherwise it reports full exposure
     * and viewability to the page.
     */
    public void notifyExposure() {
        String script = "javascript:if(window.mraidbridge){window.mraidbridge.setExposure(100.0);window.mraidbridge.setIsViewable(true);}";
        loadUrl(script);
    }
}
