package com.pridelor.libbase.data;

import androidx.fragment.app.FragmentActivity;

import com.pridelor.libbase.qlog.QLogger;

/**
 * Records which page of an activity comes to the front and which one leaves it.
 */
public final class PageStateStore {
    private static final String TAG = "PageStateStore";

    private PageStateStore() {
    }

    public static void onPageResume(FragmentActivity activity, String pageKey) {
        QLogger.debug(TAG, activity.getClass().getSimpleName() + " resumed page " + pageKey);
    }

    public static void onPagePause(FragmentActivity activity, String pageKey) {
        QLogger.debug(TAG, activity.getClass().getSimpleName() + " paused page " + pageKey);
    }
}
