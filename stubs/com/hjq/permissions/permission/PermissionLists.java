/*
 * Stand-in for the permission list of XXPermissions (com.hjq.permissions), which is not served.
 * Its members keep the short names that BasePermissionFragment calls; each gives one of the
 * media-read permissions that apps targeting SDK 33 or above ask for instead of storage.
 */
package com.hjq.permissions.permission;

import android.Manifest;

import com.hjq.permissions.permission.base.IPermission;

public final class PermissionLists {
    private PermissionLists() {
    }

    public static IPermission s() {
        return () -> Manifest.permission.READ_MEDIA_IMAGES;
    }

    public static IPermission F() {
        return () -> Manifest.permission.READ_MEDIA_VIDEO;
    }
}
