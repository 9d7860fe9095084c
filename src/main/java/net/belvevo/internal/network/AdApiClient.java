package net.belvevo.internal.network;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.net.URL;

import net.belvevo.exception.HttpStatusException;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.util.BelvevoLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches an ad frame's config and then its ad info on its own connection thread, and reports on
 * the main thread: a config that fails goes to {@link #onFailure}; a config with an ad goes to
 * {@link #onFetched} with the info, and one without (204, another status, I/O, bad JSON) with a
 * null info and the exception as it came.
 *
 * @param <C> the config class of the view
 */
public abstract class AdApiClient<C> {

    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdApiClient.class);

    private final URL mConfigUrl;
    private final URL mInfoUrl;
    private final HandlerThread mConnectionHandlerThread;
    private final Handler mConnectionHandler;
    private final Handler mUiHandler;
    private volatile boolean mDestroyed = false;
    /* The last config fetched, used only on the connection thread. */
    private C mConfig;

    protected AdApiClient(URL configUrl, URL infoUrl) {
        mConfigUrl = configUrl;
        mInfoUrl = infoUrl;
        mConnectionHandlerThread = new HandlerThread("api");
        mConnectionHandlerThread.start();
        mConnectionHandler = new Handler(mConnectionHandlerThread.getLooper());
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    protected abstract C parseConfig(JSONObject root) throws JSONException;

    /** Called on the main thread. Without an ad, info is null and e tells why. */
    protected abstract void onFetched(C config, AdInfo info, Exception e);

    /** Called on the main thread when the config can't be had. */
    protected abstract void onFailure(Exception e);

    public void load() {
        load(true);
    }

    /**
     * @param reuseConfig true lets a config already fetched stand; false fetches it afresh
     */
    public void load(final boolean reuseConfig) {
        mConnectionHandler.post(new Runnable() {
            @Override
            public void run() {
                final C config;
                try {
                    config = (reuseConfig && mConfig != null)
                            ? mConfig : parseConfig(new JSONObject(HttpClient.get(mConfigUrl)));
                    mConfig = config;
                } catch (final IOException | JSONException | HttpStatusException e) {
                    BELVEVO_LOG.d("Load failure of the config. URL=" + mConfigUrl, e);
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            onFailure(e);
                        }
                    });
                    return;
                }

                AdInfo info = null;
                Exception error = null;
                try {
                    info = new AdInfo(new JSONObject(HttpClient.get(mInfoUrl)));
                } catch (IOException | JSONException | HttpStatusException e) {
                    BELVEVO_LOG.d("Load failure of the ad info. URL=" + mInfoUrl, e);
                    error = e;
                }
                final AdInfo fetchedInfo = info;
                final Exception fetchError = error;
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        onFetched(config, fetchedInfo, fetchError);
                    }
                });
            }
        });
    }

    private void postToUi(final Runnable runnable) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Requests the URL on the connection thread; a failure is only logged.
     */
    public void sendImpression(final URL url) {
        mConnectionHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient.touch(url);
                    BELVEVO_LOG.d("Send impression. URL=" + url);
                } catch (IOException | HttpStatusException e) {
                    BELVEVO_LOG.d("It failed to send impressions. URL=" + url, e);
                }
            }
        });
    }

    /**
     * Drops queued work and results and stops the connection thread.
     */
    public void destroy() {
        mDestroyed = true;
        mUiHandler.removeCallbacksAndMessages(null);
        mConnectionHandler.removeCallbacksAndMessages(null);
        mConnectionHandlerThread.quit();
    }

    /**
     * A config with its ad info; the info is null when there is no ad.
     */
    public static class Result<C> {
        private final C mConfig;
        private final AdInfo mInfo;

        protected Result(C config, AdInfo info) {
            mConfig = config;
            mInfo = info;
        }

        public C getConfig() {
            return mConfig;
        }

        public AdInfo getInfo() {
            return mInfo;
        }
    }
}
