package com.pridelor.libbase.callback;

/**
 * Replaces the default button actions of the permission dialog.
 */
public interface PermissionDialogCallback {
    void onCancel();

    void onConfirm();
}
