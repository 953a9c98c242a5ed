package com.pridelor.libbase.utils;

import android.content.Context;

import com.pridelor.libbase.qlog.QLogger;

import java.util.Arrays;

/**
 * Sees every result of the permission prompt before the fragment handles it. The fragment shows
 * the denial toasts itself, so this only records the result.
 */
public final class PermissionToastUtils {
    private static final String TAG = "PermissionToastUtils";

    private PermissionToastUtils() {
    }

    public static void handleResult(String[] permissions, boolean allGranted, Context context) {
        QLogger.debug(TAG, Arrays.toString(permissions) + (allGranted ? " granted" : " denied"));
    }
}
