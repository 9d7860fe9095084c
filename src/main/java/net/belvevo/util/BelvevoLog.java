package net.belvevo.util;

import android.util.Log;

/**
 * The SDK's logger. Each class logs under its own simple name as the tag.
 */
public class BelvevoLog {

    private final String mTag;

    public BelvevoLog(Class<?> clazz) {
        mTag = clazz.getSimpleName();
    }

    public void d(String message) {
        Log.d(mTag, message);
    }

    public void d(String message, Throwable throwable) {
        Log.d(mTag, message, throwable);
    }

    public void e(String message, Throwable throwable) {
        Log.e(mTag, message, throwable);
    }
}
