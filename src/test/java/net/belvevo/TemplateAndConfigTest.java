/*
 * Checks TemplateUtil's placeholder filling and the JSON parsing of the banner, fullscreen and ad
 * info models. Missing or invalid required fields must throw JSONException, and optional fields
 * fall back to fixed defaults. The inputs are written inline and use the shared NO_AD fragment,
 * which supplies the noAdUrl every config needs.
 */
package net.belvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import net.belvevo.internal.model.AdBannerConfig;
import net.belvevo.internal.model.AdFullscreenBannerConfig;
import net.belvevo.internal.model.AdFullscreenInterstitialConfig;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.model.ViewSize;
import net.belvevo.internal.util.TemplateUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateAndConfigTest {

    /**
     * A valid noAdUrl pair that is spliced into each config; a test makes a config invalid by
     * leaving it out or replacing it.
     */
    private static final String NO_AD = "\"noAdUrl\":\"https://sh.belvevo.net/ga/noad\"";

    @Test
    public void template_fillsEveryPlaceholderWithCharacterReferences() throws Exception {
        assertEquals("&#x0041;&#x1F600; &#x0041;&#x1F600; &#x0034;&#x002E;&#x0036;&#x002E;&#x0031; &#x0031; &#x0032;&#x002E;&#x0035; %%adViewSize%%",
                TemplateUtil.apply("%%adData%% %%adData%% %%sdkVersion%% %%belvevoMraidVersion%% %%adScale%% %%adViewSize%%",
                        "A\uD83D\uDE00", 2.5f, 1));
        // With a ViewSize the call fills %%adViewSize%% with the JSON {"width":320,"height":50} as
        // references and leaves %%adScale%% untouched.
        assertEquals("&#x0078; &#x007B;&#x0022;&#x0077;&#x0069;&#x0064;&#x0074;&#x0068;&#x0022;&#x003A;&#x0033;"
                        + "&#x0032;&#x0030;&#x002C;&#x0022;&#x0068;&#x0065;&#x0069;&#x0067;&#x0068;&#x0074;&#x0022;"
                        + "&#x003A;&#x0035;&#x0030;&#x007D; %%adScale%%",
                TemplateUtil.apply("%%adData%% %%adViewSize%% %%adScale%%", "x", new ViewSize(320, 50)));
    }

    @Test
    public void bannerConfig_requiresSizeTemplateAndNoAdUrlAndDefaultsTheRest() throws Exception {
        // When only size, template and noAdUrl are given, refresh is off, there is no filler,
        // fillerString is empty and waitForReadyMsec is 1000.
        AdBannerConfig plain = new AdBannerConfig(new JSONObject(
                "{\"size\":{\"width\":320,\"height\":50},\"template\":\"t\"," + NO_AD + "}"));
        assertFalse(plain.refresh.isEnabled);
        assertFalse(plain.hasFiller);
        assertEquals("", plain.fillerString);
        assertEquals(1000, plain.waitForReadyMsec);

        // refresh.interval is in seconds, so 30 gives intervalMillis 30000; the filler object is
        // kept as its JSON text, and an explicit 0 for waitForReadyMsec replaces the default.
        AdBannerConfig full = new AdBannerConfig(new JSONObject("{\"size\":{\"width\":300,\"height\":250},"
                + "\"template\":\"t\"," + NO_AD + ",\"refresh\":{\"interval\":30},\"filler\":{\"a\":1},\"waitForReadyMsec\":0}"));
        assertEquals(30000, full.refresh.intervalMillis);
        assertEquals("{\"a\":1}", full.fillerString);
        assertEquals(0, full.waitForReadyMsec);
        // An interval of 0 leaves refresh disabled.
        assertFalse(new AdBannerConfig(new JSONObject("{\"size\":{\"width\":320,\"height\":50},\"template\":\"t\","
                + NO_AD + ",\"refresh\":{\"interval\":0}}")).refresh.isEnabled);

        // A missing size, a missing template, a noAdUrl that is not a URL and a refresh object
        // without an interval each make the constructor throw JSONException; the config text is
        // the assertion message, so a failing case names itself.
        for (String broken : new String[] {"{\"template\":\"t\"," + NO_AD + "}",
                "{\"size\":{\"width\":320,\"height\":50}," + NO_AD + "}",
                "{\"size\":{\"width\":320,\"height\":50},\"template\":\"t\",\"noAdUrl\":\"not a url\"}",
                "{\"size\":{\"width\":320,\"height\":50},\"template\":\"t\"," + NO_AD + ",\"refresh\":{}}"}) {
            assertThrows(broken, JSONException.class, () -> new AdBannerConfig(new JSONObject(broken)));
        }
    }

    @Test
    public void fullscreenConfigsAndAdInfo_requireTheirFieldsAndDefaultTheRest() throws Exception {
        // Both fullscreen configs need template and noAdUrl; the banner's waitForReadyMsec
        // defaults to 1000 and the interstitial's displayRate to 1.0, while a given rate such as
        // 0.25 is kept unchanged.
        assertEquals(1000, new AdFullscreenBannerConfig(new JSONObject("{\"template\":\"t\"," + NO_AD + "}")).waitForReadyMsec);
        assertEquals(1.0, new AdFullscreenInterstitialConfig(new JSONObject("{\"template\":\"t\"," + NO_AD + "}")).displayRate, 0);
        assertEquals(0.25, new AdFullscreenInterstitialConfig(new JSONObject(
                "{\"template\":\"t\"," + NO_AD + ",\"displayRate\":0.25}")).displayRate, 0);
        assertThrows(JSONException.class, () -> new AdFullscreenBannerConfig(new JSONObject("{" + NO_AD + "}")));
        assertThrows(JSONException.class, () -> new AdFullscreenInterstitialConfig(new JSONObject("{\"template\":\"t\"}")));

        // AdInfo keeps ad.data as JSON text, isEmpty counts null as empty, and an ad without
        // impUrl is rejected with JSONException.
        AdInfo info = new AdInfo(new JSONObject("{\"ad\":{\"data\":{\"k\":\"v\"},\"impUrl\":\"https://sh.belvevo.net/ga/imp\"}}"));
        assertEquals("{\"k\":\"v\"}", info.ad.data);
        assertTrue(AdInfo.isEmpty(null));
        assertFalse(AdInfo.isEmpty(info));
        assertThrows(JSONException.class, () -> new AdInfo(new JSONObject("{\"ad\":{\"data\":\"d\"}}")));
    }
}
