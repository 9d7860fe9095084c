/*
 * Builds the example screen. After inflating the layout it prints the interstitial config URL,
 * then creates, attaches and loads a fullscreen banner and a banner in code, and starts a native
 * ad load and an interstitial load. Every listener callback goes through print, which appends to
 * the public events list and writes to standard output, so a runner can watch the list grow. The
 * four SDK objects are kept in fields so that onDestroy can release each one before the Activity
 * itself is torn down.
 */
package net.belvevo.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.belvevo.internal.fullscreen.AdFullscreenInterstitialView;
import net.belvevo.internal.network.builder.AdInterstitialConfigURLBuilder;
import net.belvevo.listener.AdBannerListener;
import net.belvevo.listener.AdFullscreenBannerListener;
import net.belvevo.listener.AdFullscreenInterstitialListener;
import net.belvevo.nativead.NativeAd;
import net.belvevo.nativead.NativeAdClient;
import net.belvevo.nativead.NativeAdListener;
import net.belvevo.view.AdBanner;
import net.belvevo.view.AdFullscreenBanner;

/**
 * The app side: the layout places a banner and a fullscreen banner by frame_id (they load at once
 * and take no listener); this Activity adds a banner and a fullscreen banner in code, loads a
 * native ad and an interstitial, and prints every listener call it gets.
 */
public class ExampleActivity extends Activity {

    /** The listener calls so far, in order. */
    public final List<String> events = new ArrayList<>();

    /**
     * These are held only so onDestroy can release them. Each is set in onCreate, so onDestroy
     * relies on onCreate having run.
     */
    private AdBanner mBanner;
    private AdFullscreenBanner mFullscreenBanner;
    private NativeAdClient mNativeAdClient;
    private AdFullscreenInterstitialView mInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);
        // This is printed before any load, so it is the first entry in events. ExampleRunner
        // counts it among the six events it waits for.
        print("interstitial config URL " + buildInterstitialConfigUrl());

        mFullscreenBanner = new AdFullscreenBanner(this, "fullscreen", new AdFullscreenBannerListener() {
            @Override
            public void onReceiveAd(AdFullscreenBanner banner) {
                print("fullscreen banner (code): onReceiveAd");
            }

            @Override
            public void onTapAd(AdFullscreenBanner banner) {
                print("fullscreen banner (code): onTapAd");
            }

            @Override
            public void onFailure(AdFullscreenBanner banner, Exception e) {
                print("fullscreen banner (code): onFailure " + e);
            }
        });
        ((ViewGroup) findViewById(R.id.root)).addView(mFullscreenBanner, 1);
        // The fullscreen banner is added at index 1 of the root before it loads, so it sits right
        // after the root's first child.
        mFullscreenBanner.load();

        mBanner = new AdBanner(this, "banner", new AdBannerListener() {
            @Override
            public void onReceiveAd(AdBanner banner) {
                print("banner (code): onReceiveAd");
            }

            @Override
            public void onTapAd(AdBanner banner) {
                print("banner (code): onTapAd");
            }

            @Override
            public void onFailure(AdBanner banner, Exception e) {
                print("banner (code): onFailure " + e);
            }

            @Override
            public void onBackApplication(AdBanner banner) {
                print("banner (code): onBackApplication");
            }
        });
        ((ViewGroup) findViewById(R.id.banners)).addView(mBanner);
        // The banner is attached before load. AdBannerTest shows that a banner with no parent and
        // no platform set fails with ParentNotFoundException.
        mBanner.load();

        mNativeAdClient = new NativeAdClient(this, "native", new NativeAdListener() {
            @Override
            public void onLoadAd(NativeAd ad) {
                print("native ad: onLoadAd, impression URL " + ad.impUrl);
            }

            @Override
            public void onNotExistAd() {
                print("native ad: onNotExistAd");
            }

            @Override
            public void onFailure(Exception e) {
                print("native ad: onFailure " + e);
            }
        });
        mNativeAdClient.load();

        // The callbacks below read mInterstitial. It is already assigned when load is called at
        // the end of onCreate.
        mInterstitial = new AdFullscreenInterstitialView(this, "interstitial", new AdFullscreenInterstitialListener() {
            @Override
            public void onReceiveAd() {
                print("interstitial: onReceiveAd");
                // The interstitial is shown as soon as its ad arrives. A show that loses the
                // display-rate draw reports onCancelDisplayRate instead of onShowAd.
                mInterstitial.show();
            }

            @Override
            public void onLoadFailure(Exception e) {
                print("interstitial: onLoadFailure " + e);
            }

            @Override
            public void onShowAd() {
                print("interstitial: onShowAd");
            }

            @Override
            public void onShowFailure(Exception e) {
                print("interstitial: onShowFailure " + e);
            }

            @Override
            public void onCancelDisplayRate() {
                print("interstitial: onCancelDisplayRate");
            }

            @Override
            public void onTapAd() {
                print("interstitial: onTapAd");
            }

            @Override
            public void onCloseAd() {
                print("interstitial: onCloseAd");
            }
        });
        mInterstitial.load();
    }

    /**
     * Any exception from the builder becomes its own toString, so the config line is printed in
     * every case, either as a URL or as the error.
     */
    private String buildInterstitialConfigUrl() {
        try {
            return AdInterstitialConfigURLBuilder.build("interstitial").toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Override
    protected void onDestroy() {
        // All four SDK objects are released before super.onDestroy, while the Activity is still
        // intact.
        mBanner.destroy();
        mFullscreenBanner.destroy();
        mNativeAdClient.destroy();
        mInterstitial.destroy();
        super.onDestroy();
    }

    /**
     * The listeners are called on the main thread, so events is appended from one thread in
     * callback order.
     */
    private void print(String event) {
        events.add(event);
        System.out.println("[example] " + event);
    }
}
