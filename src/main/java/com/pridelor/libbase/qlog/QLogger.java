package com.pridelor.libbase.qlog;

import android.util.Log;

/**
 * The library's logger, writing through android.util.Log.
 */
public final class QLogger {
    private QLogger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
