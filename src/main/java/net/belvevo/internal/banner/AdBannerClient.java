/*
 * Adapts AdApiClient to banners. parseConfig turns the config JSON into an AdBannerConfig, and the
 * two callbacks that AdApiClient runs on the main thread are forwarded to the OnFetchListener
 * given at construction. Once a config is fetched, an AdBannerResult is always built: onSuccess
 * gets it when ad info came, and onSuccessNoAd gets it with a null info when the info fetch
 * failed. A config failure reaches onFailure with no result at all.
 */
package net.belvevo.internal.banner;

import android.support.annotation.NonNull;

import java.net.URL;

import net.belvevo.internal.model.AdBannerConfig;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.network.AdApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a banner's config and ad info for {@link net.belvevo.view.AdBanner}.
 */
public class AdBannerClient extends AdApiClient<AdBannerConfig> {

    private final OnFetchListener mListener;

    public AdBannerClient(URL configUrl, URL infoUrl, OnFetchListener listener) {
        super(configUrl, infoUrl);
        mListener = listener;
    }

    @Override
    protected AdBannerConfig parseConfig(JSONObject root) throws JSONException {
        return new AdBannerConfig(root);
    }

    @Override
    protected void onFetched(AdBannerConfig config, AdInfo info, Exception e) {
        AdBannerResult result = new AdBannerResult(config, info);
        if (e == null) {
            mListener.onSuccess(result);
        } else {
            // Here e is the info fetch error exactly as AdApiClient caught it, for example
            // HttpStatusException with code 204.
            mListener.onSuccessNoAd(result, e);
        }
    }

    @Override
    protected void onFailure(Exception e) {
        mListener.onFailure(e);
    }

    public static class AdBannerResult extends AdApiClient.Result<AdBannerConfig> {
        AdBannerResult(AdBannerConfig config, AdInfo info) {
            super(config, info);
        }
    }

    public interface OnFetchListener {
        void onSuccess(@NonNull AdBannerResult result);

        void onSuccessNoAd(@NonNull AdBannerResult result, @NonNull Exception e);

        void onFailure(@NonNull Exception e);
    }
}
