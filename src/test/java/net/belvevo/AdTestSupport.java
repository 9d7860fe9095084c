package net.belvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.belvevo.listener.AdBannerListener;
import net.belvevo.listener.AdFullscreenBannerListener;
import net.belvevo.listener.AdFullscreenInterstitialListener;
import net.belvevo.nativead.NativeAd;
import net.belvevo.nativead.NativeAdListener;
import net.belvevo.stubs.AdNetworkStub;
import net.belvevo.view.AdBanner;
import net.belvevo.view.AdFullscreenBanner;

import org.junit.Before;
import org.robolectric.Robolectric;

/** Shared steps of the tests: a live Activity, pumping the main looper, and listeners that record. */
public final class AdTestSupport {

    private AdTestSupport() {
    }

    public static Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric leaves the window hidden; the window manager would show it.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Adds the view to the Activity's content, as an app's layout would. */
    public static <V extends View> V attach(Activity activity, V view) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        return view;
    }

    /** Runs the main looper until the condition holds, while the SDK's threads do their work. */
    public static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main looper for a while, for checks that something does not happen. */
    public static void pumpFor(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until every advertising ID fetch has handed its result to the main looper, and runs that. */
    public static void awaitIdFetches() throws InterruptedException {
        pumpUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("advertising-id")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a second, after which no task, such as a viewability poll, may be left. */
    public static void assertNothingScheduled() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** The HTML the web view was last given. */
    public static String html(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The text as the templates carry it: each code point as a hex character reference. */
    public static String refs(String text) {
        StringBuilder builder = new StringBuilder();
        text.codePoints().forEach(c -> builder.append(String.format("&#x%04X;", c)));
        return builder.toString();
    }

    /** Installs a browser that answers ACTION_VIEW for https links. */
    public static void installBrowser(Activity activity) throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** A test against the ad network stand-in, from a fresh record and a live Activity. */
    public abstract static class WithStub {
        protected final Recorder mRecorder = new Recorder();
        protected Activity mActivity;

        @Before
        public void startStubAndActivity() throws Exception {
            AdNetworkStub.start();
            mActivity = activity();
        }
    }

    /** Records the calls of every listener kind as their method names, and the exceptions. */
    public static final class Recorder {
        public final List<String> events = new ArrayList<>();
        public final List<Exception> failures = new ArrayList<>();
        public NativeAd nativeAd;

        private void failed(String event, Exception e) {
            events.add(event);
            failures.add(e);
        }

        public AdBannerListener banner() {
            return new AdBannerListener() {
                @Override public void onReceiveAd(AdBanner banner) { events.add("onReceiveAd"); }
                @Override public void onTapAd(AdBanner banner) { events.add("onTapAd"); }
                @Override public void onFailure(AdBanner banner, Exception e) { failed("onFailure", e); }
                @Override public void onBackApplication(AdBanner banner) { events.add("onBackApplication"); }
            };
        }

        public AdFullscreenBannerListener fullscreenBanner() {
            return new AdFullscreenBannerListener() {
                @Override public void onReceiveAd(AdFullscreenBanner banner) { events.add("onReceiveAd"); }
                @Override public void onTapAd(AdFullscreenBanner banner) { events.add("onTapAd"); }
                @Override public void onFailure(AdFullscreenBanner banner, Exception e) { failed("onFailure", e); }
            };
        }

        public AdFullscreenInterstitialListener interstitial() {
            return new AdFullscreenInterstitialListener() {
                @Override public void onReceiveAd() { events.add("onReceiveAd"); }
                @Override public void onLoadFailure(Exception e) { failed("onLoadFailure", e); }
                @Override public void onShowAd() { events.add("onShowAd"); }
                @Override public void onShowFailure(Exception e) { failed("onShowFailure", e); }
                @Override public void onCancelDisplayRate() { events.add("onCancelDisplayRate"); }
                @Override public void onTapAd() { events.add("onTapAd"); }
                @Override public void onCloseAd() { events.add("onCloseAd"); }
            };
        }

        public NativeAdListener nativeAd() {
            return new NativeAdListener() {
                @Override public void onLoadAd(NativeAd ad) { nativeAd = ad; events.add("onLoadAd"); }
                @Override public void onNotExistAd() { events.add("onNotExistAd"); }
                @Override public void onFailure(Exception e) { failed("onFailure", e); }
            };
        }
    }
}
