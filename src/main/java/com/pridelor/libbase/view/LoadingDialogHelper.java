package com.pridelor.libbase.view;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * A loading dialog with a spinning progress bar, created once per helper and shown again on
 * later calls.
 */
public class LoadingDialogHelper {
    private final Dialog dialog;

    public LoadingDialogHelper(Activity activity) {
        dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
    }

    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
