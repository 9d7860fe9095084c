/*
 * Requests one native ad from the ad server and reports the outcome to a NativeAdListener. load()
 * checks the frame ID and connectivity, then asks an AdvertisingIdFetcher for the advertising ID.
 * The fetcher's callback stores the ID and calls init(), which builds the request URL from device
 * and app data and starts a NativeApiClient. That client performs the HTTP GET on its own
 * HandlerThread, posts onLoadAd, onNotExistAd or onFailure to the main looper, and then sends the
 * impression. destroy() cancels pending work and drops the fetcher, after which load() throws.
 */
package net.belvevo.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import net.belvevo.exception.AdNetworkApiException;
import net.belvevo.exception.FrameIdNotFoundException;
import net.belvevo.exception.HttpStatusException;
import net.belvevo.exception.NetworkNotFoundException;
import net.belvevo.internal.common.Platform;
import net.belvevo.internal.model.AdvertisingId;
import net.belvevo.internal.network.HttpClient;
import net.belvevo.internal.util.AdvertisingIdFetcher;
import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.util.BelvevoLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ネイティブ広告取得を行うクラス
 */
@SuppressWarnings("WeakerAccess")
public class NativeAdClient {

    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(NativeAdClient.class);

    private final Context mContext;
    private final String mFrameId;
    private final Platform mPlatform;
    private final String mPlatformVersion;
    private final String mBridgeVersion;
    private final NativeAdListener mListener;
    /* 広告リクエストURLの生成に利用する */
    private AdvertisingId mAdvertisingId;
    /* 広告IDを非同期で取得するためのオブジェクト */
    private AdvertisingIdFetcher mFetcher;
    /**
     * A new client is created on each advertising ID callback, and the one before it is destroyed.
     * It is null before the first one and after destroy().
     */
    private NativeApiClient mNativeApiClient;

    /**
     * フレームIDを指定してインスタンスを生成する
     *
     * @param context Application Context
     * @param frameId フレームID
     * @param listener {@link NativeAdListener}を実装したインスタンス
     */
    public NativeAdClient(Context context, @NonNull String frameId, @NonNull NativeAdListener listener) {
        // Uses Platform OTHER with empty platform and bridge versions, so the pver and bver query
        // parameters are sent with no value.
        this(context, frameId, Platform.OTHER, "", "", listener);
    }

    /**
     * Unityなどのクロスプラットフォームフレームワークがあった場合に、フレームID、プラットフォーム名、
     * プラットフォームバージョン、ブリッジバージョンを指定してインスタンスを生成する
     *
     * @param context Application Context
     * @param frameId フレームID
     * @param platform プラットフォーム
     * @param platformVersion プラットフォームバージョン
     * @param bridgeVersion ブリッジバージョン
     * @param listener {@link NativeAdListener}を実装したインスタンス
     */
    public NativeAdClient(
            Context context,
            @NonNull String frameId,
            @NonNull Platform platform,
            @NonNull String platformVersion,
            @NonNull String bridgeVersion,
            @NonNull NativeAdListener listener) {

        mContext = context;
        mFrameId = frameId;
        mPlatform = platform;
        mPlatformVersion = platformVersion;
        mBridgeVersion = bridgeVersion;
        mListener = listener;
        // The ID starts empty and is replaced by the fetcher callback right before init(), which
        // is the only place the URL is built.
        mAdvertisingId = AdvertisingId.getEmpty();
        // A non-null fetcher marks the client as usable. destroy() sets it to null, and load()
        // checks for that.
        mFetcher = new AdvertisingIdFetcher();
    }

    /**
     * ネイティブ広告の取得を行う
     */
    public void load() {
        // Only destroy() nulls the fetcher, so calling load() after destroy() is treated as a
        // usage error, not a reported failure.
        if (mFetcher == null) {
            throw new IllegalStateException("NativeAdClient already destroyed.");
        }

        // Validation failures reach the listener synchronously on the calling thread, and no fetch
        // is started.
        if (validateOnLoad()) {
            mFetcher.fetch(mContext, new AdvertisingIdFetcherCallback(this));
        }
    }

    private boolean validateOnLoad() {
        if (mListener == null) {
            throw new IllegalArgumentException("NativeAdListener is null.");
        }

        if (TextUtils.isEmpty(mFrameId)) {
            BELVEVO_LOG.d("NativeAdClient#onFailure(FrameIdNotFoundException e)");
            mListener.onFailure(new FrameIdNotFoundException());
            return false;
        }

        // Any network type other than OFF counts as available, including the WAN fallback for
        // unrecognised connection types.
        if (!SystemInfoUtil.isNetworkAvailable(mContext)) {
            BELVEVO_LOG.d("NativeAdClient#onFailure(NetworkNotFoundException e)");
            mListener.onFailure(new NetworkNotFoundException());
            return false;
        }

        return true;
    }

    /**
     * ネイティブ広告の取得を途中でキャンセルする
     */
    public void destroy() {
        // Destroying the API client removes its queued listener callbacks and stops its connection
        // thread.
        if (mNativeApiClient != null) {
            mNativeApiClient.destroy();
            mNativeApiClient = null;
        }

        if (mFetcher != null) {
            mFetcher.onDestroy();
            mFetcher = null;
        }
    }

    private void setAdvertisingId(AdvertisingId advertisingId) {
        mAdvertisingId = advertisingId;
    }

    private void init() {
        try {
            // Each fetch callback builds a fresh client with its own thread. The previous client
            // is destroyed first so that its HandlerThread quits and its pending callbacks are
            // dropped.
            if (mNativeApiClient != null) mNativeApiClient.destroy();
            mNativeApiClient = new NativeApiClient(
                    this,
                    new NativeApiURLBuilder(mFrameId, mAdvertisingId, mPlatform, mPlatformVersion, mBridgeVersion)
                            .build(),
                    mListener);
            mNativeApiClient.load();
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            BELVEVO_LOG.d("NativeAdListener#onFailure(Exception e)", e);
            mListener.onFailure(new AdNetworkApiException(e));
        }
    }

    // URL生成 ---------------------------------------------------------------------

    private class NativeApiURLBuilder {

        private final String frameIdEncoded;
        private final String advertisingIdEncoded;
        private final String latEncoded;
        private final String userAgentEncoded;
        private final String langEncoded;
        private final String sdkVersionEncoded;
        private final String appVersionEncoded;
        private final String modelEncoded;
        private final String mobileCountryCodeEncoded;
        private final String mobileNetworkCodeEncoded;
        private final String networkTypeEncoded;
        private final String platformEncoded;
        private final String platformVersionEncoded;
        private final String bridgeVersionEncoded;

        /**
         * All values are gathered and encoded once, at construction, so the URL reflects locale,
         * network type and carrier codes as they were when the advertising ID arrived.
         */
        private NativeApiURLBuilder(
                String frameId,
                AdvertisingId advertisingId,
                Platform platform,
                String platformVersion,
                String bridgeVersion
        ) throws UnsupportedEncodingException {
            frameIdEncoded = encode(frameId);
            advertisingIdEncoded = encode(advertisingId.getAdvertisingId());
            // The limit-ad-tracking flag is sent as 1 or 0 and needs no encoding.
            latEncoded = advertisingId.isLimitAdTrackingEnabled() ? "1" : "0";
            // getUserAgent creates and destroys a WebView only to read its user agent string.
            userAgentEncoded = encode(SystemInfoUtil.getUserAgent(mContext));
            langEncoded = encode(SystemInfoUtil.getLocale());
            sdkVersionEncoded = encode(SystemInfoUtil.getSDKVersionName());
            appVersionEncoded = encode(SystemInfoUtil.getVersionName(mContext));
            modelEncoded = encode(SystemInfoUtil.getModel());
            mobileCountryCodeEncoded = encode(SystemInfoUtil.getMcc(mContext));
            mobileNetworkCodeEncoded = encode(SystemInfoUtil.getMnc(mContext));
            networkTypeEncoded = encode(SystemInfoUtil.getNetworkType(mContext));
            platformEncoded = encode(platform.getName());
            platformVersionEncoded = encode(platformVersion);
            bridgeVersionEncoded = encode(bridgeVersion);
        }

        private String encode(String string) throws UnsupportedEncodingException {
            if (string != null) {
                // URLEncoder uses form encoding, which writes spaces as + and real plus signs as
                // %2B. Replacing + therefore turns only spaces into %20, so "Pixel 3" becomes
                // "Pixel%203".
                return URLEncoder.encode(string, "UTF-8")
                        .replace("+", "%20");
            } else {
                // A null value yields an empty string, so the parameter is still sent, just with
                // no value.
                return "";
            }
        }

        private URL build() throws MalformedURLException {
            StringBuilder builder = new StringBuilder();
            // Parameters are appended in a fixed order. Every value was encoded in the
            // constructor, so no & or = inside a value can break the query syntax.
            builder.append("https://sh.adserver.example/ga/native/v1");
            builder.append("?frameid=").append(frameIdEncoded);
            builder.append("&ida=").append(advertisingIdEncoded);
            builder.append("&lat=").append(latEncoded);
            builder.append("&ua=").append(userAgentEncoded);
            builder.append("&lang=").append(langEncoded);
            builder.append("&sver=").append(sdkVersionEncoded);
            builder.append("&aver=").append(appVersionEncoded);
            builder.append("&model=").append(modelEncoded);
            builder.append("&mcc=").append(mobileCountryCodeEncoded);
            builder.append("&mnc=").append(mobileNetworkCodeEncoded);
            builder.append("&nt=").append(networkTypeEncoded);
            builder.append("&pt=").append(platformEncoded);
            builder.append("&pver=").append(platformVersionEncoded);
            builder.append("&bver=").append(bridgeVersionEncoded);
            return new URL(builder.toString());

        }
    }

    // ネイティブ広告APIコール ------------------------------------------------------------------

    private class NativeApiClient {
        private final NativeAdClient mClient;
        private final URL mURL;
        private final NativeAdListener mListener;
        private final HandlerThread mConnectionHandlerThread;
        private final Handler mConnectionHandler;
        private final Handler mUiHandler;

        private NativeApiClient(
                NativeAdClient client,
                URL url,
                NativeAdListener listener
        ) {
            mClient = client;
            mURL = url;
            mListener = listener;

            // Each NativeApiClient owns one HandlerThread named api, started here. destroy() quits
            // it.
            mConnectionHandlerThread = new HandlerThread("api");
            mConnectionHandlerThread.start();
            mConnectionHandler = new Handler(mConnectionHandlerThread.getLooper());
            // Listener callbacks go through this main-looper handler so that they run on the UI
            // thread.
            mUiHandler = new Handler(Looper.getMainLooper());
        }

        private void load() {
            mConnectionHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the api thread as a blocking GET. The response body must be a
                        // JSON object; otherwise the JSONException takes the failure path.
                        JSONObject ads = new JSONObject(HttpClient.get(mURL));

                        BELVEVO_LOG.d("Load native ad. URL=" + mURL);

                        // The ad is built before any callback is posted, so if building it throws,
                        // onLoadAd is never posted.
                        final NativeAd ad = new NativeAd(ads);

                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onLoadAd(ad);
                            }
                        });

                        // The impression is sent on the api thread right after onLoadAd is queued,
                        // without waiting for the listener to run. It is skipped whenever loading
                        // fails.
                        sendImpression(ad.impUrl);
                    } catch (final IOException | JSONException | HttpStatusException e) {
                        if (e instanceof HttpStatusException) {
                            HttpStatusException httpStatusException =
                                    (HttpStatusException) e;

                            // A 204 No Content response means the server had no ad. It is reported
                            // as onNotExistAd, and the return keeps it from also reaching
                            // onFailure.
                            if (httpStatusException.code == HttpURLConnection.HTTP_NO_CONTENT) {
                                BELVEVO_LOG.d("Load failure of the native ad. URL=" + mURL, e);
                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mListener.onNotExistAd();
                                    }
                                });
                                return;
                            }
                        }

                        // All other cases, including non-204 HTTP status errors, I/O errors and
                        // invalid JSON, are reported as onFailure with the cause wrapped.
                        BELVEVO_LOG.d("Load failure of the native ad. URL=" + mURL, e);
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onFailure(new AdNetworkApiException(e));
                            }
                        });
                    }
                }
            });
        }

        private void sendImpression(URL url) {
            try {
                HttpClient.touch(url);

                BELVEVO_LOG.d("Send native ad impression. URL=" + url);
            } catch (IOException | HttpStatusException e) {
                // Impression failures are only logged, and the listener is not told about them.
                BELVEVO_LOG.d("It failed to send native ad impressions. URL=" + url, e);
            }
        }

        private void destroy() {
            // Passing null removes every pending callback and message, so a result that was posted
            // but has not yet run never reaches the listener.
            mUiHandler.removeCallbacksAndMessages(null);
            mConnectionHandler.removeCallbacksAndMessages(null);
            // quit() ends the looper without running the messages still in its queue.
            mConnectionHandlerThread.quit();
        }
    }

    private class AdvertisingIdFetcherCallback implements AdvertisingIdFetcher.Callback {

        private final NativeAdClient mClient;

        private AdvertisingIdFetcherCallback(NativeAdClient nativeAdClient) {
            mClient = nativeAdClient;
        }

        @Override
        public void onAdvertisingIdFetched(@NonNull AdvertisingId advertisingId) {
            // The ID is stored before init() because init() reads mAdvertisingId when it builds
            // the URL.
            mClient.setAdvertisingId(advertisingId);
            mClient.init();
        }

    }

}
