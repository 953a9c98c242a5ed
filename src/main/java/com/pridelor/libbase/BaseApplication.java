package com.pridelor.libbase;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

/**
 * The application class that hosts of BasePermissionFragment extend. Its ViewModelStore holds the
 * app-scoped ViewModels, such as the BaseViewModel that every fragment shares.
 */
public class BaseApplication extends Application implements ViewModelStoreOwner {
    private final ViewModelStore viewModelStore = new ViewModelStore();

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }
}
