package net.belvevo.listener;

import net.belvevo.view.AdBanner;

/**
 * Receives the events of an {@link AdBanner}, on the main thread.
 */
public abstract class AdBannerListener {

    public abstract void onReceiveAd(AdBanner banner);

    public abstract void onTapAd(AdBanner banner);

    public abstract void onFailure(AdBanner banner, Exception e);

    /** The user came back to the app after tapping the ad. */
    public abstract void onBackApplication(AdBanner banner);
}
