/*
 * Adapts AdApiClient to fullscreen banners. The config JSON is parsed into an
 * AdFullscreenBannerConfig, and AdApiClient's main-thread callbacks are passed on to the
 * OnFetchListener fixed at construction. A fetched config always yields an
 * AdFullscreenBannerResult: onSuccess receives it when the ad info parsed, and onSuccessNoAd
 * receives it, with null info and the caught exception, when it did not. When the config itself
 * cannot be had, only onFailure is called.
 */
package net.belvevo.internal.fullscreen;

import android.support.annotation.NonNull;

import java.net.URL;

import net.belvevo.internal.model.AdFullscreenBannerConfig;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.network.AdApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a fullscreen banner's config and ad info for {@link net.belvevo.view.AdFullscreenBanner}.
 */
public class AdFullscreenBannerClient extends AdApiClient<AdFullscreenBannerConfig> {

    private final OnFetchListener mListener;

    public AdFullscreenBannerClient(URL configUrl, URL infoUrl, OnFetchListener listener) {
        super(configUrl, infoUrl);
        mListener = listener;
    }

    @Override
    protected AdFullscreenBannerConfig parseConfig(JSONObject root) throws JSONException {
        return new AdFullscreenBannerConfig(root);
    }

    @Override
    protected void onFetched(AdFullscreenBannerConfig config, AdInfo info, Exception e) {
        AdFullscreenBannerResult result = new AdFullscreenBannerResult(config, info);
        if (e == null) {
            mListener.onSuccess(result);
        } else {
            // The result still carries the config, so the listener can act on it even without an
            // ad.
            mListener.onSuccessNoAd(result, e);
        }
    }

    @Override
    protected void onFailure(Exception e) {
        mListener.onFailure(e);
    }

    public static class AdFullscreenBannerResult extends AdApiClient.Result<AdFullscreenBannerConfig> {
        AdFullscreenBannerResult(AdFullscreenBannerConfig config, AdInfo info) {
            super(config, info);
        }
    }

    public interface OnFetchListener {
        void onSuccess(@NonNull AdFullscreenBannerResult result);

        void onSuccessNoAd(@NonNull AdFullscreenBannerResult result, @NonNull Exception e);

        void onFailure(@NonNull Exception e);
    }
}
