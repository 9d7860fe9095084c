/*
 * Adapts AdApiClient to interstitials. The config JSON becomes an AdFullscreenInterstitialConfig,
 * and each main-thread callback from AdApiClient is forwarded to the OnFetchListener given at
 * construction. With a config in hand, an AdFullscreenInterstitialResult is always built; it goes
 * to onSuccess when ad info arrived, and to onFailureNoAd, together with the exception and a null
 * info, when it did not. A config that cannot be fetched or parsed ends in onFailure.
 */
package net.belvevo.internal.fullscreen;

import android.support.annotation.NonNull;

import java.net.URL;

import net.belvevo.internal.model.AdFullscreenInterstitialConfig;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.network.AdApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches an interstitial's config and ad info for {@link AdFullscreenInterstitialView}.
 */
public class AdFullscreenInterstitialClient extends AdApiClient<AdFullscreenInterstitialConfig> {

    private final OnFetchListener mListener;

    public AdFullscreenInterstitialClient(URL configUrl, URL infoUrl, OnFetchListener listener) {
        super(configUrl, infoUrl);
        mListener = listener;
    }

    @Override
    protected AdFullscreenInterstitialConfig parseConfig(JSONObject root) throws JSONException {
        return new AdFullscreenInterstitialConfig(root);
    }

    @Override
    protected void onFetched(AdFullscreenInterstitialConfig config, AdInfo info, Exception e) {
        AdFullscreenInterstitialResult result = new AdFullscreenInterstitialResult(config, info);
        if (e == null) {
            mListener.onSuccess(result);
        } else {
            // Unlike the two banner clients, the no-ad case here is named as a failure, though it
            // still carries the config.
            mListener.onFailureNoAd(result, e);
        }
    }

    @Override
    protected void onFailure(Exception e) {
        mListener.onFailure(e);
    }

    public static class AdFullscreenInterstitialResult extends AdApiClient.Result<AdFullscreenInterstitialConfig> {
        AdFullscreenInterstitialResult(AdFullscreenInterstitialConfig config, AdInfo info) {
            super(config, info);
        }
    }

    public interface OnFetchListener {
        void onSuccess(@NonNull AdFullscreenInterstitialResult result);

        void onFailureNoAd(@NonNull AdFullscreenInterstitialResult result, @NonNull Exception e);

        void onFailure(@NonNull Exception e);
    }
}
