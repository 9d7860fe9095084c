package net.belvevo.internal.model;

/**
 * Google's advertising ID and the user's limit-ad-tracking choice. The empty one has a null ID,
 * which the URL builders leave out.
 */
public class AdvertisingId {

    private final String mAdvertisingId;
    private final boolean mLimitAdTrackingEnabled;

    public AdvertisingId(String advertisingId, boolean limitAdTrackingEnabled) {
        mAdvertisingId = advertisingId;
        mLimitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public static AdvertisingId getEmpty() {
        return new AdvertisingId(null, false);
    }

    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    public boolean isLimitAdTrackingEnabled() {
        return mLimitAdTrackingEnabled;
    }
}
