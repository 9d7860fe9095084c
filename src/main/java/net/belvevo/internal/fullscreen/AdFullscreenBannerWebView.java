/*
 * Renders a full-screen ad in a WebView that fills its parent and stays hidden until show().
 * loadWebView fills the HTML template with the ad data and the given view size and loads it under
 * SDK_BASE_URL. The WebViewClient reports each tap to the listener and opens links in outside
 * activities. After a page finishes, it marks the view ready once a configured delay passes, and
 * callers poll isReadied. notifyExposure pushes visibility into the page's script. clearWebView
 * resets the page and readiness, and destroyWebView ends the view's use.
 */
package net.belvevo.internal.fullscreen;

import static net.belvevo.internal.common.Constants.DO_NOT_CALL_BACK;
import static net.belvevo.internal.common.Constants.SDK_BASE_URL;
import static net.belvevo.internal.common.Constants.BELVEVO_MRAID_VERSION;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.belvevo.internal.model.AdFullscreenBannerConfig;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.model.ViewSize;
import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.internal.util.TemplateUtil;
import net.belvevo.listener.AdFullscreenBannerListener;
import net.belvevo.util.BelvevoLog;
import net.belvevo.view.AdFullscreenBanner;

import org.json.JSONException;

/**
 * Unlike the banner view, it keeps no loaded, click or impression state, and it is sized by
 * MATCH_PARENT rather than by a config size.
 */
@SuppressLint("ViewConstructor")
public class AdFullscreenBannerWebView extends WebView {
    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdFullscreenBannerWebView.class);
    private boolean mReadied = false;
    /**
     * Initialised at the field, so both constructors have it; it is bound to the Looper of the
     * constructing thread.
     */
    private final Handler mHandler = new Handler();
    private int mWaitForReadyMsec;

    @SuppressLint("SetJavaScriptEnabled")
    public AdFullscreenBannerWebView(final Context context, final AdFullscreenBanner fullscreenBanner, final AdFullscreenBannerListener listener) {
        this(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setOnTouchListener(new OnTouchListener() {
            // 移動イベントを消費してスクロールさせないようにする
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming only ACTION_MOVE stops scrolling while taps still reach the page.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        this.setVisibility(View.GONE);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) {
                    return false;
                }
                // A URL containing the DO_NOT_CALL_BACK marker opens without onTapAd; otherwise
                // each tap is reported, with no flag recorded.
                if (!url.contains(DO_NOT_CALL_BACK)) {
                    BELVEVO_LOG.d("AdFullscreenBannerListener#onTapAd(AdBanner banner)");
                    listener.onTapAd(fullscreenBanner);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK lets a non-Activity Context start the activity. Returning true below
                // keeps the WebView itself from navigating.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (SystemInfoUtil.isIntentAvailable(view.getContext(), intent)) {
                    view.getContext().startActivity(intent);
                } else {
                    BELVEVO_LOG.d("This intent is not available. URL=" + url);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors are only logged; readiness is not changed here.
                super.onReceivedError(view, errorCode, description, failingUrl);
                BELVEVO_LOG.d("errorCode=" + errorCode);
                BELVEVO_LOG.d("description=" + description);
                BELVEVO_LOG.d("failingUrl=" + failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Once ready, later finishes are ignored. Otherwise the pending task is cancelled,
                // so readiness counts from the latest finish.
                if (mReadied) return;
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mReadied = true;
                    }
                }, mWaitForReadyMsec);
            }
        };
        setWebViewClient(webViewClient);
    }

    public AdFullscreenBannerWebView(Context context) {
        super(context);
    }

    /**
     * A JSONException from TemplateUtil.apply reaches the caller before anything loads, with
     * mReadied already reset to false.
     */
    public void loadWebView(AdFullscreenBannerConfig config, AdInfo adInfo, ViewSize viewSize) throws JSONException {
        mReadied = false;
        mWaitForReadyMsec = config.waitForReadyMsec;
        String html = getHtml(config.template, adInfo.ad.data, viewSize);
        loadDataWithBaseURL(SDK_BASE_URL, html, "text/html", "utf-8", null);
        BELVEVO_LOG.d("It loaded the ad data.");
    }

    private String getHtml(String template, String data, ViewSize viewSize) throws JSONException {
        return TemplateUtil.apply(template, data, viewSize, BELVEVO_MRAID_VERSION);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * webView 自身の履歴なども含めてクリアする.
     */
    public void clearWebView() {
        stopLoading();
        loadData("", "text/html", "utf-8");
        clearHistory();
        clearCache(true);
        // Unlike the banner view, readiness is reset here too.
        mReadied = false;
    }

    /**
     * Clears the page first, then detaches the client and cancels the readiness timer, so no
     * callback runs after destroy().
     */
    public void destroyWebView() {
        clearWebView();
        setWebViewClient(null);
        mHandler.removeCallbacksAndMessages(null);
        destroy();
    }

    /**
     * Sends exposure 100.0 or 0.0 and viewability true or false to the page's mraidbridge, if one
     * is defined.
     */
    public void notifyExposure(boolean exposuredState) {
        String visible = exposuredState ? "100.0" : "0.0";
        String viewable = exposuredState ? "true" : "false";
        // mraidbridge が定義されている場合のみ実行するようにする
        String script = "javascript:if(window.mraidbridge){"
                + "window.mraidbridge.setExposure(" + visible + " );"
                + "window.mraidbridge.setIsViewable(" + viewable + ");"
                + "}";
        loadUrl(script);
    }

    public boolean isReadied() {
        return mReadied;
    }
}
