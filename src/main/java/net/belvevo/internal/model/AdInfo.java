package net.belvevo.internal.model;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed from the ad info JSON: {"ad": {"data": ..., "impUrl": "..."}}. The data, an object or a
 * string, is kept as its text for %%adData%%. A missing field or a bad URL throws JSONException.
 */
public class AdInfo {

    public final Ad ad;

    public AdInfo(JSONObject root) throws JSONException {
        ad = new Ad(root.getJSONObject("ad"));
    }

    /**
     * A result without ad info carries null.
     */
    public static boolean isEmpty(AdInfo adInfo) {
        return adInfo == null;
    }

    public static class Ad {
        public final String data;
        public final URL impUrl;

        private Ad(JSONObject ad) throws JSONException {
            data = ad.get("data").toString();
            try {
                impUrl = new URL(ad.getString("impUrl"));
            } catch (MalformedURLException e) {
                throw new JSONException(e.getMessage());
            }
        }
    }
}
