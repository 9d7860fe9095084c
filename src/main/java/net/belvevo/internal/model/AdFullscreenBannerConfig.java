/*
 * Reads a fullscreen banner configuration from JSON. "template" and "noAdUrl" are required, a
 * malformed URL is rethrown as JSONException, and waitForReadyMsec defaults to 1000 when absent.
 */
package net.belvevo.internal.model;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AdFullscreenBannerConfig {

    public final String template;
    public final URL noAdUrl;
    public final int waitForReadyMsec;

    public AdFullscreenBannerConfig(JSONObject root) throws JSONException {
        template = root.getString("template");
        try {
            noAdUrl = new URL(root.getString("noAdUrl"));
        } catch(MalformedURLException e) {
            // URLが正しくない
            throw new JSONException(e.getMessage());
        }
        waitForReadyMsec = root.optInt("waitForReadyMsec", 1000);
    }
}
