/*
 * Stand-in for the data-binding runtime (androidx.databinding), which is not served: inflates the
 * layout and wraps it in a ViewDataBinding.
 */
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

public final class DataBindingUtil {
    private DataBindingUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
                                                       ViewGroup parent, boolean attachToParent) {
        return (T) new ViewDataBinding(inflater.inflate(layoutId, parent, attachToParent));
    }
}
