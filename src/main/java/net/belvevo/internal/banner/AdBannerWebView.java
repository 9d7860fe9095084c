/*
 * Renders one banner ad, or a filler, in a hidden WebView that sizes itself either from the
 * configured size or scaled to the display's short side. loadWebView fills the HTML template and
 * loads it under SDK_BASE_URL, recording the impression URL and whether anything was loaded. The
 * WebViewClient reports taps to the listener and opens links in outside activities. After each
 * page finish it marks the view ready once a configured delay passes. Callers poll isReadied,
 * isLoaded, getAndInitClickFlag and getImpressionUrl. destroyWebView must be the last call.
 */
package net.belvevo.internal.banner;

import static net.belvevo.internal.common.Constants.DO_NOT_CALL_BACK;
import static net.belvevo.internal.common.Constants.SDK_BASE_URL;
import static net.belvevo.internal.common.Constants.BELVEVO_MRAID_VERSION;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;

import net.belvevo.internal.model.AdBannerConfig;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.model.Size;
import net.belvevo.internal.util.LayoutUtil;
import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.internal.util.TemplateUtil;
import net.belvevo.listener.AdBannerListener;
import net.belvevo.util.BelvevoLog;
import net.belvevo.view.AdBanner;

/**
 * {@link net.belvevo.view.AdBanner} の広告表示を担う.
 */
@SuppressLint("ViewConstructor")
public class AdBannerWebView extends WebView {
    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdBannerWebView.class);

    /**
     * Set by each loadWebView, to the ad's impUrl or to the config's noAdUrl; clearWebView sets it
     * to null.
     */
    private URL mImpressionUrl;
    /**
     * Set in the tap callback and consumed by getAndInitClickFlag.
     */
    private boolean mClicked = false;
    /**
     * True only when ad or filler HTML was actually loaded.
     */
    private boolean mLoaded;
    /**
     * Becomes true mWaitForReadyMsec after a page finishes loading; each loadWebView resets it to
     * false.
     */
    private boolean mReadied = false;
    /**
     * Created in the one-argument constructor, so it is bound to the Looper of the thread that
     * builds the view; it only runs the readiness timer.
     */
    private final Handler mHandler;
    private int mWaitForReadyMsec;
    /**
     * Chooses between scaling to the display's short side and fixed layout params in getHtml.
     */
    private boolean mAdjust = false;

    @SuppressLint("SetJavaScriptEnabled")
    public AdBannerWebView(final Context context, final AdBanner banner, final AdBannerListener listener, boolean adjust) {
        // Delegating first ensures mHandler exists before the client below can use it.
        this(context);
        mAdjust = adjust;
        // Zero size until getHtml sets real layout params during loading.
        setLayoutParams(new ViewGroup.LayoutParams(0, 0));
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
                // Consuming only ACTION_MOVE blocks scrolling, while down and up events still
                // reach the page so taps work.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        // Stays hidden until show() is called.
        this.setVisibility(View.GONE);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL returns false, leaving it to the WebView, with no callback or intent.
                if (url == null) {
                    return false;
                }
                // A URL containing the DO_NOT_CALL_BACK marker is still opened below, but fires no
                // onTapAd and sets no click flag.
                if (!url.contains(DO_NOT_CALL_BACK)) {
                    BELVEVO_LOG.d("AdBannerListener#onTapAd(AdBanner banner)");
                    listener.onTapAd(banner);
                    mClicked = true;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on a Context
                // that may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (SystemInfoUtil.isIntentAvailable(view.getContext(), intent)) {
                    view.getContext().startActivity(intent);
                } else {
                    BELVEVO_LOG.d("This intent is not available. URL=" + url);
                }
                // Returning true stops the WebView from navigating away from the ad itself.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors are only logged; no loaded, ready or click state changes here.
                super.onReceivedError(view, errorCode, description, failingUrl);
                BELVEVO_LOG.d("errorCode=" + errorCode);
                BELVEVO_LOG.d("description=" + description);
                BELVEVO_LOG.d("failingUrl=" + failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Once ready, later page finishes do not restart the countdown.
                if (mReadied) return;
                // Cancelling the pending task restarts the delay from the latest finish: with 500
                // ms and finishes at 0 and 300 ms, the view becomes ready at 800 ms.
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

    public AdBannerWebView(Context context) {
        super(context);
        mHandler = new Handler();
    }

    public void loadWebView(AdBannerConfig config, AdInfo adInfo) {
        mReadied = false;
        mWaitForReadyMsec = config.waitForReadyMsec;
        // getHtml also sets this view's layout params as a side effect, before the page loads.
        String html = getHtml(config.template, adInfo.ad.data, config.size);
        loadDataWithBaseURL(SDK_BASE_URL, html, "text/html", "utf-8", null);
        mImpressionUrl = adInfo.ad.impUrl;
        mLoaded = true;
        BELVEVO_LOG.d("It loaded the ad data.");
    }

    /**
     * No-ad path: with a filler, fillerString goes through the same template. Without one, nothing
     * is loaded and mLoaded is false, but the impression URL is still set to noAdUrl.
     */
    public void loadWebView(AdBannerConfig config) {
        mReadied = false;
        mWaitForReadyMsec = config.waitForReadyMsec;
        if (config.hasFiller) {
            String html = getHtml(config.template, config.fillerString, config.size);
            loadDataWithBaseURL(SDK_BASE_URL, html, "text/html", "utf-8", null);
            mImpressionUrl = config.noAdUrl;
            mLoaded = true;
            BELVEVO_LOG.d("It loaded the filler data.");
        } else {
            mImpressionUrl = config.noAdUrl;
            mLoaded = false;
            BELVEVO_LOG.d("It loaded no data.");
        }
    }

    private String getHtml(String template, String data, Size size) {
        // Adjust mode sizes the view from the display's short side and aspect ratio, and passes a
        // scale so the page fits that width.
        if (mAdjust) {
            setLayoutParamWithAdjustBannerSize(size);

            int displayShortSide = getDisplayShortSide();
            float scale = getScale(displayShortSide, size.width);

            return TemplateUtil.apply(template, data, scale, BELVEVO_MRAID_VERSION);
        } else {
            // Fixed mode takes layout params for the configured size from LayoutUtil, and passes
            // no scale.
            setLayoutParams(LayoutUtil.getLayoutParams(getContext(), size));
            return TemplateUtil.apply(template, data, BELVEVO_MRAID_VERSION);
        }
    }

    private void setLayoutParamWithAdjustBannerSize(Size size) {
        int displayShortSide = getDisplayShortSide();
        float aspectRatio = getAspectRatio(size);

        setLayoutParams(LayoutUtil.getAdjustSizeLayoutParams(displayShortSide, aspectRatio));
    }

    /**
     * Returns the display's shorter side in pixels, using getWidth/getHeight below API 13 where
     * Display.getSize is unavailable.
     */
    private int getDisplayShortSide() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        // A 1080×1920 display yields 1080, in either orientation.
        return size.x > size.y ? size.y : size.x;
    }

    private float getAspectRatio(Size size) {
        // Float division keeps the fraction: a 320×50 ad gives 0.15625.
        return size.height / (float) size.width;
    }

    private float getScale(int base, int multiplier) {
        // 画面の短辺に広告の幅 (dp) を合わせるための倍率
        float density = getResources().getDisplayMetrics().density;
        // A 1080 px short side, a 320 dp width and a density of 3 give 1080 / 960 = 1.125.
        return base / (multiplier * density);
    }

    public void show() {
        this.setVisibility(View.VISIBLE);
    }

    public void hide() {
        this.setVisibility(View.GONE);
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * Read-and-reset, so each tap is reported to the caller only once.
     */
    public boolean getAndInitClickFlag() {
        if (mClicked) {
            mClicked = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null after clearWebView.
     */
    public URL getImpressionUrl() {
        return mImpressionUrl;
    }

    /**
     * webView 自身の履歴なども含めてクリアする.
     */
    public void clearWebView() {
        // Loads a blank page and drops history and the disk cache. mReadied is left as is until
        // the next loadWebView resets it.
        stopLoading();
        loadData("", "text/html", "utf-8");
        clearHistory();
        clearCache(true);
        mLoaded = false;
        mImpressionUrl = null;
        mClicked = false;
    }

    /**
     * The client is detached and the timer cancelled before destroy(), so no callback touches a
     * destroyed view.
     */
    public void destroyWebView() {
        clearWebView();
        setWebViewClient(null);
        mHandler.removeCallbacksAndMessages(null);
        destroy();
    }

    /**
     * Pushes full or zero exposure and viewability into the page through a javascript: URL; the
     * script does nothing if the page defines no mraidbridge.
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
