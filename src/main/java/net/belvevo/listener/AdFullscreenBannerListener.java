package net.belvevo.listener;

import android.support.annotation.NonNull;

import net.belvevo.view.AdFullscreenBanner;

/**
 * Receives the events of an {@link AdFullscreenBanner}, on the main thread.
 */
public abstract class AdFullscreenBannerListener {

    public abstract void onReceiveAd(@NonNull AdFullscreenBanner banner);

    public abstract void onTapAd(@NonNull AdFullscreenBanner banner);

    public abstract void onFailure(@NonNull AdFullscreenBanner banner, @NonNull Exception exception);
}
