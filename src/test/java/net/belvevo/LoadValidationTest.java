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
import net.belvevo.listener.AdBannerListener;
import net.belvevo.listener.AdFullscreenBannerListener;
import net.belvevo.listener.AdFullscreenInterstitialListener;
import net.belvevo.nativead.NativeAd;
import net.belvevo.nativead.NativeAdClient;
import net.belvevo.nativead.NativeAdListener;
import net.belvevo.view.AdBanner;
import net.belvevo.view.AdFullscreenBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks every view and client makes before it fetches anything. */
@RunWith(RobolectricTestRunner.class)
public class LoadValidationTest {

    private final List<Class<?>> mFailures = new ArrayList<>();

    private void loadEach(Activity activity, String frameId) {
        new AdBanner(activity, frameId, new AdBannerListener() {
            @Override public void onReceiveAd(AdBanner banner) { }
            @Override public void onTapAd(AdBanner banner) { }
            @Override public void onFailure(AdBanner banner, Exception e) { mFailures.add(e.getClass()); }
            @Override public void onBackApplication(AdBanner banner) { }
        }).load();
        new AdFullscreenBanner(activity, frameId, new AdFullscreenBannerListener() {
            @Override public void onReceiveAd(AdFullscreenBanner banner) { }
            @Override public void onTapAd(AdFullscreenBanner banner) { }
            @Override public void onFailure(AdFullscreenBanner banner, Exception e) { mFailures.add(e.getClass()); }
        }).load();
        new AdFullscreenInterstitialView(activity, frameId, new AdFullscreenInterstitialListener() {
            @Override public void onReceiveAd() { }
            @Override public void onLoadFailure(Exception e) { mFailures.add(e.getClass()); }
            @Override public void onShowAd() { }
            @Override public void onShowFailure(Exception e) { }
            @Override public void onCancelDisplayRate() { }
            @Override public void onTapAd() { }
            @Override public void onCloseAd() { }
        }).load();
        new NativeAdClient(activity, frameId, new NativeAdListener() {
            @Override public void onLoadAd(NativeAd ad) { }
            @Override public void onNotExistAd() { }
            @Override public void onFailure(Exception e) { mFailures.add(e.getClass()); }
        }).load();
    }

    @Test
    public void emptyFrameId_failsWithFrameIdNotFound() {
        loadEach(AdTestSupport.activity(), "");
        assertEquals(List.of(FrameIdNotFoundException.class, FrameIdNotFoundException.class,
                FrameIdNotFoundException.class, FrameIdNotFoundException.class), mFailures);
    }

    @Test
    public void noNetwork_failsWithNetworkNotFound() {
        Activity activity = AdTestSupport.activity();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        loadEach(activity, "banner");
        assertEquals(List.of(NetworkNotFoundException.class, NetworkNotFoundException.class,
                NetworkNotFoundException.class, NetworkNotFoundException.class), mFailures);
    }

    @Test
    public void nativeLoadAfterDestroy_throws() {
        NativeAdClient client = new NativeAdClient(AdTestSupport.activity(), "native", new NativeAdListener() {
            @Override public void onLoadAd(NativeAd ad) { }
            @Override public void onNotExistAd() { }
            @Override public void onFailure(Exception e) { }
        });
        client.destroy();
        assertThrows(IllegalStateException.class, client::load);
    }
}
