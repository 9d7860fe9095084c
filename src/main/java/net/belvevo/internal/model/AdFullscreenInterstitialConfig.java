package net.belvevo.internal.model;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AdFullscreenInterstitialConfig {

    public final String template;
    public final URL noAdUrl;
    public final double displayRate;

    /**
     * "template" and a well-formed "noAdUrl" are required, and a bad URL surfaces as
     * JSONException. displayRate, the share of show() calls that show the ad, defaults to 1.0.
     */
    public AdFullscreenInterstitialConfig(JSONObject root) throws JSONException {
        template = root.getString("template");
        try {
            noAdUrl = new URL(root.getString("noAdUrl"));
        } catch(MalformedURLException e) {
            throw new JSONException(e.getMessage());
        }
        displayRate = root.optDouble("displayRate", 1.0);
    }
}
