/*
 * Drives AdFullscreenBanner end to end under Robolectric against AdNetworkStub. Each test attaches
 * a banner to a live Activity, loads it, then pumps the main looper until the stub has recorded
 * the expected impression calls. The checks cover the HTML handed to the banner's WebView, the
 * listener events and failures caught by the shared Recorder, viewability and taps driven through
 * the shadow WebViewClient, and that destroy leaves no looper task behind.
 */
package net.belvevo;

import static net.belvevo.AdTestSupport.assertNothingScheduled;
import static net.belvevo.AdTestSupport.attach;
import static net.belvevo.AdTestSupport.awaitIdFetches;
import static net.belvevo.AdTestSupport.html;
import static net.belvevo.AdTestSupport.pumpUntil;
import static net.belvevo.AdTestSupport.refs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.belvevo.exception.AdNetworkApiException;
import net.belvevo.exception.AdOutOfStockException;
import net.belvevo.exception.HttpStatusException;
import net.belvevo.stubs.AdNetworkStub;
import net.belvevo.view.AdFullscreenBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdFullscreenBannerTest extends AdTestSupport.WithStub {

    /**
     * Attaches before loading so the banner has a parent and a measured size by the time the tests
     * read them.
     */
    private AdFullscreenBanner loadBanner(String frameId) {
        AdFullscreenBanner banner = attach(mActivity, new AdFullscreenBanner(mActivity, frameId, mRecorder.fullscreenBanner()));
        banner.load();
        return banner;
    }

    @Test
    public void fullscreenBanner_showsAdWithItsViewSizeAndSendsImpression() throws Exception {
        AdFullscreenBanner banner = loadBanner("fullscreen");
        // load() returns at once and the ad arrives through other threads and main-looper posts,
        // so the impression count is what shows that rendering has finished.
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1);

        assertEquals(List.of("onReceiveAd"), mRecorder.events);
        WebView webView = (WebView) banner.getChildAt(0);
        assertEquals(View.VISIBLE, webView.getVisibility());
        float density = mActivity.getResources().getDisplayMetrics().density;
        // The expected size is in dp, truncated by the int cast: a measured width of 1080 px at
        // density 2.625 gives 411.
        String viewSize = "{\"width\":" + (int) (banner.getMeasuredWidth() / density)
                + ",\"height\":" + (int) (banner.getMeasuredHeight() / density) + "}";
        // The size JSON and the ad data are both matched in refs form, and the ad data must
        // directly follow the closing of the data-size attribute.
        assertTrue(html(webView).contains("data-size='" + refs(viewSize) + "'>" + refs("{\"title\":\"Fullscreen banner\"}")));
        assertEquals(List.of("https://sh.belvevo.net/ga/imp?frameid=fullscreen&ad=0"), AdNetworkStub.impressions());
    }

    @Test
    public void noAd_sendsNoAdImpressionAndTellsOutOfStockFromOtherFailures() throws Exception {
        loadBanner("fullscreen-empty");
        loadBanner("fullscreen-error");
        pumpUntil(() -> AdNetworkStub.impressions().size() == 2);

        // The two loads run at the same time, so the impressions are checked as a set rather than
        // in order.
        assertTrue(AdNetworkStub.impressions().containsAll(List.of(
                "https://j.belvevo.net.zimg.jp/ga/noad?frameid=fullscreen-empty",
                "https://j.belvevo.net.zimg.jp/ga/noad?frameid=fullscreen-error")));
        // Keys are the HTTP status carried by each failure's cause, and toMap throws on a repeated
        // key, so exactly one failure per status is needed: 204 must give the out-of-stock
        // exception and 500 the API exception.
        assertEquals(Map.of(204, AdOutOfStockException.class, 500, AdNetworkApiException.class),
                mRecorder.failures.stream().collect(Collectors.toMap(
                        e -> ((HttpStatusException) e.getCause()).code, Object::getClass)));
    }

    @Test
    public void tapViewabilityPauseAndDestroy() throws Exception {
        AdFullscreenBanner banner = loadBanner("fullscreen");
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1);
        WebView webView = (WebView) banner.getChildAt(0);

        // Robolectric loads no page, so the page-finish callback is fired by hand; advancing the
        // clock 1.2 s then lets the delayed viewability work run.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://sdk.adnetwork.example/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("setIsViewable(true)"));
        banner.setVisibility(View.GONE);
        // Hiding the view must report non-viewable at once, with no looper run in between.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("setIsViewable(false)"));

        // Without a matching activity, the tap's ACTION_VIEW intent would have nothing to start.
        AdTestSupport.installBrowser(mActivity);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example/full");
        assertEquals("https://shop.example/full", shadowOf(mActivity).getNextStartedActivity().getDataString());
        assertEquals(List.of("onReceiveAd", "onTapAd"), mRecorder.events);

        banner.destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // Visibility changes and a second destroy after destruction must neither crash nor
        // schedule new work.
        banner.setVisibility(View.GONE);
        banner.setVisibility(View.VISIBLE);
        banner.destroy();
        assertNothingScheduled();
    }

    @Test
    public void destroyWhileTheIdIsFetched_loadsNothing() throws Exception {
        AdFullscreenBanner banner = loadBanner("fullscreen");
        // destroy runs before the advertising ID thread returns; its result is then delivered and
        // must not add the WebView.
        banner.destroy();
        awaitIdFetches();

        assertEquals(0, banner.getChildCount());
        assertNothingScheduled();
    }
}
