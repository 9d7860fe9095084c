/*
 * Implements an Android banner view that fetches ads and shows them in two stacked web views.
 * load() checks the frame id and network, then fetches an advertising ID asynchronously, and the
 * callback runs init(), which builds the client, creates both web views and requests the first ad.
 * Client results come back through AdBannerClientOnFetchListener and go to loadAd, or to
 * loadAdapterAd for the two adapter platforms. In loadAd the front view shows the current ad while
 * the background view preloads the next one, and a delayed task swaps them. Visibility callbacks
 * and destroy() move the shared mStatus between states and cancel pending Handler tasks, while a
 * 200 ms polling task reports exposure to the front view.
 */
package net.belvevo.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import net.belvevo.exception.AdIllegalStateException;
import net.belvevo.exception.AdNetworkApiException;
import net.belvevo.exception.DisplaySizeTooSmallException;
import net.belvevo.exception.FrameIdNotFoundException;
import net.belvevo.exception.NetworkNotFoundException;
import net.belvevo.exception.ParentNotFoundException;
import net.belvevo.internal.banner.AdBannerClient;
import net.belvevo.internal.banner.AdBannerWebView;
import net.belvevo.internal.common.Constants;
import net.belvevo.internal.common.Platform;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.model.AdvertisingId;
import net.belvevo.internal.model.Size;
import net.belvevo.internal.network.builder.AdBannerConfigURLBuilder;
import net.belvevo.internal.network.builder.AdInfoURLBuilder;
import net.belvevo.internal.util.AdvertisingIdFetcher;
import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.listener.AdBannerListener;
import net.belvevo.util.BelvevoLog;

public class AdBanner extends RelativeLayout {
    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdBanner.class);
    /**
     * Shared no-op listener, so every callback site can call mListener without a null check.
     */
    private static final EmptyAdBannerListener sEmptyListener = new EmptyAdBannerListener();

    /**
     * May be null when built from XML without the attribute; validateOnLoad rejects null or empty
     * values.
     */
    private final String mFrameId;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the view; it carries both the refresh task and the viewable-check chain.
     */
    private final Handler mUiHandler;

    private boolean mSizeAdjust = false;
    /**
     * Drives which branch each client result takes; see Status for the transitions.
     */
    private Status mStatus;
    private AdBannerListener mListener;
    private AdvertisingId mAdvertisingId;
    private AdBannerClient mClient;
    /**
     * Front holds the ad being displayed and background preloads the next one;
     * changeWebViewReferences swaps them on each refresh.
     */
    private AdBannerWebView mFrontWebView;
    private AdBannerWebView mBackgroundWebView;
    private AdvertisingIdFetcher mFetcher;
    /**
     * The platform fields are read only when initClient builds the info URL, so setPlatform takes
     * effect only if called before the advertising ID fetch completes.
     */
    private Platform mPlatform = Platform.OTHER;
    private String mPlatformVersion = "";
    private String mBridgeVersion = "";
    /**
     * Size in dp copied from the latest config; stays 0x0 until the first loadWebView.
     */
    private Size mSize = new Size(0, 0);
    /**
     * Last exposure value sent to a front view; it changes only through setIsViewable, and
     * flipWebView resends it to the newly swapped-in view.
     */
    private boolean isViewable = false;

    public AdBanner(Context context, String frameId) {
        this(context, frameId, (AdBannerListener) null);
    }

    public AdBanner(Context context, String frameId, AdBannerListener listener) {
        this(context, frameId, listener, false);
    }

    public AdBanner(Context context, String frameId, boolean sizeAdjust) {
        this(context, frameId, (AdBannerListener) null, sizeAdjust);
    }

    /**
     * Unlike the XML constructor, this one does not call load(), so the caller must.
     */
    public AdBanner(Context context, String frameId, AdBannerListener listener, boolean sizeAdjust) {
        super(context);
        mFrameId = frameId;
        mUiHandler = new Handler();
        mStatus = Status.INIT;
        // リスナーが指定されない場合のダミーのリスナーを用意しておく
        mListener = (listener == null) ? sEmptyListener : listener;
        setAdvertisingId(AdvertisingId.getEmpty());
        mFetcher = new AdvertisingIdFetcher();
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mSizeAdjust = sizeAdjust;
        BELVEVO_LOG.d("SDK version=" + SystemInfoUtil.getSDKVersionName() +
                ", frame id=" + mFrameId);
    }

    /**
     * Reads frame id and size adjustment from XML and calls load() immediately; any validation
     * failure goes to the no-op listener because no listener is supplied here.
     */
    public AdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFrameId = getFrameId(attrs);
        mSizeAdjust = getSizeAdjust(attrs);
        mUiHandler = new Handler();
        mStatus = Status.INIT;
        mListener = sEmptyListener;
        setAdvertisingId(AdvertisingId.getEmpty());
        mFetcher = new AdvertisingIdFetcher();
        BELVEVO_LOG.d("SDK version=" + SystemInfoUtil.getSDKVersionName() +
                ", frame id=" + mFrameId);
        load();
    }

    private String getFrameId(AttributeSet attrs) {
        // Looked up with no namespace; an absent attribute yields null, which validateOnLoad
        // reports as FrameIdNotFoundException.
        return attrs.getAttributeValue(null, Constants.ARGS_NAME_FRAME_ID);
    }

    private boolean getSizeAdjust(AttributeSet attrs) {
        return attrs.getAttributeBooleanValue(null, Constants.ARGS_NAME_SIZE_ADJUST, false);
    }

    private void setAdvertisingId(AdvertisingId advertisingId) {
        mAdvertisingId = advertisingId;
    }

    /**
     * Proceeds only from INIT; after init() has run or after destroy() it logs and returns.
     */
    public void load() {
        BELVEVO_LOG.d("load()");

        if (mStatus != Status.INIT) {
            BELVEVO_LOG.d("This banner is already loading.");
            return;
        }

        // On failure the status stays INIT, so load() can be called again later.
        if (!validateOnLoad()) return;

        // Asynchronous; init() runs from AdvertisingIdFetcherCallback once the ID arrives.
        mFetcher.fetch(getContext(), new AdvertisingIdFetcherCallback(this));
    }

    /**
     * Frame id is checked before the network, so at most one failure is reported per call.
     */
    private boolean validateOnLoad() {
        if (TextUtils.isEmpty(mFrameId)) {
            BELVEVO_LOG.d("AdBannerListener#onFailure(AdBanner banner, FrameIdNotFoundException e)");
            mListener.onFailure(this, new FrameIdNotFoundException());
            return false;
        }

        if (!SystemInfoUtil.isNetworkAvailable(getContext())) {
            BELVEVO_LOG.d("AdBannerListener#onFailure(AdBanner banner, NetworkNotFoundException e)");
            mListener.onFailure(this, new NetworkNotFoundException());
            return false;
        }

        return true;
    }

    /**
     * Status is set to LOAD before mClient.load so the first result takes the LOAD branch of
     * loadAd; if URL building throws, status stays INIT and no web views are created.
     */
    private void init() {
        try {
            initClient();
            initWebView();
            mStatus = Status.LOAD;
            mClient.load();
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            BELVEVO_LOG.d("AdBannerListener#onFailure(AdBanner banner, Exception e)", e);
            mListener.onFailure(this, new AdNetworkApiException(e));
        }
    }

    private void initClient() throws UnsupportedEncodingException, MalformedURLException {
        URL configUrl = AdBannerConfigURLBuilder.build(mFrameId);
        URL infoUrl = AdInfoURLBuilder.
                build(getContext(), mFrameId, mAdvertisingId, mSizeAdjust, mPlatform, mPlatformVersion, mBridgeVersion, null);
        // The fetch listener captures the listener current at this moment.
        mClient = new AdBannerClient(configUrl, infoUrl, new AdBannerClientOnFetchListener(this, mListener));
    }

    private void initWebView() {
        // Drops any earlier children so only the two new web views remain.
        removeAllViews();

        mFrontWebView = new AdBannerWebView(getContext(), this, mListener, mSizeAdjust);
        addView(mFrontWebView);

        mBackgroundWebView = new AdBannerWebView(getContext(), this, mListener, mSizeAdjust);
        addView(mBackgroundWebView);
    }

    /**
     * LOAD branch: the first ad goes into the front view, its impression is sent, and with refresh
     * enabled the next ad is requested at once; that result arrives in VIEW and is preloaded in
     * the background view. Results arriving in INIT, BACKGROUND or DESTROY are ignored.
     */
    private void loadAd(AdBannerClient.AdBannerResult result) {
        try {
            if (!validateOnLoadAd(result)) return;

            switch (mStatus) {
                case LOAD:
                    mStatus = Status.VIEW;
                    mFrontWebView.clearWebView();
                    loadWebView(mFrontWebView, result);
                    // AdBannerWebViewがHTML広告を読み込まなかった場合は、非表示とする
                    if (mFrontWebView.isLoaded()) {
                        mFrontWebView.show();
                    } else {
                        mFrontWebView.hide();
                    }
                    // Sent whether the front view was shown or hidden.
                    mClient.sendImpression(mFrontWebView.getImpressionUrl());
                    // すぐリフレッシュをかける
                    if (result.getConfig().refresh.isEnabled) {
                        mClient.load();
                    }
                    break;
                case VIEW:
                    mBackgroundWebView.clearWebView();
                    loadWebView(mBackgroundWebView, result);
                    if (result.getConfig().refresh.isEnabled) {
                        // Only preloads here; the background content appears when the scheduled
                        // task flips the views.
                        scheduleRefreshTask(result.getConfig().refresh.intervalMillis);
                    }
                    break;
                default:
                    break;
            }
        }catch (RuntimeException e){
            BELVEVO_LOG.d("AdBannerListener#onFailure(AdBanner banner, AdIllegalStateException e)");
            mListener.onFailure(this, new AdIllegalStateException(e));
        }
    }

    /**
     * Adapter platforms skip the parent check. The config size is in dp and is scaled by density:
     * 320x50 at density 3.0 needs a 960x150 px display, so a 720 px wide display fails.
     */
    private boolean validateOnLoadAd(AdBannerClient.AdBannerResult result) {
        if (!useAdapter() && getParent() == null) {
            BELVEVO_LOG.d("AdBannerListener#onFailure(AdBanner banner, ParentNotFoundException e)");
            mListener.onFailure(this, new ParentNotFoundException());
            return false;
        }

        if (isInvalidDisplaySize(getContext(), result)) {
            BELVEVO_LOG.d("AdBannerListener#onFailure(AdBanner banner, DisplaySizeTooSmallException e)");
            mListener.onFailure(this, new DisplaySizeTooSmallException());
            return false;
        }

        return true;
    }

    private boolean isInvalidDisplaySize(Context context, AdBannerClient.AdBannerResult result) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        float density = context.getResources().getDisplayMetrics().density;
        return disp.getWidth() < result.getConfig().size.width * density || disp.getHeight() < result.getConfig().size.height * density;
    }

    private void loadWebView(AdBannerWebView webView, AdBannerClient.AdBannerResult result) {
        // Updated even when the result has no ad, so getWidthInDp reflects the config size.
        mSize = result.getConfig().size;

        // onReceiveAd fires only when the result carries ad info; otherwise only the config-based
        // page is loaded.
        if (!AdInfo.isEmpty(result.getInfo())) {
            webView.loadWebView(result.getConfig(), result.getInfo());
            BELVEVO_LOG.d("AdBannerListener#onReceiveAd(AdBanner banner)");
            mListener.onReceiveAd(this);
        } else {
            webView.loadWebView(result.getConfig());
        }
    }

    /**
     * The task checks mStatus when it runs, so it does nothing unless still in VIEW. The load it
     * triggers lands in loadAd's VIEW branch again, producing a flip every intervalMillis.
     */
    private void scheduleRefreshTask(long intervalMillis) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (mStatus == Status.VIEW) {
                    flipWebView();
                    // 次回の広告取得予約
                    mClient.load();
                }
            }
        };
        mUiHandler.postDelayed(r, intervalMillis);
    }

    /**
     * Order matters: hide front, show background, send the background's impression, swap
     * references, then notify the new front of the current exposure.
     */
    private void flipWebView() {
        BELVEVO_LOG.d("This banner has been refreshed.");

        // 表示中のWebViewを非表示にする
        mFrontWebView.hide();
        // AdBannerWebViewに広告ページが読み込まれていなければ、非表示
        if (mBackgroundWebView.isLoaded()) {
            mBackgroundWebView.show();
        } else {
            mBackgroundWebView.hide();
        }

        // インプレッションを送信する
        mClient.sendImpression(mBackgroundWebView.getImpressionUrl());

        // WebViewの参照を切り替える
        changeWebViewReferences();

        // After the swap this is the view that was just shown.
        mFrontWebView.notifyExposure(isViewable);
    }

    private void changeWebViewReferences() {
        AdBannerWebView temp = mFrontWebView;
        mFrontWebView = mBackgroundWebView;
        mBackgroundWebView = temp;
    }

    /**
     * Adapter banners handle only the first result in LOAD, with no background preload or refresh;
     * later results are ignored.
     */
    private void loadAdapterAd(AdBannerClient.AdBannerResult result) {
        if (!validateOnLoadAd(result)) return;

        switch (mStatus) {
            case LOAD:
                mStatus = Status.VIEW;

                mFrontWebView.clearWebView();
                // 広告がなければ、noAdUrlにインプレッションを送信する
                if (AdInfo.isEmpty(result.getInfo())) {
                    mFrontWebView.hide();
                    mClient.sendImpression(result.getConfig().noAdUrl);
                    return;
                }

                loadWebView(mFrontWebView, result);
                mFrontWebView.show();
                // インプレッションを送信する
                mClient.sendImpression(mFrontWebView.getImpressionUrl());

                break;
            default:
                break;
        }
    }

    private boolean useAdapter() {
        return mPlatform == Platform.ADMOB || mPlatform == Platform.MOPUB;
    }

    public void setPlatform(Platform platform, String platformVersion, String bridgeVersion) {
        // Nulls become defaults, so the URL builder never receives null values.
        if (platform == null) mPlatform = Platform.OTHER;
        else mPlatform = platform;

        if (platformVersion == null) mPlatformVersion = "";
        else mPlatformVersion = platformVersion;

        if (bridgeVersion == null) mBridgeVersion = "";
        else mBridgeVersion = bridgeVersion;
    }

    /**
     * Returns 0 until a config has been loaded.
     */
    public int getWidthInDp() {
        return mSize.width;
    }

    public int getHeightInDp() {
        return mSize.height;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        switch (visibility) {
            case VISIBLE:
                resumeFromAd();
                // Adapter banners returning from the background only mark themselves viewable and do
                // not fetch again.
                if (useAdapter()) {
                    if (mStatus == Status.BACKGROUND) mStatus = Status.VIEW;
                } else {
                    resume();
                }
                // Restarts polling, which pause() cancelled by clearing the Handler.
                scheduleViewableCheck();
                break;
            case INVISIBLE:
            case GONE:
                pause();
                setIsViewable(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        switch (visibility) {
            case VISIBLE:
                resume();
                scheduleViewableCheck();
                break;
            case INVISIBLE:
            case GONE:
                pause();
                setIsViewable(false);
                break;
            default:
                break;
        }
    }

    /**
     * Only after a pause; reports onBackApplication when the front view's getAndInitClickFlag
     * returns true.
     */
    private void resumeFromAd() {
        if (mStatus != Status.BACKGROUND) {
            return;
        }

        if (mFrontWebView.getAndInitClickFlag()) {
            BELVEVO_LOG.d("AdBannerListener#onBackApplication(AdBanner banner)");
            mListener.onBackApplication(this);
        }
    }

    /**
     * Returns to LOAD and fetches again, so the next result takes loadAd's first-ad branch and
     * restarts the refresh cycle.
     */
    private void resume() {
        BELVEVO_LOG.d("resume()");

        if (mStatus != Status.BACKGROUND) {
            return;
        }

        mStatus = Status.LOAD;
        mClient.load(false);
    }

    /**
     * Acts only from LOAD or VIEW. It removes every pending task, including refresh and viewable
     * checks, and a fetch result arriving while BACKGROUND is ignored by the loaders' default
     * branch.
     */
    private void pause() {
        BELVEVO_LOG.d("pause()");

        if (mStatus != Status.LOAD && mStatus != Status.VIEW) {
            return;
        }

        mStatus = Status.BACKGROUND;
        mUiHandler.removeCallbacksAndMessages(null);
    }

    public void destroy() {
        // Runs once. A banner still in INIT cancels a pending advertising ID fetch and has no
        // client or views to release.
        if (mStatus == Status.DESTROY) {
            return;
        }

        mStatus = Status.DESTROY;
        BELVEVO_LOG.d("destroy()");
        mFetcher.onDestroy();
        mFetcher = null;
        if (mClient != null) {
            mClient.destroy();
            mClient = null;
        }
        // Stops both the refresh task and the viewable-check chain.
        mUiHandler.removeCallbacksAndMessages(null);
        if (mFrontWebView != null) {
            // Both views are created together in initWebView, so a non-null front implies a
            // non-null background.
            mFrontWebView.destroyWebView();
            mFrontWebView = null;
            mBackgroundWebView.destroyWebView();
            mBackgroundWebView = null;
        }
    }

    /**
     * Notifies only on a change and only when the front view is ready; otherwise the stored value
     * stays unchanged, and the next poll tries again.
     */
    private void setIsViewable(boolean isViewable) {
        if (mFrontWebView != null && mFrontWebView.isReadied() && this.isViewable != isViewable) {
            this.isViewable = isViewable;
            mFrontWebView.notifyExposure(this.isViewable);
        }
    }

    /**
     * Reschedules itself every 200 ms until DESTROY; pause() breaks the chain by removing the
     * Handler's callbacks.
     */
    private void scheduleViewableCheck() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                setIsViewable(isViewable());
                if (mStatus != Status.DESTROY) {
                    scheduleViewableCheck();
                }
            }
        };
        mUiHandler.postDelayed(r, 200);
    }

    /**
     * True only in VIEW with a ready front view and at least half the measured area on screen.
     */
    public boolean isViewable() {
        if (mStatus != Status.VIEW) {
            return false;
        }

        if (mFrontWebView == null || !mFrontWebView.isReadied()) {
            return false;
        }

        Rect rect = new Rect();
        if (!getLocalVisibleRect(rect)) {
            return false;
        }

        double thisArea = getMeasuredWidth() * getMeasuredHeight();
        if (thisArea == 0) {
            return false;
        }

        // Example: a 320x50 view has area 16000; a visible 320x30 rect gives 9600/16000 = 0.6,
        // which is viewable, while 320x20 gives 0.4, which is not.
        double intersect = rect.width() * rect.height() / thisArea;
        return intersect >= 0.5;
    }

    /**
     * INIT becomes LOAD in init(), LOAD becomes VIEW on the first result, LOAD or VIEW becomes
     * BACKGROUND on pause, and BACKGROUND becomes LOAD on resume, or VIEW for adapter banners on
     * window return; destroy() sets DESTROY from any state.
     */
    private enum Status {
        INIT, // 初期状態
        LOAD, // 読み込み済. 広告未読み込み or 表示準備がまだできていない
        VIEW, // 表示可能
        BACKGROUND, // バックグラウンドにいる or GONE or INVISIBLE
        DESTROY // destroyが呼ばれ、何をも処理しない状態
    }

    private static class EmptyAdBannerListener extends AdBannerListener {
        @Override
        public void onReceiveAd(AdBanner banner) {
        }

        @Override
        public void onTapAd(AdBanner banner) {
        }

        @Override
        public void onFailure(AdBanner banner, Exception e) {
        }

        @Override
        public void onBackApplication(AdBanner banner) {
        }
    }

    /**
     * Routes client results to the loader that matches the banner's platform.
     */
    private class AdBannerClientOnFetchListener implements AdBannerClient.OnFetchListener {
        private final AdBanner mAdBanner;
        private final AdBannerListener mAdBannerListener;

        public AdBannerClientOnFetchListener(AdBanner adBanner, AdBannerListener adBannerListener) {
            mAdBanner = adBanner;
            mAdBannerListener = adBannerListener;
        }

        @Override
        public void onSuccess(@NonNull final AdBannerClient.AdBannerResult result) {
            if (mAdBanner.useAdapter()) {
                mAdBanner.loadAdapterAd(result);
            } else {
                mAdBanner.loadAd(result);
            }
        }

        @Override
        public void onSuccessNoAd(@NonNull AdBannerClient.AdBannerResult result, @NonNull Exception e) {
            BELVEVO_LOG.d("AdBannerListener#onFailure(AdBanner banner, Exception e)", e);
            mAdBannerListener.onFailure(mAdBanner, new AdNetworkApiException(e));
            if (mAdBanner.useAdapter()) {
                mAdBanner.loadAdapterAd(result);
            } else {
                mAdBanner.loadAd(result);
            }
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            BELVEVO_LOG.d("AdBannerListener#onFailure(AdBanner banner, Exception e)", e);
            mAdBannerListener.onFailure(mAdBanner, new AdNetworkApiException(e));
        }
    }

    private class AdvertisingIdFetcherCallback implements AdvertisingIdFetcher.Callback {
        private final AdBanner mAdBanner;

        public AdvertisingIdFetcherCallback(AdBanner adBanner) {
            mAdBanner = adBanner;
        }

        @Override
        public void onAdvertisingIdFetched(@NonNull AdvertisingId advertisingId) {
            mAdBanner.setAdvertisingId(advertisingId);
            mAdBanner.init();
        }
    }
}
