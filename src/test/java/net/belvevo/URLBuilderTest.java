/*
 * Checks the URL builders: both config URLs share one query built from the frame id, and the ad
 * info URL turns its arguments into percent-encoded pairs. The ad info query is compared as an
 * unordered set, and the order of the array pairs is checked on its own.
 */
package net.belvevo;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.belvevo.internal.network.builder.AdBannerConfigURLBuilder;
import net.belvevo.internal.network.builder.AdInterstitialConfigURLBuilder;
import net.belvevo.internal.network.builder.AdInfoURLBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URLBuilderTest {

    /**
     * The frame id "frame 1+2" shows the encoding: a space becomes %20, '+' becomes %2B and the
     * afws[] brackets become %5B%5D, with one pair for each array element.
     */
    private static final String CONFIG_QUERY = "?frameid=frame%201%2B2&sver=4.6.1&lang=en-US&afws%5B%5D=5&afws%5B%5D=6&zmver=1";

    @Test
    public void configUrls_carryFrameIdSdkVersionLangFrameworksAndMraidVersion() throws Exception {
        // The interstitial and banner config URLs differ only in their path, /ga/i against /ga/b.
        assertEquals(new URL("https://j.belvevo.net.zimg.jp/ga/i" + CONFIG_QUERY),
                AdInterstitialConfigURLBuilder.build("frame 1+2"));
        assertEquals(new URL("https://j.belvevo.net.zimg.jp/ga/b" + CONFIG_QUERY),
                AdBannerConfigURLBuilder.build("frame 1+2"));
    }

    @Test
    public void adInfoUrl_encodesEachValueLeavesOutNullsAndRepeatsArrays() throws Exception {
        // The two null arguments produce no pair, and each true becomes 1, giving lat=1 and adj=1.
        URL url = AdInfoURLBuilder.build("https://sh.belvevo.net/ga", "f 1", "4.6.1", null, "UA/1.0 (x)",
                "Pixel 7", "ja-JP", null, true, "440", "10", "WiFi", true, "admob", "20.6", "1.2", new int[] {5, 6});

        assertEquals("https://sh.belvevo.net/ga", url.toString().substring(0, url.toString().indexOf('?')));
        // Splitting with limit -1 keeps the empty piece after the final '&', which is why the
        // expected set holds "".
        Set<String> query = new HashSet<>(Arrays.asList(url.getQuery().split("&", -1)));
        assertEquals(new HashSet<>(Arrays.asList("frameid=f%201", "sver=4.6.1", "ua=UA%2F1.0%20%28x%29",
                "model=Pixel%207", "lang=ja-JP", "lat=1", "mcc=440", "mnc=10", "nt=WiFi", "adj=1", "pt=admob",
                "pver=20.6", "bver=1.2", "afws%5B%5D=5", "afws%5B%5D=6", "")), query);
        // The array pairs come last, and every pair ends with '&'.
        assertEquals(true, url.getQuery().endsWith("afws%5B%5D=5&afws%5B%5D=6&"));
    }
}
