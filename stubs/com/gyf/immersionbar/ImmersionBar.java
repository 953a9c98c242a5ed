/*
 * Stand-in for ImmersionBar (com.gyf.immersionbar), the status-bar library, which is not served in
 * the form that BasePermissionFragment calls. It has only the members the fragment calls, under
 * the short names given there, and does their work on the fragment's activity window: c makes
 * status-bar views as tall as the status bar, a pads views below it, and with(...).e(light).a()
 * turns light status-bar icons on or off.
 */
package com.gyf.immersionbar;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;

public final class ImmersionBar {
    private final Fragment fragment;
    private boolean lightStatusBar;

    private ImmersionBar(Fragment fragment) {
        this.fragment = fragment;
    }

    public static ImmersionBar with(Fragment fragment) {
        return new ImmersionBar(fragment);
    }

    public ImmersionBar e(boolean lightStatusBar) {
        this.lightStatusBar = lightStatusBar;
        return this;
    }

    public void a() {
        View decor = fragment.requireActivity().getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (lightStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public static void c(Fragment fragment, View... views) {
        int height = drawBehindStatusBar(fragment.requireActivity());
        for (View view : views) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            }
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    public static void a(Fragment fragment, View... views) {
        int height = drawBehindStatusBar(fragment.requireActivity());
        for (View view : views) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height,
                    view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /**
     * Lets the content draw under a transparent status bar and returns the status bar's height.
     */
    private static int drawBehindStatusBar(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        Resources resources = activity.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
