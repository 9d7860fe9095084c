/*
 * Robolectric tests of AdBanner run against AdNetworkStub, using the inherited mActivity and
 * mRecorder. Each test loads a banner for a frame ID and pumps the main looper until the stub has
 * recorded the expected impressions. It then checks the listener events in mRecorder, the HTML in
 * the visible web view, and the impression URLs. It also checks request parameters and layout
 * sizes. The helpers attach and load a banner, find the visible child web view, and filter or
 * count the request URLs the stub saw.
 */
package net.belvevo;

import static net.belvevo.AdTestSupport.assertNothingScheduled;
import static net.belvevo.AdTestSupport.attach;
import static net.belvevo.AdTestSupport.awaitIdFetches;
import static net.belvevo.AdTestSupport.html;
import static net.belvevo.AdTestSupport.pumpFor;
import static net.belvevo.AdTestSupport.pumpUntil;
import static net.belvevo.AdTestSupport.refs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import net.belvevo.example.R;
import net.belvevo.exception.AdNetworkApiException;
import net.belvevo.exception.DisplaySizeTooSmallException;
import net.belvevo.exception.HttpStatusException;
import net.belvevo.exception.ParentNotFoundException;
import net.belvevo.internal.common.Platform;
import net.belvevo.stubs.AdNetworkStub;
import net.belvevo.view.AdBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest extends AdTestSupport.WithStub {

    /**
     * This is the impression prefix for a shown ad. Tests append the frame ID and "&ad=" with the
     * ad's index, so the second ad of banner-refresh ends in "&ad=1".
     */
    private static final String IMP = "https://sh.belvevo.net/ga/imp?frameid=";
    /**
     * This is the impression prefix for the no-ad case. Only the frame ID follows it.
     */
    private static final String NO_AD = "https://j.belvevo.net.zimg.jp/ga/noad?frameid=";

    /**
     * The banner is attached before load because a banner with no parent fails, as
     * bannerWithoutParentOrRoom_fails shows.
     */
    private AdBanner loadBanner(String frameId, boolean sizeAdjust) {
        AdBanner banner = attach(mActivity, new AdBanner(mActivity, frameId, mRecorder.banner(), sizeAdjust));
        banner.load();
        return banner;
    }

    /** The web view on show, or null when both are hidden. */
    private static WebView front(AdBanner banner) {
        // AdBanner holds two child web views. The first visible one is returned, and null means
        // neither is visible, as in the no-ad tests.
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (banner.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (WebView) banner.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> infoRequests(String frameId) {
        // This keeps only ad info requests for the frame. The "&" after the ID stops "banner" from
        // also matching "banner-refresh&".
        return AdNetworkStub.requests().stream()
                .filter(r -> r.startsWith("https://sh.belvevo.net/ga?") && r.contains("frameid=" + frameId + "&"))
                .collect(Collectors.toList());
    }

    private static long count(String part) {
        // This counts every recorded request containing the fragment, whatever kind of request it
        // is.
        return AdNetworkStub.requests().stream().filter(r -> r.contains(part)).count();
    }

    @Test
    public void bannerInCode_showsAdSendsImpressionAndReportsIt() throws Exception {
        AdBanner banner = loadBanner("banner", false);
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1);

        assertEquals(List.of("onReceiveAd"), mRecorder.events);
        String html = html(front(banner));
        assertTrue(html.contains(">" + refs("{\"title\":\"First banner\",\"link\":\"https:\\/\\/shop.example\\/first\"}") + "<"));
        assertTrue(html.contains("data-sdk=\"" + refs("4.6.1") + "\" data-mraid=\"" + refs("1") + "\""));
        assertEquals(List.of(IMP + "banner&ad=0"), AdNetworkStub.impressions());
        // The load made exactly one request with this frame's /ga/b prefix.
        assertEquals(1, count("https://j.belvevo.net.zimg.jp/ga/b?frameid=banner&"));
        // Without size adjust, the banner reports the ad's own width of 320 dp.
        assertEquals(320, banner.getWidthInDp());
    }

    @Test
    public void viewsInLayout_loadAtOnce() throws Exception {
        // Inflating the layout is enough: its banner and fullscreen banner load without a load
        // call, hence two impressions.
        mActivity.setContentView(R.layout.activity_example);
        AdBanner banner = mActivity.findViewById(R.id.banner);
        ViewGroup fullscreenBanner = mActivity.findViewById(R.id.fullscreen_banner);
        pumpUntil(() -> AdNetworkStub.impressions().size() == 2);

        // containsAll is used because the two views load independently and their impressions may
        // arrive in either order.
        assertTrue(AdNetworkStub.impressions().containsAll(List.of(IMP + "banner&ad=0", IMP + "fullscreen&ad=0")));
        assertTrue(html(front(banner)).contains(refs("First banner")));
        assertTrue(html((WebView) fullscreenBanner.getChildAt(0)).contains(refs("Fullscreen banner")));
        // size_adjust="true" in the layout.
        assertTrue(infoRequests("banner").get(0).contains("adj=1&"));
    }

    @Test
    public void refresh_flipsInTheNextAdAfterTheInterval() throws Exception {
        AdBanner banner = loadBanner("banner-refresh", false);
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1);
        WebView first = (WebView) banner.getChildAt(0);
        WebView second = (WebView) banner.getChildAt(1);
        // Child 1 is loaded with the next ad while child 0 stays in front. Only the front ad has
        // sent an impression so far.
        pumpUntil(() -> shadowOf(second).getLastLoadDataWithBaseURL() != null);
        assertTrue(html(second).contains(refs("Refresh two")));
        assertEquals(first, front(banner));
        assertEquals(List.of(IMP + "banner-refresh&ad=0"), AdNetworkStub.impressions());

        // This advances the main looper's clock past this frame's refresh interval, which triggers
        // the flip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        pumpUntil(() -> AdNetworkStub.impressions().size() == 2);
        assertEquals(second, front(banner));
        assertEquals(IMP + "banner-refresh&ad=1", AdNetworkStub.impressions().get(1));
        // The flip fetched the ad after next into the web view now behind.
        pumpUntil(() -> mRecorder.events.size() == 3);
        assertTrue(html(first).contains(refs("Refresh three")));
    }

    @Test
    public void noAd_showsTheFillerWithANoAdImpression() throws Exception {
        AdBanner banner = loadBanner("banner-filler", false);
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1);

        // Without an ad, the listener gets onFailure and never onReceiveAd, even though a filler
        // is displayed.
        assertEquals(List.of("onFailure"), mRecorder.events);
        Exception failure = mRecorder.failures.get(0);
        assertTrue(failure instanceof AdNetworkApiException);
        // The 204 from the info fetch reaches the listener wrapped as the cause of
        // AdNetworkApiException.
        assertEquals(204, ((HttpStatusException) failure.getCause()).code);
        assertTrue(html(front(banner)).contains(refs("{\"title\":\"House ad\"}")));
        assertEquals(List.of(NO_AD + "banner-filler"), AdNetworkStub.impressions());
    }

    @Test
    public void noAdAndNoFiller_hidesTheBanner() throws Exception {
        AdBanner banner = loadBanner("banner-empty", false);
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1);

        assertEquals(List.of("onFailure"), mRecorder.events);
        // With no filler, both web views stay hidden, yet a no-ad impression is still sent.
        assertNull(front(banner));
        assertEquals(List.of(NO_AD + "banner-empty"), AdNetworkStub.impressions());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void sizeAdjust_fitsTheDisplaysShortSide() throws Exception {
        // The qualifiers give a 360 dp wide screen at xhdpi, density 2, which is 720 px.
        AdBanner banner = loadBanner("banner", true);
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1);

        WebView front = front(banner);
        // 720 px wide at density 2: a 320x50 dp ad scales by 720 / 640 and keeps its aspect ratio.
        assertEquals(720, front.getLayoutParams().width);
        // The height is the width times the ad's aspect ratio, rounded half up: 720 * 50 / 320 =
        // 112.5, which becomes 113.
        assertEquals(113, front.getLayoutParams().height);
        // The scale is 720 px over the ad's 640 px at density 2, which is 1.125.
        assertTrue(html(front).contains("initial-scale=" + refs("1.125") + "\""));
    }

    @Test
    public void tapAndReturn_reportsTapOpensTheLinkAndReportsTheReturn() throws Exception {
        AdBanner banner = loadBanner("banner", false);
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1);
        WebView front = front(banner);
        // This is installed before the tap, which starts an ACTION_VIEW intent for the link.
        AdTestSupport.installBrowser(mActivity);

        // Returning true means the banner takes the navigation itself and opens the link outside
        // the web view.
        assertTrue(shadowOf(front).getWebViewClient().shouldOverrideUrlLoading(front, "https://shop.example/first"));
        Intent opened = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/first", opened.getDataString());
        // A URL carrying belvevo_dncb=1 adds no second onTapAd, as the events below show.
        shadowOf(front).getWebViewClient().shouldOverrideUrlLoading(front, "https://shop.example/x?belvevo_dncb=1");
        assertEquals(List.of("onReceiveAd", "onTapAd"), mRecorder.events);

        // Leaving the window and returning after a tap is what reports onBackApplication.
        banner.dispatchWindowVisibilityChanged(View.GONE);
        banner.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertEquals(List.of("onReceiveAd", "onTapAd", "onBackApplication"), mRecorder.events);
        banner.destroy();
    }

    @Test
    public void viewabilityPauseResumeAndDestroy() throws Exception {
        AdBanner banner = loadBanner("banner", false);
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1);
        WebView front = front(banner);

        // The page finishes loading; it counts as ready after the config's wait, then the next
        // check finds the banner on screen.
        shadowOf(front).getWebViewClient().onPageFinished(front, "http://sdk.adnetwork.example/");
        // 1200 ms of looper time covers the config's wait and the following viewability check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(banner.isViewable());
        assertTrue(shadowOf(front).getLastLoadedUrl().contains("setExposure(100.0 );window.mraidbridge.setIsViewable(true)"));

        banner.setVisibility(View.GONE);
        // Hiding the banner pushes setIsViewable(false) into the front web view at once.
        assertTrue(shadowOf(front).getLastLoadedUrl().contains("setIsViewable(false)"));
        banner.setVisibility(View.VISIBLE);
        // Showing it again starts a new load: a second impression and a second /ga/b request.
        pumpUntil(() -> AdNetworkStub.impressions().size() == 2);
        assertEquals(2, count("/ga/b?frameid=banner&"));

        // The back view is whichever child is not the front one.
        WebView back = (WebView) banner.getChildAt(front == banner.getChildAt(0) ? 1 : 0);
        banner.destroy();
        assertTrue(shadowOf(front).wasDestroyCalled());
        assertTrue(shadowOf(back).wasDestroyCalled());
        // destroy tears down both web views and clears viewability.
        assertTrue(!banner.isViewable());
    }

    @Test
    public void adapterBanner_sendsPlatformAndTakesOneAdWithoutRefresh() throws Exception {
        // The banner is never attached; with a platform set, it loads without a parent.
        AdBanner banner = new AdBanner(mActivity, "banner-refresh", mRecorder.banner());
        banner.setPlatform(Platform.ADMOB, "20.6", "1.2");
        banner.load();
        // An adapter banner needs no parent.
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1);
        assertEquals(List.of("onReceiveAd"), mRecorder.events);
        String info = infoRequests("banner-refresh").get(0);
        // The platform's name and the two version strings go out as pt, pver and bver.
        assertTrue(info.contains("pt=admob&") && info.contains("pver=20.6&") && info.contains("bver=1.2&"));

        // Even 90 s of looper time plus 300 ms of pumping brings no second info request, so
        // adapter banners do not refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        pumpFor(300);
        assertEquals(1, infoRequests("banner-refresh").size());
        assertEquals(1, AdNetworkStub.impressions().size());
    }

    @Test
    public void adapterBannerOnScreenBeforeLoad_loadsAndStaysDestroyed() throws Exception {
        AdBanner banner = new AdBanner(mActivity, "banner", mRecorder.banner());
        banner.setPlatform(Platform.ADMOB, "20.6", "1.2");
        attach(mActivity, banner).load();
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1);
        assertEquals(List.of("onReceiveAd"), mRecorder.events);

        banner.destroy();
        // A visibility change after destroy must not restart any timer or load.
        banner.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertNothingScheduled();
    }

    @Test
    public void destroyWhileTheIdIsFetched_loadsNothing() throws Exception {
        AdBanner banner = loadBanner("banner", false);
        // The destroy lands while the advertising ID is still being fetched. Once the fetch ends,
        // its result is dropped and no web view is added.
        banner.destroy();
        awaitIdFetches();

        assertEquals(0, banner.getChildCount());
        assertNothingScheduled();
    }

    @Test
    public void adapterBannerWithoutAd_sendsANoAdImpression() throws Exception {
        AdBanner banner = new AdBanner(mActivity, "banner-empty", mRecorder.banner());
        banner.setPlatform(Platform.MOPUB, "5.0", "1.0");
        banner.load();
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1);

        assertEquals(List.of(NO_AD + "banner-empty"), AdNetworkStub.impressions());
        assertNull(front(banner));
    }

    @Test
    public void bannerWithoutParentOrRoom_fails() throws Exception {
        // This banner has no parent, so it fails with ParentNotFoundException. The attached
        // banner-large frame fails instead with DisplaySizeTooSmallException, and neither sends an
        // impression.
        new AdBanner(mActivity, "banner", mRecorder.banner()).load();
        loadBanner("banner-large", false);
        pumpUntil(() -> mRecorder.failures.size() == 2);

        assertTrue(mRecorder.failures.stream().anyMatch(e -> e instanceof ParentNotFoundException));
        assertTrue(mRecorder.failures.stream().anyMatch(e -> e instanceof DisplaySizeTooSmallException));
        assertTrue(AdNetworkStub.impressions().isEmpty());
    }
}
