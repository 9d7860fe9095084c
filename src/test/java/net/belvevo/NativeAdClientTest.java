/*
 * Checks NativeAdClient against the local ad server that AdTestSupport.WithStub brings up. Each
 * test builds clients through load and waits with pumpUntil or pumpFor until the outcome shows in
 * mRecorder or in AdNetworkStub. It then checks the listener events, the requests and the
 * impressions. The base class supplies mActivity and mRecorder, and the server keeps one request
 * log that all these tests share.
 */
package net.belvevo;

import static net.belvevo.AdTestSupport.pumpFor;
import static net.belvevo.AdTestSupport.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.belvevo.exception.AdNetworkApiException;
import net.belvevo.exception.HttpStatusException;
import net.belvevo.nativead.NativeAdClient;
import net.belvevo.stubs.AdNetworkStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdClientTest extends AdTestSupport.WithStub {

    /**
     * Hands the recorder's native listener to the new client, so every callback lands in
     * mRecorder.events, and returns the client so that a test can load again or destroy it.
     */
    private NativeAdClient load(String frameId) {
        NativeAdClient client = new NativeAdClient(mActivity, frameId, mRecorder.nativeAd());
        client.load();
        return client;
    }

    @Test
    public void load_deliversTheAdThenSendsItsImpression() throws Exception {
        load("native");
        // Both conditions are needed because the impression request and the load callback arrive
        // separately, so waiting on only one could check too early.
        pumpUntil(() -> AdNetworkStub.impressions().size() == 1 && mRecorder.nativeAd != null);

        assertEquals(List.of("onLoadAd"), mRecorder.events);
        String impression = "https://sh.adserver.example/ga/imp?frameid=native&native=1";
        assertEquals(impression, mRecorder.nativeAd.impUrl.toString());
        assertEquals(List.of(impression), AdNetworkStub.impressions());
        String request = AdNetworkStub.requests().get(0);
        // The ua value varies, so only the two ends are checked: ida, pver and bver go out empty,
        // lat is 0 and pt is other.
        assertTrue(request.startsWith("https://sh.adserver.example/ga/native/v1?frameid=native&ida=&lat=0&ua="));
        assertTrue(request.endsWith("&pt=other&pver=&bver="));
    }

    @Test
    public void noAdOrServerError_reportsNotExistOrFailure() throws Exception {
        load("native-empty");
        load("native-error");
        // The two loads run at once, so only which events arrived is checked, not their order;
        // there is just one failure, at index 0.
        pumpUntil(() -> mRecorder.events.size() == 2);

        assertTrue(mRecorder.events.containsAll(List.of("onNotExistAd", "onFailure")));
        Exception failure = mRecorder.failures.get(0);
        assertTrue(failure instanceof AdNetworkApiException);
        // The 500 answer surfaces as an AdNetworkApiException whose cause carries the HTTP status.
        assertEquals(500, ((HttpStatusException) failure.getCause()).code);
    }

    @Test
    public void reload_stopsTheEarlierConnectionThread() throws Exception {
        // Threads named "api" that already exist are set aside, so threads left by earlier tests
        // are not counted.
        Set<Thread> before = apiThreads();
        NativeAdClient client = load("native");
        pumpUntil(() -> mRecorder.events.size() == 1);
        client.load();
        pumpUntil(() -> mRecorder.events.size() == 2);

        // Exactly one new api thread remains after the second load, which shows that the first
        // load's thread ended instead of running alongside; destroy then stops the one left.
        pumpUntil(() -> apiThreads().stream().filter(t -> !before.contains(t)).count() == 1);
        client.destroy();
    }

    private static Set<Thread> apiThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("api")).collect(Collectors.toSet());
    }

    @Test
    public void destroy_cancelsTheLoad() throws Exception {
        // Destroying right after load must stop the work before any request reaches the server or
        // any callback fires; pumpFor leaves time for either to show up.
        load("native").destroy();
        pumpFor(500);

        assertTrue(mRecorder.events.isEmpty());
        assertTrue(AdNetworkStub.requests().isEmpty());
    }
}
