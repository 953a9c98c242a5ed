/*
 * Subclass of BasePermissionFragment that the tests drive. Each override either returns a public
 * field the test sets before showing the page, or records a base-class callback into a public list
 * or counter the test reads afterwards. getLayoutConfig always returns the example layout, with
 * variable 1 set to a title string and variable 2 set to 42. layoutId, customView, backEnabled,
 * phoneStateNeeded and the page names switch to the other paths.
 */
package com.pridelor.libbase.example;

import android.view.MenuItem;
import android.view.View;

import com.pridelor.libbase.BasePermissionFragment;
import com.pridelor.libbase.LayoutConfig;
import com.pridelor.libbase.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The example's page: a data-binding layout with a toolbar menu and a status bar view, shown as a
 * dialog. It records what the base class calls back, and its switches pick the other layouts.
 */
public class ExampleFragment extends BasePermissionFragment {
    /**
     * Binding variable ids that the tests use to read values back from the binding.
     */
    public static final int VARIABLE_ID = 1;
    public static final int EXTRA_VARIABLE_ID = 2;

    /**
     * granted, handled and singleGranted collect the names passed to the three permission
     * callbacks, in the order received.
     */
    public final List<String> granted = new ArrayList<>();
    public final List<String> handled = new ArrayList<>();
    public final List<String> singleGranted = new ArrayList<>();
    public MenuItem selectedItem;
    public int initDataCalls;
    public int customViewCalls;
    /**
     * Stays 0 for the binding path; tests set a layout id here to take the plain layout path.
     */
    public int layoutId;
    public View customView;
    /**
     * True by default; false makes the test expect the back key to leave the dialog open.
     */
    public boolean backEnabled = true;
    public boolean phoneStateNeeded;
    /**
     * Empty by default; the tests expect empty names to be replaced by the class's simple name in
     * the page key.
     */
    public String pageName = "";
    public String pageSubName = "";

    @Override
    protected LayoutConfig getLayoutConfig() {
        LayoutConfig config = new LayoutConfig(R.layout.example_fragment, VARIABLE_ID, "Example page");
        config.getBindingParams().put(EXTRA_VARIABLE_ID, 42);
        return config;
    }

    @Override
    protected int getLayoutId() {
        return layoutId;
    }

    @Override
    protected View onCreateCustomView() {
        customViewCalls++;
        return customView;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.example_menu;
    }

    @Override
    protected void initData() {
        initDataCalls++;
    }

    @Override
    protected void initView(View view, android.os.Bundle savedInstanceState) {
        setTitle2("Example");
    }

    @Override
    protected void onMenuItemSelected(MenuItem item) {
        selectedItem = item;
    }

    @Override
    protected void onPermissionsGranted(String... permissions) {
        // super runs first, so the base class handles the grant before the names are recorded.
        super.onPermissionsGranted(permissions);
        granted.addAll(Arrays.asList(permissions));
    }

    @Override
    protected void onPermissionsHandled(String... permissions) {
        handled.addAll(Arrays.asList(permissions));
    }

    @Override
    public void onSinglePermissionGranted(String permission) {
        singleGranted.add(permission);
    }

    @Override
    public boolean isBackEnabled() {
        return backEnabled;
    }

    @Override
    protected boolean needsPhoneStatePermission() {
        return phoneStateNeeded;
    }

    @Override
    public String getPageName() {
        return pageName;
    }

    @Override
    public String getPageSubName() {
        return pageSubName;
    }
}
