/*
 * Walks once through the main path and prints each step. It shows the example page as a dialog,
 * asks for camera, answers as the system would, shows and hides the loading dialog, then dismisses
 * the page. The final assertion checks that CAMERA reached onPermissionsGranted.
 */
package com.pridelor.libbase.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import com.pridelor.libbase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The short example: run it with `mvn -q test -Dtest=ExampleRun`; it prints each step. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {
    @Test
    public void run() {
        ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);
        ExampleFragment fragment = new ExampleFragment();
        fragment.showDialog(activity.getSupportFragmentManager());
        // Idling runs the fragment transaction, so the view and its toolbar exist before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = fragment.getView().findViewById(R.id.toolbar);
        System.out.println("1. shown as a dialog: " + fragment.getDialog().isShowing()
                + ", toolbar title '" + toolbar.getTitle() + "', menu items " + toolbar.getMenu().size());

        fragment.requestCameraPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("2. camera asked: " + String.join(", ", request.requestedPermissions));
        // The grant goes into the shadow application before the result is delivered, so the
        // fragment's own permission check agrees with the result array.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        System.out.println("3. user allowed it, onPermissionsGranted got " + fragment.granted);

        fragment.showLoading();
        System.out.println("4. loading dialog shown");
        fragment.hideLoading();
        fragment.dismiss();
        // Dismissal is committed through the main looper, so it is idled before isAdded is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("5. loading hidden and page dismissed: " + !fragment.isAdded());
        assertEquals(Manifest.permission.CAMERA, fragment.granted.get(0));
    }
}
