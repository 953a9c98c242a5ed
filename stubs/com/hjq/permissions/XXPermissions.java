/*
 * Stand-in for XXPermissions (com.hjq.permissions), the permission library, which is not served.
 * It has only the members that BasePermissionFragment calls and does their work over Android's
 * own permission calls: the request goes through the activity's ActivityResultRegistry.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.hjq.permissions.permission.base.IPermission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class XXPermissions {
    /** Names asked at least once, so that a denial can be told apart from never asked. */
    private static final Set<String> REQUESTED = new HashSet<>();
    private static int requestCount;
    private final Context context;
    private List<IPermission> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permissions(List<IPermission> permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request(OnPermissionCallback callback) {
        if (isGrantedPermissions(context, permissions)) {
            callback.onResult(new ArrayList<>(permissions), new ArrayList<>());
            return;
        }
        String[] names = new String[permissions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = permissions.get(i).getPermissionName();
            REQUESTED.add(names[i]);
        }
        List<IPermission> requested = new ArrayList<>(permissions);
        ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = ((ComponentActivity) context).getActivityResultRegistry().register(
                "XXPermissions#" + requestCount++, new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    launcher[0].unregister();
                    List<IPermission> granted = new ArrayList<>();
                    List<IPermission> denied = new ArrayList<>();
                    for (IPermission permission : requested) {
                        if (isGranted(context, permission)) {
                            granted.add(permission);
                        } else {
                            denied.add(permission);
                        }
                    }
                    callback.onResult(granted, denied);
                });
        launcher[0].launch(names);
    }

    public static boolean isGrantedPermissions(Context context, List<IPermission> permissions) {
        for (IPermission permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when a permission of the list was asked before, is still denied, and the system no
     * longer offers a rationale, so the prompt will not show again.
     */
    public static boolean isDoNotAskAgainPermissions(Activity activity, List<IPermission> permissions) {
        for (IPermission permission : permissions) {
            String name = permission.getPermissionName();
            if (REQUESTED.contains(name) && !isGranted(activity, permission)
                    && !activity.shouldShowRequestPermissionRationale(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens this app's settings page, where the user can grant the permissions by hand.
     */
    public static void startPermissionActivity(Activity activity, List<IPermission> permissions) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    private static boolean isGranted(Context context, IPermission permission) {
        return ContextCompat.checkSelfPermission(context, permission.getPermissionName())
                == PackageManager.PERMISSION_GRANTED;
    }
}
