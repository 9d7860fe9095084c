package net.belvevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.belvevo.stubs.AdNetworkStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app under Robolectric against the ad network stand-in (README: "Example").
 * Not a test: surefire runs it only when named with -Dtest=ExampleRunner.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    /** One impression each: two banners, two fullscreen banners, the interstitial, the native ad. */
    private static final int IMPRESSIONS = 6;
    /** The listener calls of the views made in code, and the interstitial config URL line. */
    private static final int EVENTS = 6;

    @Test
    public void run() throws Exception {
        AdNetworkStub.start();
        try {
            ActivityController<ExampleActivity> controller =
                    Robolectric.buildActivity(ExampleActivity.class).setup();
            long deadline = System.currentTimeMillis() + 20000;
            while ((AdNetworkStub.impressions().size() < IMPRESSIONS || controller.get().events.size() < EVENTS)
                    && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            for (String impression : AdNetworkStub.impressions()) {
                System.out.println("[example] impression recorded by the stand-in: " + impression);
            }
            controller.pause().stop().destroy();
        } finally {
            AdNetworkStub.stop();
        }
    }
}
