/*
 * Drives the interstitial view through load, show, link handling and teardown under Robolectric
 * against AdNetworkStub. Tests load through a helper that waits for the loaded state, call show,
 * and pump the main looper until the stub records an impression. A window token shows whether the
 * view is currently attached over the Activity, and the requested orientation shows whether show
 * changed it and close restored it. The Recorder's event and failure lists check the callback
 * order, including the failures reported when show is called in the wrong state.
 */
package net.belvevo;

import static net.belvevo.AdTestSupport.awaitIdFetches;
import static net.belvevo.AdTestSupport.html;
import static net.belvevo.AdTestSupport.pumpFor;
import static net.belvevo.AdTestSupport.pumpUntil;
import static net.belvevo.AdTestSupport.refs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;
import java.util.stream.Collectors;

import net.belvevo.exception.AdOutOfStockException;
import net.belvevo.internal.fullscreen.AdFullscreenInterstitialView;
import net.belvevo.stubs.AdNetworkStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdFullscreenInterstitialViewTest extends AdTestSupport.WithStub {

    /**
     * Pumps until isLoaded, so callers can call show() without racing the asynchronous fetch.
     */
    private AdFullscreenInterstitialView loaded(String frameId) throws InterruptedException {
        AdFullscreenInterstitialView view = new AdFullscreenInterstitialView(mActivity, frameId, mRecorder.interstitial());
        view.load();
        pumpUntil(view::isLoaded);
        return view;
    }

    /** Follows a link in the ad, which the web view must not load, then lets the window manager finish. */
    private static void openLink(AdFullscreenInterstitialView view, String url) {
        WebView webView = (WebView) view.getChildAt(0);
        // A true return means the WebView does not navigate and the view handles the link itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadThenShow_laysTheAdOverTheActivityAndSendsImpression() throws Exception {
        AdFullscreenInterstitialView view = loaded("interstitial");
        view.show();
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1);

        assertEquals(List.of("onReceiveAd", "onShowAd"), mRecorder.events);
        // A non-null window token means the view was added to a window over the Activity.
        assertNotNull(view.getWindowToken());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mActivity.getRequestedOrientation());
        // Only the width is matched here; the height value is not checked.
        assertTrue(html((WebView) view.getChildAt(0)).contains(
                "data-size='" + refs("{\"width\":320,") + "&#x0022;&#x0068;")); // "h(eight)
        assertTrue(html((WebView) view.getChildAt(0)).contains(refs("{\"title\":\"Interstitial\"}")));
        assertEquals(List.of("https://sh.belvevo.net/ga/imp?frameid=interstitial&ad=0"), AdNetworkStub.impressions());
    }

    @Test
    public void displayRateZero_cancelsTheShow() throws Exception {
        AdFullscreenInterstitialView view = loaded("interstitial-rate-zero");
        view.show();
        // Nothing is awaited here, so the looper is pumped for 200 ms to give a wrongly made
        // impression time to appear.
        pumpFor(200);

        assertEquals(List.of("onReceiveAd", "onCancelDisplayRate"), mRecorder.events);
        assertNull(view.getWindowToken());
        assertTrue(AdNetworkStub.impressions().isEmpty());
    }

    @Test
    public void closeLink_closesTheAdAndRestoresTheOrientation() throws Exception {
        AdFullscreenInterstitialView view = loaded("interstitial");
        view.show();
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1);

        openLink(view, "zucksadclose://");
        assertEquals(List.of("onReceiveAd", "onShowAd", "onCloseAd"), mRecorder.events);
        assertNull(view.getWindowToken());
        // UNSPECIFIED is the orientation the Activity had before show switched it to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, mActivity.getRequestedOrientation());
    }

    @Test
    public void mraidOpenAndPlainLinks_tapOutAndClose() throws Exception {
        AdTestSupport.installBrowser(mActivity);
        // The openUrl parameter must be percent-decoded exactly once: its %2525 becomes %25 and
        // its %2B a plus sign in the started intent.
        for (String link : List.of("mraid://open?openUrl=https%3A%2F%2Fshop.example%2Fmraid%3Fq%3D50%2525%2Boff", "https://shop.example/plain")) {
            AdFullscreenInterstitialView view = loaded("interstitial");
            view.show();
            pumpUntil(() -> AdNetworkStub.impressions().size() == 1);
            // Resets the stub so that the next round's wait for exactly one impression counts only
            // that round's impression.
            AdNetworkStub.reset();
            openLink(view, link);
            assertNull(view.getWindowToken());
        }

        // Following either kind of link reports a tap and then closes the ad.
        assertEquals(List.of("onReceiveAd", "onShowAd", "onTapAd", "onCloseAd",
                "onReceiveAd", "onShowAd", "onTapAd", "onCloseAd"), mRecorder.events);
        // The latest start comes first.
        assertEquals("https://shop.example/plain", shadowOf(mActivity).getNextStartedActivity().getDataString());
        assertEquals("https://shop.example/mraid?q=50%25+off", shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void showInTheWrongState_failsToShow() throws Exception {
        AdFullscreenInterstitialView view = new AdFullscreenInterstitialView(mActivity, "interstitial", mRecorder.interstitial());
        // Each wrong-state show reports onShowFailure with its own message: before load, while
        // loading, a second show while showing, and after dismissAndDestroy; only the third show
        // succeeds.
        view.show();
        view.load();
        pumpUntil(view::isLoading);
        view.show();
        pumpUntil(view::isLoaded);
        view.show();
        view.show();
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1);
        view.dismissAndDestroy();
        view.show();

        assertEquals(List.of("The ad is not loaded. Please load again.", "The ad is loading.",
                "The ad is showing now.", "The ad is destroyed. Please load again."),
                mRecorder.failures.stream().map(Exception::getMessage).collect(Collectors.toList()));
        // onReceiveAd follows the first two failures because the load finishes only after the show
        // made during loading.
        assertEquals(List.of("onShowFailure", "onShowFailure", "onReceiveAd", "onShowAd", "onShowFailure",
                "onCloseAd", "onShowFailure"), mRecorder.events);
    }

    @Test
    public void destroyWhileTheIdIsFetched_loadsNothing() throws Exception {
        AdFullscreenInterstitialView view = new AdFullscreenInterstitialView(mActivity, "interstitial", mRecorder.interstitial());
        view.load();
        // destroy runs before the advertising ID thread finishes; once its result is delivered,
        // the view must not still report loading.
        view.destroy();
        awaitIdFetches();

        assertFalse(view.isLoading());
    }

    @Test
    public void noAd_failsTheLoadWithANoAdImpressionAndTheShowWithTheCause() throws Exception {
        AdFullscreenInterstitialView view = new AdFullscreenInterstitialView(mActivity, "interstitial-empty", mRecorder.interstitial());
        view.load();
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1);

        assertEquals(List.of("onLoadFailure"), mRecorder.events);
        assertTrue(mRecorder.failures.get(0) instanceof AdOutOfStockException);
        assertEquals(List.of("https://j.belvevo.net.zimg.jp/ga/noad?frameid=interstitial-empty"), AdNetworkStub.impressions());
        view.show();
        // show after a failed load reports the very exception object kept from the load failure,
        // not a new one.
        assertSame(mRecorder.failures.get(0), mRecorder.failures.get(1));
    }
}
