package com.pridelor.libbase.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridelor.libbase.R;

/**
 * Shows, on top of the activity's content, why each permission is asked while its prompt is up.
 * All hints of one helper sit in one panel, which dismiss removes.
 */
public class PermissionHintHelper {
    private LinearLayout panel;

    public void showStorageHint(Activity activity) {
        showHint(activity, R.string.text_permission_storage_use, R.string.text_permission_storage_desc);
    }

    public void showPhoneStateHint(Activity activity) {
        showHint(activity, R.string.text_permission_phone_state, R.string.text_permission_phone_state_desc);
    }

    public void showAudioHint(Activity activity) {
        showHint(activity, R.string.text_permission_record_audio, R.string.text_permission_record_audio_desc);
    }

    public void showCameraHint(Activity activity) {
        showHint(activity, R.string.text_permission_camera, R.string.text_permission_camera_desc);
    }

    private void showHint(Activity activity, int titleRes, int descRes) {
        if (panel == null) {
            panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        TextView hint = new TextView(activity);
        hint.setText(activity.getString(titleRes) + "\n" + activity.getString(descRes));
        hint.setTextColor(Color.WHITE);
        hint.setBackgroundColor(0xE0303F9F);
        hint.setPadding(32, 24, 32, 24);
        panel.addView(hint);
    }

    /**
     * Removes the panel through its parent, so it also works when the activity is already gone.
     */
    public void dismiss(Activity activity) {
        if (panel != null && panel.getParent() != null) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
        panel = null;
    }
}
