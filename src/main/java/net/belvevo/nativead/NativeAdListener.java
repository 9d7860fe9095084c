package net.belvevo.nativead;

/**
 * Receives the result of {@link NativeAdClient#load()}, on the main thread.
 */
public interface NativeAdListener {

    void onLoadAd(NativeAd ad);

    /** The ad network has no ad for the frame (HTTP 204). */
    void onNotExistAd();

    void onFailure(Exception e);
}
