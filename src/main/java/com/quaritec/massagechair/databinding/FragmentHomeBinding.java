/*
 * Gives one typed field, the text view tv_pair_with_massage_chair, found by id under the root when
 * the binding is built. The layout binds nothing, so the other overrides do nothing or return
 * false.
 */
package com.quaritec.massagechair.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

/** Binding for R.layout.fragment_home, as the data-binding compiler generates it (the layout binds no variables). */
public class FragmentHomeBinding extends ViewDataBinding {

    @NonNull
    public final TextView tvPairWithMassageChair;

    public FragmentHomeBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The lookup is done once, so holders of this binding read the field instead of searching
        // the tree again.
        this.tvPairWithMassageChair = root.findViewById(com.quaritec.massagechair.R.id.tv_pair_with_massage_chair);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        // Returns false for every id, so setting any variable through this binding changes
        // nothing.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
