package com.pridelor.libbase;

import androidx.lifecycle.ViewModel;

/**
 * Application-scoped ViewModel that BasePermissionFragment takes in onCreate, shared by every
 * fragment of the app.
 */
public class BaseViewModel extends ViewModel {
}
