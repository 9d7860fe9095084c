/*
 * Loads a full-screen interstitial ad and shows it as a view added directly to the window manager,
 * reporting each outcome to the listener. load() checks the frame ID and network and starts an
 * asynchronous advertising ID fetch, whose callback runs init() to build the config and info URLs,
 * the client and the web view, and then starts the client fetch. The fetch listener moves the ad
 * from LOADING to LOADED, filling the web view, or to FAILURE. show() then checks the status and a
 * sampled display rate, adds the view, requests portrait and sends the impression.
 * dismissAndDestroy() is reached from the close URL, external link taps, the MRAID open command
 * and the window being hidden; it removes the view, restores orientation and releases resources.
 */
package net.belvevo.internal.fullscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.belvevo.exception.AdIllegalStateException;
import net.belvevo.exception.AdNetworkApiException;
import net.belvevo.exception.AdOutOfStockException;
import net.belvevo.exception.FrameIdNotFoundException;
import net.belvevo.exception.HttpStatusException;
import net.belvevo.exception.NetworkNotFoundException;
import net.belvevo.internal.common.Constants;
import net.belvevo.internal.common.Platform;
import net.belvevo.internal.model.AdvertisingId;
import net.belvevo.internal.model.ViewSize;
import net.belvevo.internal.mraid.MraidManager;
import net.belvevo.internal.network.builder.AdFullscreenInterstitialConfigURLBuilder;
import net.belvevo.internal.network.builder.AdInfoURLBuilder;
import net.belvevo.internal.util.AdvertisingIdFetcher;
import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.listener.AdFullscreenInterstitialListener;
import net.belvevo.util.BelvevoLog;

import org.json.JSONException;

/**
 * The lint check is suppressed because the view has no inflation constructor; it is only built in
 * code with a frame ID and a listener.
 */
@SuppressLint("ViewConstructor")
public class AdFullscreenInterstitialView extends RelativeLayout {
    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdFullscreenInterstitialView.class);

    /**
     * Must be non-empty: validateOnLoad reports FrameIdNotFoundException for null or empty.
     */
    private final String mFrameId;

    private AdFullscreenInterstitialClient mClient;
    private AdFullscreenInterstitialWebView mWebView;
    private AdFullscreenInterstitialListener mListener;

    private AdvertisingId mAdvertisingId;
    private AdvertisingIdFetcher mFetcher;

    /**
     * Set by loadWebView from the ad info, or by sendNoAdImpression from the config's noAdUrl;
     * sendImpression posts whichever was set last.
     */
    private URL mImpressionUrl;

    /**
     * Lifecycle: INIT, then LOADING in init, LOADED in onSuccess, and SHOW in show. FAILURE comes
     * from URL build errors or fetch failures. DESTROY is set by destroy and ends every later
     * step.
     */
    private Status mStatus;
    /**
     * Kept on failure and handed to onShowFailure when show() is called in FAILURE.
     */
    private Exception mCauseException;

    /**
     * Requested orientation of the host Activity, captured before show forces portrait and
     * restored when the view is dismissed.
     */
    private int parentOrientation;

    /**
     * Defaults that setPlatform falls back to for null arguments; init sends these values in the
     * info URL, and MOPUB also bypasses the display rate.
     */
    private Platform mPlatform = Platform.OTHER;
    private String mPlatformVersion = "";
    private String mBridgeVersion = "";

    /**
     * Fallback status bar heights in pixels, used only when the context is not an Activity, chosen
     * by density bucket.
     */
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;

    /**
     * Chance of showing, compared with Math.random() in isDisplay; at the starting value 1.0 every
     * draw in [0, 1) passes until a config rate replaces it.
     */
    private double mCurrentDisplayRate;
    private MraidManager mMraidManager;

    /**
     * Only sets up state in INIT with an empty advertising ID; nothing is fetched until load().
     */
    public AdFullscreenInterstitialView(Context context, String frameId,
                                        AdFullscreenInterstitialListener listener) {
        super(context);
        mFrameId = frameId;
        mListener = listener;
        setStatusInit();

        mCurrentDisplayRate = 1.0;
        setAdvertisingId(AdvertisingId.getEmpty());
        mFetcher = new AdvertisingIdFetcher();
        mMraidManager = new MraidManager();
    }

    private void setAdvertisingId(AdvertisingId advertisingId) {
        mAdvertisingId = advertisingId;
    }

    /**
     * Maps null arguments to the defaults so the fields stay non-null; values take effect only if
     * set before the advertising ID callback runs init.
     */
    public void setPlatform(Platform platform, String platformVersion, String bridgeVersion) {
        if (platform == null) {
            mPlatform = Platform.OTHER;
        } else {
            mPlatform = platform;
        }

        if (platformVersion == null) {
            mPlatformVersion = "";
        } else {
            mPlatformVersion = platformVersion;
        }

        if (bridgeVersion == null) {
            mBridgeVersion = "";
        } else {
            mBridgeVersion = bridgeVersion;
        }
    }

    /**
     * Returns after validateOnLoad has reported the failure; otherwise the status stays INIT until
     * the fetch callback runs init.
     */
    public void load() {
        if (!validateOnLoad()) return;

        mFetcher.fetch(getContext(), new AdvertisingIdFetcherCallback(this));
        mMraidManager.setCallback(new MraidManagerCallback());
    }

    /**
     * Checks run in order, frame ID before network, and each failure is reported once through
     * onLoadFailure.
     */
    private boolean validateOnLoad(){
        BELVEVO_LOG.d("validateOnLoad()");

        if (TextUtils.isEmpty(mFrameId)) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onLoadFailure(FrameIdNotFoundException e)");
            mListener.onLoadFailure(new FrameIdNotFoundException());
            return false;
        }

        if (!SystemInfoUtil.isNetworkAvailable(getContext())) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onLoadFailure(NetworkNotFoundException e)");
            mListener.onLoadFailure(new NetworkNotFoundException());
            return false;
        }

        return true;
    }

    /**
     * Runs from the advertising ID callback. If the client can't be built, no web view is created.
     * LOADING is set before mClient.load() so the fetch listener's isLoading guard accepts the
     * result.
     */
    private void init() {
        if (!initClient()) return;
        initLayoutParams();
        initWebView();

        setStatusLoading();
        mClient.load();
    }

    /**
     * Builds both URLs with the fetched advertising ID and platform fields; a malformed URL or
     * encoding error stores the cause, sets FAILURE and reports a separate exception instance to
     * the listener.
     */
    private boolean initClient() {
        try {
            URL configUrl = AdFullscreenInterstitialConfigURLBuilder.build(mFrameId);
            URL infoUrl = AdInfoURLBuilder.build(getContext(), mFrameId, mAdvertisingId, false,
                mPlatform, mPlatformVersion, mBridgeVersion, Constants.SUPPORTED_API_FRAMEWORKS);
            mClient = new AdFullscreenInterstitialClient(configUrl, infoUrl,
                    new AdFullscreenInterstitialClientOnFetchListener(this, mListener));
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            setCauseException(new AdNetworkApiException(e));
            setStatusFailure();
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onLoadFailure(Exception e)", e);
            mListener.onLoadFailure(new AdNetworkApiException(e));
            return false;
        }

        return true;
    }

    /**
     * Black background fills the parent behind the transparent web view.
     */
    private void initLayoutParams() {
        setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
    }

    /**
     * Routes every navigation in the ad: the close URL dismisses, MRAID commands go to the
     * manager, and other URLs count as ad taps and open outside the app.
     */
    private void initWebView() {
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView handle a null URL itself.
                if (url == null) return false;

                // zucksadclose://... に遷移する場合はWebViewのイベント処理となり、閉じる処理を行う
                if (url.startsWith(Constants.AD_CLOSE_URL)) {
                    dismissAndDestroy();
                    return true;
                } else if (mMraidManager.isMraidCommand(url)) {
                    mMraidManager.executeMraidCommand(view, url);
                    // Returns true: the command has run, and the WebView must not load its URL.
                    return true;
                }

                // belvevo_dncb=1が存在しない場合はタップログを発行する
                if (!url.contains(Constants.DO_NOT_CALL_BACK)) {
                    BELVEVO_LOG.d("AdFullscreenInterstitialListener#onTapAd()");
                    mListener.onTapAd();
                }

                // A browsable VIEW intent; clearing component and selector leaves resolution to
                // the URI and category, and NEW_TASK is needed because the context may not be an
                // Activity.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If some app can handle it, the ad is dismissed before the activity starts;
                // otherwise false lets the WebView load the URL in place. onTapAd has already
                // fired in both cases.
                if (SystemInfoUtil.isIntentAvailable(view.getContext(), intent)) {
                    dismissAndDestroy();
                    view.getContext().startActivity(intent);
                    return true;
                } else {
                    BELVEVO_LOG.d("This intent is not available. URL=" + url);
                    return false;
                }
            }

            // Only logs; the status is unchanged, so a page error leaves the ad LOADED or SHOW.
            @Override
            public void onReceivedError(@NonNull WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                BELVEVO_LOG.d("errorCode=" + errorCode);
                BELVEVO_LOG.d("description=" + description);
                BELVEVO_LOG.d("failingUrl=" + failingUrl);
            }
        };
        mWebView = new AdFullscreenInterstitialWebView(getContext());
        mWebView.setWebViewClient(webViewClient);
    }

    /**
     * destroy always runs, but onCloseAd fires only when dismiss actually removed the view. A
     * second call finds DESTROY, so it reports nothing.
     */
    public void dismissAndDestroy() {
        boolean isSuccess = dismiss();
        destroy();
        if (isSuccess) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onCloseAd()");
            mListener.onCloseAd();
        }
    }

    /**
     * validateOnShow reports every refusal itself. Orientation is saved before the window add, the
     * web view is attached after it, and SHOW is set before onShowAd and the impression.
     */
    public void show() {
        if (!validateOnShow()) return;

        try {
            saveCurrentOrientation();
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // Throws BadTokenException when the context's window is gone; the catch sets FAILURE,
            // then destroy leaves the status at DESTROY.
            windowManager.addView(this, getWindowManagerLayoutParams());
            showWebView();
            setOrientationPortrait();

            setStatusShow();
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onShowAd()");
            mListener.onShowAd();
            sendImpression();
        } catch (WindowManager.BadTokenException e) {
            BELVEVO_LOG.d("The view context has already died.", e);
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e)");
            setStatusFailure();
            mListener.onShowFailure(new AdIllegalStateException(e));
            destroy();
        }
    }

    /**
     * Only Activity contexts have a requested orientation to save and restore; other contexts skip
     * all three orientation steps.
     */
    private void saveCurrentOrientation() {
        if (getContext() instanceof Activity) {
            parentOrientation = ((Activity) getContext()).getRequestedOrientation();
        }
    }

    private void setOrientationPortrait() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void resumeOrientation() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setRequestedOrientation(parentOrientation);
        }
    }

    /**
     * Checks in a fixed order, so being offline is reported even in FAILURE. Only LOADED reaches
     * the display rate draw. FAILURE also destroys, so the next call reports the ad as destroyed.
     */
    private boolean validateOnShow() {
        if (!SystemInfoUtil.isNetworkAvailable(getContext())) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onShowFailure(NetworkNotFoundException e)");
            mListener.onShowFailure(new NetworkNotFoundException());
            return false;
        } else if (isInit()) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e):init");
            mListener.onShowFailure(new AdIllegalStateException("The ad is not loaded. Please load again."));
            return false;
        } else if (isLoading()) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e):loading");
            mListener.onShowFailure(new AdIllegalStateException("The ad is loading."));
            return false;
        } else if (isFailure()) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onShowFailure(Exception e):failure", mCauseException);
            mListener.onShowFailure(mCauseException);
            destroy();
            return false;
        } else if (isDestroy()) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e):destroy");
            mListener.onShowFailure(new AdIllegalStateException("The ad is destroyed. Please load again."));
            return false;
        } else if (isShow()) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e):show");
            mListener.onShowFailure(new AdIllegalStateException("The ad is showing now."));
            return false;
        } else if (!isDisplay()) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onCancelDisplayRate()");
            mListener.onCancelDisplayRate();
            return false;
        }

        return true;
    }

    /**
     * Example: with rate 0.3, a draw of 0.25 shows the ad and 0.5 cancels it; MOPUB shows
     * regardless of the draw.
     */
    private boolean isDisplay() {
        return Math.random() <= mCurrentDisplayRate || mPlatform == Platform.MOPUB;
    }

    /**
     * TYPE_APPLICATION attaches to the host's window token. The window does not take key focus,
     * and touches outside it pass to windows behind.
     */
    private WindowManager.LayoutParams getWindowManagerLayoutParams() {
        int flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                flags, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.CENTER;
        // Portrait is also requested through the window parameters, in addition to the Activity
        // request.
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        return layoutParams;
    }

    /**
     * Removing first lets the web view be re-added on configuration changes without already having
     * a parent; exposure is re-sent on each attach.
     */
    private void showWebView() {
        removeAllViews();
        addView(mWebView);
        mWebView.notifyExposure();
    }

    /**
     * Posts the ad's impUrl after show, or the noAdUrl during a no-ad load.
     */
    private void sendImpression() {
        mClient.sendImpression(mImpressionUrl);
    }

    /**
     * True only when the view was removed and orientation restored; false in DESTROY, when not
     * attached, or when removal throws.
     */
    private boolean dismiss() {
        if (isDestroy()) return false;

        if (getParent() != null && getWindowToken() != null) {
            try {
                WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeView(this);
                resumeOrientation();
                return true;
            } catch (IllegalArgumentException e) {
                // Check to be sure the view is still attached to the window manager.
                BELVEVO_LOG.d("View not attached to window manager.", e);
                return false;
            }
        } else {
            BELVEVO_LOG.d("View not attached to window manager.");
            return false;
        }
    }

    public void destroy() {
        // No-op in DESTROY. In INIT it cancels a pending advertising ID fetch. The status is set
        // before teardown, so a re-entrant call returns at once.
        if (isDestroy()) return;
        setStatusDestroy();

        // Fields are nulled after release; nothing may use them once the status is DESTROY. Before
        // the fetch calls back, or when the URLs can't be built, there is no client or web view.
        mFetcher.onDestroy();
        mFetcher = null;
        if (mClient != null) {
            mClient.destroy();
            mClient = null;
        }
        // Detaches the web view before destroyWebView releases it.
        removeAllViews();
        if (mWebView != null) {
            mWebView.destroyWebView();
            mWebView = null;
        }
    }

    /**
     * Public status queries let the caller check readiness before calling show().
     */
    public boolean isInit() {
        return mStatus == Status.INIT;
    }

    public boolean isLoading() {
        return mStatus == Status.LOADING;
    }

    public boolean isLoaded() {
        return mStatus == Status.LOADED;
    }

    public boolean isShow() {
        return mStatus == Status.SHOW;
    }

    private boolean isFailure() {
        return mStatus == Status.FAILURE;
    }

    private boolean isDestroy() {
        return mStatus == Status.DESTROY;
    }

    private void setStatusInit() {
        mStatus = Status.INIT;
    }

    private void setStatusLoading() {
        mStatus = Status.LOADING;
    }

    private void setStatusLoaded() {
        mStatus = Status.LOADED;
    }

    private void setStatusShow() {
        mStatus = Status.SHOW;
    }

    private void setStatusFailure() {
        mStatus = Status.FAILURE;
    }

    private void setStatusDestroy() {
        mStatus = Status.DESTROY;
    }

    private enum Status {
        INIT,
        LOADING,
        LOADED,
        SHOW,
        FAILURE,
        DESTROY
    }

    /**
     * Re-attaches the web view and re-sends exposure after a configuration change such as
     * rotation.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showWebView();
    }

    /**
     * Hiding the window, INVISIBLE or GONE, ends the ad through dismissAndDestroy; VISIBLE does
     * nothing.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        switch (visibility) {
            case View.INVISIBLE:
            case View.GONE:
                dismissAndDestroy();
                break;
            default:
        }
    }

    /**
     * Clears earlier content, renders at the current size, then records the impression URL. A
     * JSONException propagates to onSuccess, which changes LOADED to FAILURE.
     */
    private void loadWebView(@NonNull AdFullscreenInterstitialClient.AdFullscreenInterstitialResult result)
            throws JSONException {
        mWebView.clearWebView();
        mWebView.loadWebView(result.getConfig(), result.getInfo(), getViewSize());
        mImpressionUrl = result.getInfo().ad.impUrl;
    }

    /**
     * Display size in dp minus the status bar, kept portrait-shaped. Example: at ROTATION_90, a
     * 1920x1080 px display with density 3.0 and a 72 px bar gives width 1080/3=360 and height
     * (1920-72)/3=616, truncated by the casts.
     */
    private ViewSize getViewSize() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        switch (disp.getRotation()) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return new ViewSize(
                        (int) (disp.getHeight() / getResources().getDisplayMetrics().density),
                        (int) ((disp.getWidth() - getStatusBarHeight()) / getResources().getDisplayMetrics().density));

            default:
                return new ViewSize(
                        (int) (disp.getWidth() / getResources().getDisplayMetrics().density),
                        (int) ((disp.getHeight() - getStatusBarHeight()) / getResources().getDisplayMetrics().density));
        }
    }

    /**
     * For an Activity, the top of the window's visible display frame in pixels; otherwise a fixed
     * per-density value.
     */
    private int getStatusBarHeight() {
        if (getContext() instanceof Activity) {
            Rect rectangle = new Rect();
            Window window = ((Activity) getContext()).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            return rectangle.top;
        } else {
            int statusHeight;
            // Densities other than low, medium and high, such as xhdpi, fall back to the medium
            // value 25.
            switch (getResources().getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    statusHeight = LOW_DPI_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    statusHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    statusHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
                    break;
                default:
                    statusHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                    break;
            }
            return statusHeight;
        }
    }

    /**
     * With no ad, the impression URL becomes the config's noAdUrl and is posted at once, during
     * loading rather than on show.
     */
    private void sendNoAdImpression(@NonNull AdFullscreenInterstitialClient.AdFullscreenInterstitialResult result) {
        mImpressionUrl = result.getConfig().noAdUrl;
        sendImpression();
    }

    /**
     * Taken from the config in onSuccess, before the status becomes LOADED.
     */
    private void setCurrentDisplayRate(double displayRate) {
        mCurrentDisplayRate = displayRate;
    }

    private void setCauseException(Exception causeException) {
        mCauseException = causeException;
    }

    /**
     * onSuccess and onFailureNoAd drop any result unless the view is LOADING; onFailure sets
     * FAILURE without that check.
     */
    private class AdFullscreenInterstitialClientOnFetchListener implements AdFullscreenInterstitialClient.OnFetchListener {
        private final AdFullscreenInterstitialView mAdFullscreenInterstitialView;
        private final AdFullscreenInterstitialListener mAdFullscreenInterstitialListener;

        private AdFullscreenInterstitialClientOnFetchListener(@NonNull AdFullscreenInterstitialView adFullscreenInterstitialView,
                                                      @NonNull AdFullscreenInterstitialListener adFullscreenInterstitialListener) {
            mAdFullscreenInterstitialView = adFullscreenInterstitialView;
            mAdFullscreenInterstitialListener = adFullscreenInterstitialListener;
        }

        @Override
        public void onSuccess(@NonNull AdFullscreenInterstitialClient.AdFullscreenInterstitialResult result) {
            if (!mAdFullscreenInterstitialView.isLoading()) return;

            try {
                // Rate and LOADED are set before the template renders; a template JSON error
                // switches to FAILURE, and onReceiveAd is not called.
                mAdFullscreenInterstitialView.setCurrentDisplayRate(result.getConfig().displayRate);
                mAdFullscreenInterstitialView.setStatusLoaded();
                mAdFullscreenInterstitialView.loadWebView(result);
                BELVEVO_LOG.d("AdFullscreenInterstitialListener#onReceiveAd()");
                mAdFullscreenInterstitialListener.onReceiveAd();
            } catch (JSONException e) {
                mAdFullscreenInterstitialView.setCauseException(new AdNetworkApiException(e));
                mAdFullscreenInterstitialView.setStatusFailure();
                BELVEVO_LOG.d("AdFullscreenInterstitialListener#onLoadFailure(Exception e)", e);
                mAdFullscreenInterstitialListener.onLoadFailure(new AdNetworkApiException(e));
            }
        }

        /**
         * 広告なし
         */
        @Override
        public void onFailureNoAd(@NonNull AdFullscreenInterstitialClient.AdFullscreenInterstitialResult result, @NonNull Exception e) {
            if (!mAdFullscreenInterstitialView.isLoading()) return;

            Exception returnException;
            // HTTP 204 is reported as out of stock; every other failure is reported as a network
            // API error.
            if (isAdOutOfStock(e)) {
                returnException = new AdOutOfStockException(e);
            } else {
                returnException = new AdNetworkApiException(e);
            }

            // The no-ad impression is sent before the failure is recorded and reported.
            mAdFullscreenInterstitialView.sendNoAdImpression(result);
            mAdFullscreenInterstitialView.setCauseException(returnException);
            mAdFullscreenInterstitialView.setStatusFailure();
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onLoadFailure(Exception e)", e);
            mAdFullscreenInterstitialListener.onLoadFailure(returnException);
        }

        private boolean isAdOutOfStock(Exception e) {
            if (e instanceof HttpStatusException) {
                if (((HttpStatusException) e).code == HttpURLConnection.HTTP_NO_CONTENT) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 失敗
         */
        @Override
        public void onFailure(@NonNull Exception e) {
            // Stores and reports separate AdNetworkApiException instances wrapping the same cause.
            mAdFullscreenInterstitialView.setCauseException(new AdNetworkApiException(e));
            mAdFullscreenInterstitialView.setStatusFailure();
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onLoadFailure(Exception e)", e);
            mAdFullscreenInterstitialListener.onLoadFailure(new AdNetworkApiException(e));
        }
    }

    private class AdvertisingIdFetcherCallback implements AdvertisingIdFetcher.Callback {
        private final AdFullscreenInterstitialView mAdFullscreenInterstitialView;

        AdvertisingIdFetcherCallback(@NonNull AdFullscreenInterstitialView adFullscreenInterstitialView) {
            mAdFullscreenInterstitialView = adFullscreenInterstitialView;
        }

        @Override
        public void onAdvertisingIdFetched(@NonNull AdvertisingId advertisingId) {
            // The fetched ID must be set before init, because initClient reads it when building
            // the info URL.
            mAdFullscreenInterstitialView.setAdvertisingId(advertisingId);
            mAdFullscreenInterstitialView.init();
        }
    }

    private class MraidManagerCallback implements MraidManager.Callback {
        /**
         * openのみ処理を行う
         */
        @Override
        public void onCompleteCommand(String command) {
            // Only the open command acts: it counts as an ad tap and then closes the ad; other
            // commands are ignored here.
            switch (command) {
                case Constants.MRAID_COMMAND_OPEN:
                    mListener.onTapAd();
                    dismissAndDestroy();
                    break;

                default:
                    break;
            }
        }
    }
}
