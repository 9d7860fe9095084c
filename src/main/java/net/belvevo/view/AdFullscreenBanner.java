/*
 * Shows one full-screen ad in a web view that fills this layout, and reports results to an
 * AdFullscreenBannerListener. load() checks the frame ID and network, then fetches the advertising
 * ID asynchronously. The fetch callback runs init(), which builds the config and info URLs,
 * creates the client and web view, and starts the client. Client results come back through
 * AdFullscreenBannerClientOnFetchListener into loadAd(), which renders the ad, sends an impression
 * and notifies the listener. Visibility changes move the Status state machine and drive a 200 ms
 * viewability poll that reports exposure changes to the web view.
 */
package net.belvevo.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.belvevo.exception.AdIllegalStateException;
import net.belvevo.exception.AdNetworkApiException;
import net.belvevo.exception.AdOutOfStockException;
import net.belvevo.exception.DisplaySizeTooSmallException;
import net.belvevo.exception.FrameIdNotFoundException;
import net.belvevo.exception.HttpStatusException;
import net.belvevo.exception.NetworkNotFoundException;
import net.belvevo.exception.ParentNotFoundException;
import net.belvevo.internal.common.Constants;
import net.belvevo.internal.common.Platform;
import net.belvevo.internal.fullscreen.AdFullscreenBannerClient;
import net.belvevo.internal.fullscreen.AdFullscreenBannerWebView;
import net.belvevo.internal.model.AdvertisingId;
import net.belvevo.internal.model.ViewSize;
import net.belvevo.internal.network.builder.AdFullscreenBannerConfigURLBuilder;
import net.belvevo.internal.network.builder.AdInfoURLBuilder;
import net.belvevo.internal.util.AdvertisingIdFetcher;
import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.listener.AdFullscreenBannerListener;
import net.belvevo.util.BelvevoLog;

import org.json.JSONException;

public class AdFullscreenBanner extends RelativeLayout {

    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdFullscreenBanner.class);

    /**
     * Shared no-op listener. Both constructors fall back to it, so mListener is never null and
     * callbacks are made without null checks.
     */
    private static final EmptyAdFullscreenBannerListener sEmptyListener = new EmptyAdFullscreenBannerListener();

    /**
     * Created by init() and set back to null by destroy(); null before the first successful init.
     */
    private AdFullscreenBannerClient mClient;

    private final String mFrameId;

    /**
     * Starts as the empty ID and is replaced by the fetched one before init() builds the info URL.
     */
    private AdvertisingId mAdvertisingId;

    /**
     * Gates load(), loadAd(), resume(), pause() and the viewability check; DESTROY is never left
     * once entered.
     */
    private Status mStatus;

    private AdFullscreenBannerWebView mWebView;

    private AdFullscreenBannerListener mListener;

    /**
     * No-arg Handler binds to the looper of the constructing thread and carries only the
     * viewability poll, so removeCallbacksAndMessages(null) cancels just that poll.
     */
    private final Handler mUiHandler;

    /**
     * Null after destroy(); load() returns early on DESTROY, so it never reaches the null fetcher.
     */
    private AdvertisingIdFetcher mFetcher;

    /**
     * Last exposure value sent to the web view. It changes only in setIsViewable(), so
     * notifications go out only on a change.
     */
    private boolean isViewable = false;

    /**
     * These three defaults feed the info URL, so setPlatform() only affects a load if it is called
     * before init() runs.
     */
    private Platform mPlatform = Platform.OTHER;

    private String mPlatformVersion = "";

    private String mBridgeVersion = "";

    /**
     * Hiding pauses and reports not viewable. Showing resumes and posts a new poll chain; resume()
     * removes no earlier callbacks.
     */
    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);

        switch (visibility) {
            case View.VISIBLE:
                resume();
                scheduleViewableCheck();
                break;

            case View.INVISIBLE:
            case View.GONE:
                pause();
                setIsViewable(false);
                break;
        }
    }

    /**
     * Applies the same transitions as window visibility changes, for visibility set directly on
     * this view.
     */
    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);

        switch (visibility) {
            case View.VISIBLE:
                resume();
                scheduleViewableCheck();
                break;

            case View.INVISIBLE:
            case View.GONE:
                pause();
                setIsViewable(false);
                break;
        }
    }

    /**
     * INIT until init() runs, LOAD while the client fetches, VIEW once an ad is rendered,
     * BACKGROUND while hidden, DESTROY after destroy().
     */
    private enum Status {
        INIT,
        LOAD,
        VIEW,
        BACKGROUND,
        DESTROY,
    }

    private static class EmptyAdFullscreenBannerListener extends AdFullscreenBannerListener {

        @Override
        public void onReceiveAd(@NonNull final AdFullscreenBanner banner) {
        }

        @Override
        public void onTapAd(@NonNull final AdFullscreenBanner banner) {
        }

        @Override
        public void onFailure(@NonNull final AdFullscreenBanner banner, @NonNull final Exception exception) {
        }
    }

    /**
     * XML inflation path: the frame ID comes from the layout attributes and loading starts at
     * once, with layout params taken from the XML.
     */
    public AdFullscreenBanner(
            @NonNull final Context context,
            @Nullable final AttributeSet attrs
    ) {
        super(context, attrs);

        mFrameId = getFrameId(attrs);
        mUiHandler = new Handler();
        mStatus = Status.INIT;
        mListener = sEmptyListener;

        setAdvertisingId(AdvertisingId.getEmpty());

        mFetcher = new AdvertisingIdFetcher();

        BELVEVO_LOG.d("SDK version=" + SystemInfoUtil.getSDKVersionName() + ", frame id=" + mFrameId);

        // No listener can be passed here, so any failure found during this load goes to the empty
        // listener.
        load();
    }

    public AdFullscreenBanner(
            @NonNull final Context context,
            @NonNull final String frameId
    ) {
        this(context, frameId, null);
    }

    /**
     * Programmatic path: forces MATCH_PARENT in both directions and, unlike the XML constructor,
     * does not start loading; the caller must call load().
     */
    public AdFullscreenBanner(
            @NonNull final Context context,
            @NonNull final String frameId,
            @Nullable final AdFullscreenBannerListener listener
    ) {
        super(context);

        mFrameId = frameId;
        mUiHandler = new Handler();
        mStatus = Status.INIT;

        if (listener == null) {
            mListener = sEmptyListener;
        } else {
            mListener = listener;
        }

        setAdvertisingId(AdvertisingId.getEmpty());

        mFetcher = new AdvertisingIdFetcher();

        // フルスクリーンに領域を確保する
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        BELVEVO_LOG.d("SDK version=" + SystemInfoUtil.getSDKVersionName() + ", frame id=" + mFrameId);
    }

    /**
     * Reads the unnamespaced attribute; an absent attribute yields null, which validateOnLoad()
     * rejects as empty.
     */
    private String getFrameId(@Nullable final AttributeSet attrs) {
        return attrs.getAttributeValue(null, Constants.ARGS_NAME_FRAME_ID);
    }

    private void setAdvertisingId(@NonNull final AdvertisingId advertisingId) {
        mAdvertisingId = advertisingId;
    }

    /**
     * <p>
     *     Load fullscreen banner.
     * </p>
     * <p>
     *     An instance created from XML attributes automatically calls this method.
     * </p>
     */
    public void load() {
        BELVEVO_LOG.d("load()");

        // Status stays INIT until the fetch callback runs init(), so this guard blocks repeat
        // calls only after that point.
        if (mStatus != Status.INIT) {
            BELVEVO_LOG.d("This banner is already loading.");
            return;
        }

        // The fetch is asynchronous; AdvertisingIdFetcherCallback continues with init() once an ID
        // arrives.
        if (validateOnLoad()) {
            mFetcher.fetch(getContext(), new AdvertisingIdFetcherCallback(this));
        }
    }

    /**
     * @return If the frame ID is set and a network connection can be confirmed, return true.
     */
    private boolean validateOnLoad() {
        // Check frame ID
        if (TextUtils.isEmpty(mFrameId)) {
            BELVEVO_LOG.d("AdFullscreenBannerListener#onFailure(AdFullscreenBanner fullscreenBanner, FrameIdNotFoundException e)");
            mListener.onFailure(this, new FrameIdNotFoundException());
            return false;
        }

        // Check network
        if (!SystemInfoUtil.isNetworkAvailable(getContext())) {
            BELVEVO_LOG.d("AdFullscreenBannerListener#onFailure(AdFullscreenBanner fullscreenBanner, NetworkNotFoundException e)");
            mListener.onFailure(this, new NetworkNotFoundException());
            return false;
        }

        // Load safely.
        return true;
    }

    /**
     * If URL building throws, status stays INIT and no client is started, so load() can be
     * retried.
     */
    private void init() {
        try {
            initClient();
            initWebView();

            // ロード中状態へ遷移
            mStatus = Status.LOAD;

            // プリフェッチ実行
            mClient.load();
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            BELVEVO_LOG.d("AdFullscreenBannerListener#onFailure(AdFullscreenBanner fullscreenBanner, Exception e)", e);
            mListener.onFailure(this, new AdNetworkApiException(e));
        }
    }

    private void initClient() throws UnsupportedEncodingException, MalformedURLException {
        // The config URL depends only on the frame ID; the info URL also carries the advertising
        // ID and platform fields as they stand now.
        final URL configUrl = AdFullscreenBannerConfigURLBuilder.build(mFrameId);
        final URL infoUrl = AdInfoURLBuilder.build(
                this.getContext(),
                mFrameId,
                mAdvertisingId,
                false,
                mPlatform,
                mPlatformVersion,
                mBridgeVersion,
                null
        );

        // The fetch listener captures the current mListener together with this banner.
        mClient = new AdFullscreenBannerClient(
                configUrl,
                infoUrl,
                new AdFullscreenBannerClientOnFetchListener(this, mListener)
        );
    }

    private void initWebView() {
        // Removing earlier children keeps exactly one web view in the layout.
        this.removeAllViews(); // WebViewの再設定を行うにあたって予め削除しておく

        mWebView = new AdFullscreenBannerWebView(this.getContext(), this, mListener);
        this.addView(mWebView);
    }

    /**
     * ロード中は1度だけロードが完了している場合は2回目以降ロード完了コールバックを行います
     * バックグラウンドやサービス不可時にロードが完了したときは何もしません
     *
     * @param result 広告表示情報
     * @throws JSONException JSONParse例外
     */
    private void loadAd(
            @NonNull final AdFullscreenBannerClient.AdFullscreenBannerResult result
    ) throws JSONException {
        // Validation runs before the status switch, so a missing parent or small size is reported
        // even while backgrounded.
        if (!validateOnLoadAd(result)) {
            return;
        }

        // VIEW is accepted so a later result replaces the shown ad; INIT, BACKGROUND and DESTROY
        // drop the result silently.
        switch (mStatus) {
            case LOAD:
            case VIEW:
                // View表示中へ遷移
                mStatus = Status.VIEW;
                mWebView.clearWebView();
                // Sizes are passed in dp from getViewSize(), taken from the current measurement.
                mWebView.loadWebView(result.getConfig(), result.getInfo(), getViewSize());
                mWebView.show();
                // Each rendered ad sends its impression before the listener hears onReceiveAd.
                sendImpression(result.getInfo().ad.impUrl);
                BELVEVO_LOG.d("AdFullscreenBannerListener#onReceiveAd(AdFullscreenBanner fullscreenBanner)");
                mListener.onReceiveAd(this);
                break;

            default:
                // 何もしない
                break;
        }
    }

    private void sendImpression(@NonNull final URL url) {
        mClient.sendImpression(url);
    }

    /**
     * @return If full-screen mode is available, return true.
     */
    private boolean validateOnLoadAd(
            @NonNull final AdFullscreenBannerClient.AdFullscreenBannerResult result
    ) {
        // 親Viewが存在するか確認
        if (this.getParent() == null) {
            // Without a parent the view cannot be on screen, so rendering is refused.
            BELVEVO_LOG.d("AdFullscreenBannerListener#onFailure(AdFullscreenBanner fullscreenBanner, ParentNotFoundException e)");
            mListener.onFailure(this, new ParentNotFoundException());
            return false;
        }

        // 現在のViewサイズが画面に対して小さすぎるとき
        if (isInvalidDisplaySize(getContext())) {
            BELVEVO_LOG.d("AdFullscreenBannerListener#onFailure(AdBanner banner, DisplaySizeTooSmallException e)");
            mListener.onFailure(this, new DisplaySizeTooSmallException());
            return false;
        }

        // Load safely.
        return true;
    }

    /**
     * Returns true if either side of this view is smaller than half of the screen's.
     */
    private boolean isInvalidDisplaySize(@NonNull final Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Integer halves of the default display size. On a 1080x1920 display, a view measured
        // 1080x900 fails because 960 > 900. An unmeasured 0x0 view always fails.
        return (display.getWidth() / 2) > this.getMeasuredWidth()
                || (display.getHeight() / 2) > this.getMeasuredHeight();
    }

    /**
     * Pixels are divided by density and truncated: 1080 px at density 2.625 gives 411.4, sent as
     * 411 dp.
     */
    @NonNull
    private ViewSize getViewSize() {
        return new ViewSize(
                (int) (this.getMeasuredWidth() / this.getResources().getDisplayMetrics().density),
                (int) (this.getMeasuredHeight() / this.getResources().getDisplayMetrics().density)
        );
    }

    /**
     * <p>
     * Set platform information: platform, platform version, bridge version.
     * </p>
     * @param platform Platform. If null is passed, replace it with other.
     * @param platformVersion Version of platform. If null is passed, replace it with an empty string("").
     * @param bridgeVersion Version of bridge. If null is passed, replace it with an empty string("").
     */
    public void setPlatform(
            @Nullable final Platform platform,
            @Nullable final String platformVersion,
            @Nullable final String bridgeVersion
    ) {
        // Null arguments fall back to the same defaults the fields start with.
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

    private void resume() {
        BELVEVO_LOG.d("resume()");
        // Only BACKGROUND returns to LOAD, never to VIEW, so a shown-hidden-shown banner counts as
        // not viewable until a new result moves it to VIEW.
        if (mStatus == Status.BACKGROUND) {
            // Load状態に戻す
            mStatus = Status.LOAD;
        }
    }

    private void pause() {
        BELVEVO_LOG.d("pause()");
        // An INIT banner keeps its status, so it can still be loaded after being hidden, and a
        // destroyed one stays destroyed. Removing queued callbacks stops the 200 ms viewability
        // polling.
        if (mStatus != Status.INIT && mStatus != Status.DESTROY) {
            // BACKGROUNDに遷移
            mStatus = Status.BACKGROUND;
            mUiHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * While the web view is missing or not ready, nothing is sent and the stored value is kept, so
     * the first ready check reports any difference.
     */
    private void setIsViewable(final boolean isViewable) {
        if (mWebView != null
                && mWebView.isReadied()
                && this.isViewable != isViewable) {
            this.isViewable = isViewable;
            mWebView.notifyExposure(this.isViewable);
        }
    }

    /**
     * Each run re-posts itself every 200 ms until DESTROY. pause() and destroy() cancel the queued
     * run; the status check covers a run already executing.
     */
    private void scheduleViewableCheck() {
        // 表示更新タイミング(200ms)で、表示更新処理をする
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 表示状況を更新したら次回の表示更新処理を実行
                setIsViewable(isViewable());

                if (mStatus != Status.DESTROY) {
                    scheduleViewableCheck();
                }
            }
        }, 200);
    }

    /**
     * Viewable means VIEW status, a ready web view and at least half the measured area on screen.
     * For a 1080x1920 view showing 1080x900, 972000 / 2073600 ≈ 0.47 gives false.
     */
    private boolean isViewable() {
        if (mStatus != Status.VIEW) {
            return false;
        }

        if (mWebView != null
                && mWebView.isReadied()) {

            final Rect r = new Rect();
            // getLocalVisibleRect returns false when no part of the view is visible, and the view
            // then counts as not viewable.
            if (getLocalVisibleRect(r)) { // windowに attachされている場合、有効
                final double thisArea = this.getMeasuredWidth() * this.getMeasuredHeight();

                // divide 0 防止
                if (thisArea == 0) {
                    return false;
                }

                // 表示されている領域の割合を算出
                final double ratio = r.width() * r.height() / thisArea;
                return ratio >= 0.5;

            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * <p>
     *     Destroy this view.
     * </p>
     */
    public void destroy() {
        // Runs once. A banner still in INIT cancels a pending advertising ID fetch and has no
        // client or web view yet.
        if (mStatus != Status.DESTROY) {
            // DESTROY状態に遷移
            mStatus = Status.DESTROY;
            BELVEVO_LOG.d("destroy()");

            // A fetch whose callback has not yet arrived is handed to the fetcher's own teardown.
            mFetcher.onDestroy();
            mFetcher = null;

            if (mClient != null) {
                mClient.destroy();
                mClient = null;
            }

            // The poll is cancelled before the web view is torn down, so a queued check does not
            // run after teardown.
            mUiHandler.removeCallbacksAndMessages(null);
            if (mWebView != null) {
                mWebView.destroyWebView();
                mWebView = null;
            }
        }
    }

    /**
     * Stores the fetched ID first, because init() reads it while building the info URL.
     */
    private class AdvertisingIdFetcherCallback implements AdvertisingIdFetcher.Callback {

        private final AdFullscreenBanner mAdFullscreenBanner;

        AdvertisingIdFetcherCallback(@NonNull final AdFullscreenBanner adFullscreenBanner) {
            this.mAdFullscreenBanner = adFullscreenBanner;
        }

        @Override
        public void onAdvertisingIdFetched(@NonNull final AdvertisingId advertisingId) {
            mAdFullscreenBanner.setAdvertisingId(advertisingId);
            mAdFullscreenBanner.init();
        }
    }

    /**
     * Bridges client results to the banner; failures go to the listener captured at init(), not to
     * a later one.
     */
    private class AdFullscreenBannerClientOnFetchListener implements AdFullscreenBannerClient.OnFetchListener {

        private final AdFullscreenBanner mAdFullscreenBanner;
        private final AdFullscreenBannerListener mAdFullscreenBannerListener;

        AdFullscreenBannerClientOnFetchListener(
                @NonNull final AdFullscreenBanner adFullscreenBanner,
                @NonNull final AdFullscreenBannerListener listener
        ) {
            this.mAdFullscreenBanner = adFullscreenBanner;
            this.mAdFullscreenBannerListener = listener;

        }
        /**
         * Called on UI Thread by AdFullscreenBannerClient
         * @param result The result.
         */
        @Override
        public void onSuccess(@NonNull final AdFullscreenBannerClient.AdFullscreenBannerResult result) {
            // A JSON error while rendering becomes AdIllegalStateException rather than a network
            // error.
            try {
                // jsonの処理
                mAdFullscreenBanner.loadAd(result);
            } catch (final JSONException e) {
                BELVEVO_LOG.d("AdFullscreenBannerListener#onFailure(AdFullscreenBanner fullscreenBanner, Exception e)", e);
                mAdFullscreenBannerListener.onFailure(mAdFullscreenBanner, new AdIllegalStateException(e));
            }
        }

        /**
         * Called on UI Thread by AdFullscreenBannerClient
         * @param result The result.
         * @param e Exception
         */
        @Override
        public void onSuccessNoAd(@NonNull final AdFullscreenBannerClient.AdFullscreenBannerResult result, @NonNull final Exception e) {

            // Impレポートを失敗したものから送る
            mAdFullscreenBanner.sendImpression(result.getConfig().noAdUrl);

            BELVEVO_LOG.d("AdFullscreenBannerListener#onFailure(AdFullscreenBanner fullscreenBanner, Exception e)", e);
            // HTTP 204 (no content) means no ad is available and maps to AdOutOfStockException;
            // any other cause becomes AdNetworkApiException.
            if (e instanceof HttpStatusException
                    && (((HttpStatusException) e).code == HttpURLConnection.HTTP_NO_CONTENT)) {
                mAdFullscreenBannerListener.onFailure(mAdFullscreenBanner, new AdOutOfStockException(e));

            } else {
                mAdFullscreenBannerListener.onFailure(mAdFullscreenBanner, new AdNetworkApiException(e));
            }
        }

        /**
         * @param e Exception
         */
        @Override
        public void onFailure(@NonNull final Exception e) {
            // Client-level failures reach the listener as AdNetworkApiException wrapping the
            // cause.
            BELVEVO_LOG.d("AdFullscreenBannerListener#onFailure(AdFullscreenBanner fullscreenBanner, Exception e)", e);
            mAdFullscreenBannerListener.onFailure(
                    mAdFullscreenBanner,
                    new AdNetworkApiException(e)
            );
        }
    }
}
