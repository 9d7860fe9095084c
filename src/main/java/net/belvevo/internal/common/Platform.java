package net.belvevo.internal.common;

/**
 * The framework that places the ad, sent as the pt parameter.
 */
public enum Platform {
    OTHER("other"),
    ADMOB("admob"),
    MOPUB("mopub");

    private final String mName;

    Platform(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
