package net.belvevo.nativead;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A native ad as the ad network sends it. A missing or malformed "impUrl" throws JSONException.
 */
public class NativeAd {

    public final URL impUrl;

    public NativeAd(JSONObject root) throws JSONException {
        try {
            impUrl = new URL(root.getString("impUrl"));
        } catch (MalformedURLException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
