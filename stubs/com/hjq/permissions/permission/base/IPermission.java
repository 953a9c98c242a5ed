/*
 * Stand-in for the permission type of XXPermissions (com.hjq.permissions), which is not served:
 * one Android permission name.
 */
package com.hjq.permissions.permission.base;

public interface IPermission {
    String getPermissionName();
}
