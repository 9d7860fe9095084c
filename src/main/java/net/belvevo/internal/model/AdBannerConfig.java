/*
 * Parses a banner ad configuration from a JSON object into immutable public fields. It throws
 * JSONException when "size", "template" or "noAdUrl" is missing, or when the URL is malformed.
 * Optional parts fall back to defaults: no filler gives an empty filler string, no refresh
 * disables refresh, and waitForReadyMsec defaults to 1000.
 */
package net.belvevo.internal.model;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AdBannerConfig {

    public final Size size;
    public final Refresh refresh;
    public final String template;
    public final String fillerString;
    public final boolean hasFiller;
    public final URL noAdUrl;
    public final int waitForReadyMsec;

    public AdBannerConfig(JSONObject root) throws JSONException {
        size = new Size(root.getJSONObject("size"));
        refresh = new Refresh(root.optJSONObject("refresh"));
        template = root.getString("template");
        JSONObject filler = root.optJSONObject("filler");
        if (filler == null) {
            hasFiller = false;
            fillerString = "";
        } else {
            hasFiller = true;
            // The filler is kept as its serialized JSON text, not as an object.
            fillerString = filler.toString();
        }
        try {
            noAdUrl = new URL(root.getString("noAdUrl"));
        } catch(MalformedURLException e) {
            // URLが正しくない
            throw new JSONException(e.getMessage());
        }
        waitForReadyMsec = root.optInt("waitForReadyMsec", 1000);
    }

    public static class Refresh {
        public final boolean isEnabled;
        public final long intervalMillis;

        private Refresh(JSONObject refresh) throws JSONException {
            // When "refresh" is present, "interval" is required and getLong throws if it is
            // absent. Zero or a negative value turns refresh off. The interval is in seconds, so
            // 30 becomes 30000 ms.
            if (refresh == null || refresh.getLong("interval") <= 0) {
                isEnabled = false;
                intervalMillis = 0;
            } else {
                isEnabled = true;
                intervalMillis = refresh.getLong("interval") * 1000;
            }
        }
    }
}
