/*
 * Stand-in for the data-binding runtime (androidx.databinding), which is not served: a binding
 * holds the inflated layout, its lifecycle owner and the variables set on it. No binding
 * expressions are compiled, so the variables are read back with getVariable.
 */
package androidx.databinding;

import android.util.SparseArray;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

public class ViewDataBinding {
    private final View root;
    private final SparseArray<Object> variables = new SparseArray<>();
    private LifecycleOwner lifecycleOwner;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public boolean setVariable(int variableId, Object value) {
        variables.put(variableId, value);
        return true;
    }

    public Object getVariable(int variableId) {
        return variables.get(variableId);
    }
}
