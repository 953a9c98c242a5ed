package com.pridelor.libbase.qlog.crashreport;

import android.util.Log;

/**
 * The library's crash report for exceptions that were caught: it records them in the log, where no
 * crash service collects them.
 */
public final class CrashReport {
    private static final String TAG = "CrashReport";

    private CrashReport() {
    }

    public static void postCatchedException(Throwable throwable) {
        Log.e(TAG, "Caught exception", throwable);
    }
}
