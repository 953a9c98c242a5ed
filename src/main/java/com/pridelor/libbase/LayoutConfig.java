package com.pridelor.libbase;

import android.util.SparseArray;

/**
 * Describes a data-binding layout for BasePermissionFragment: the layout, its main variable and
 * any extra variables put into getBindingParams, keyed by binding variable id.
 */
public class LayoutConfig {
    private final int layoutId;
    private final int variableId;
    private final Object variable;
    private final SparseArray<Object> bindingParams = new SparseArray<>();

    public LayoutConfig(int layoutId, int variableId, Object variable) {
        this.layoutId = layoutId;
        this.variableId = variableId;
        this.variable = variable;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getVariableId() {
        return variableId;
    }

    public Object getVariable() {
        return variable;
    }

    public SparseArray<Object> getBindingParams() {
        return bindingParams;
    }
}
