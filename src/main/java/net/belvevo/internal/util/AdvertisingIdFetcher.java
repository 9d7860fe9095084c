package net.belvevo.internal.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import net.belvevo.internal.model.AdvertisingId;
import net.belvevo.util.BelvevoLog;

/**
 * Asks Google Play services for the advertising ID off the main thread and hands it to the
 * callback on the main thread. Without Play services, or when they fail, the empty ID is handed.
 */
public class AdvertisingIdFetcher {

    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdvertisingIdFetcher.class);

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mDestroyed = false;

    public void fetch(Context context, final Callback callback) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AdvertisingId advertisingId = fetchAdvertisingId(appContext);
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDestroyed) {
                            callback.onAdvertisingIdFetched(advertisingId);
                        }
                    }
                });
            }
        }, "advertising-id").start();
    }

    private static AdvertisingId fetchAdvertisingId(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return new AdvertisingId(info.getId(), info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            BELVEVO_LOG.d("The advertising ID is not available.", e);
            return AdvertisingId.getEmpty();
        }
    }

    /**
     * Drops a callback that has not run yet.
     */
    public void onDestroy() {
        mDestroyed = true;
    }

    public interface Callback {
        void onAdvertisingIdFetched(@NonNull AdvertisingId advertisingId);
    }
}
