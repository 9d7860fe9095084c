package net.belvevo.listener;

/**
 * Receives the events of an {@link net.belvevo.internal.fullscreen.AdFullscreenInterstitialView},
 * on the main thread.
 */
public abstract class AdFullscreenInterstitialListener {

    public abstract void onReceiveAd();

    public abstract void onLoadFailure(Exception e);

    public abstract void onShowAd();

    public abstract void onShowFailure(Exception e);

    /** show() drew a number above the display rate, so the ad is not shown this time. */
    public abstract void onCancelDisplayRate();

    public abstract void onTapAd();

    public abstract void onCloseAd();
}
