/*
 * Checks that each of the four ad entry points rejects a load up front when the frame ID is empty
 * or no network is active, and that a native client refuses to load once destroyed. One shared
 * Recorder collects the failures from all four loads, in call order.
 */
package net.belvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

import net.belvevo.exception.FrameIdNotFoundException;
import net.belvevo.exception.NetworkNotFoundException;
import net.belvevo.internal.fullscreen.AdFullscreenInterstitialView;
import net.belvevo.nativead.NativeAdClient;
import net.belvevo.view.AdBanner;
import net.belvevo.view.AdFullscreenBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks every view and client makes before it fetches anything. */
@RunWith(RobolectricTestRunner.class)
public class LoadValidationTest {

    /**
     * Shared by all four loads in loadEach, so its failure list holds their exceptions in call
     * order.
     */
    private final AdTestSupport.Recorder mRecorder = new AdTestSupport.Recorder();

    private List<Class<?>> loadEach(Activity activity, String frameId) {
        new AdBanner(activity, frameId, mRecorder.banner()).load();
        new AdFullscreenBanner(activity, frameId, mRecorder.fullscreenBanner()).load();
        new AdFullscreenInterstitialView(activity, frameId, mRecorder.interstitial()).load();
        new NativeAdClient(activity, frameId, mRecorder.nativeAd()).load();
        // The failures are read straight after the calls without running the looper, so each check
        // has to report during load() itself.
        List<Class<?>> failures = new ArrayList<>();
        for (Exception e : mRecorder.failures) {
            failures.add(e.getClass());
        }
        return failures;
    }

    @Test
    public void emptyFrameId_failsWithFrameIdNotFound() {
        // Order matches loadEach: banner, fullscreen banner, interstitial, native.
        assertEquals(List.of(FrameIdNotFoundException.class, FrameIdNotFoundException.class,
                FrameIdNotFoundException.class, FrameIdNotFoundException.class),
                loadEach(AdTestSupport.activity(), ""));
    }

    @Test
    public void noNetwork_failsWithNetworkNotFound() {
        Activity activity = AdTestSupport.activity();
        // With no active network info, the frame ID "banner" passes the first check and the
        // network check fails.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals(List.of(NetworkNotFoundException.class, NetworkNotFoundException.class,
                NetworkNotFoundException.class, NetworkNotFoundException.class),
                loadEach(activity, "banner"));
    }

    @Test
    public void nativeLoadAfterDestroy_throws() {
        NativeAdClient client = new NativeAdClient(AdTestSupport.activity(), "native", mRecorder.nativeAd());
        client.destroy();
        // A destroyed native client throws instead of reporting through its listener.
        assertThrows(IllegalStateException.class, client::load);
    }
}
