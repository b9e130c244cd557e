/*
 * Gives typed fields for the welcome screen's FrameLayout container and four text views. Each is
 * found once by id under the root when the binding is built. With nothing bound, every update
 * override is a no-op or returns false.
 */
package com.quaritec.massagechair.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

/** Binding for R.layout.activity_welcome, as the data-binding compiler generates it (the layout binds no variables). */
public class ActivityWelcomeBinding extends ViewDataBinding {

    @NonNull
    public final FrameLayout container;
    @NonNull
    public final TextView homeNav;
    @NonNull
    public final TextView osimshopNav;
    @NonNull
    public final TextView aboutappNav;
    @NonNull
    public final TextView termofuseNav;

    public ActivityWelcomeBinding(@Nullable Object bindingComponent, @NonNull View root) {
        // The last argument, 0, is the count of observable fields this binding watches.
        super(bindingComponent, root, 0);
        // Lookups run only in the constructor, so a view replaced later under root is not picked
        // up by these fields.
        this.container = root.findViewById(com.quaritec.massagechair.R.id.container);
        this.homeNav = root.findViewById(com.quaritec.massagechair.R.id.home_nav);
        this.osimshopNav = root.findViewById(com.quaritec.massagechair.R.id.osimshop_nav);
        this.aboutappNav = root.findViewById(com.quaritec.massagechair.R.id.aboutapp_nav);
        this.termofuseNav = root.findViewById(com.quaritec.massagechair.R.id.termofuse_nav);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Always false: with nothing bound, no work ever waits for executePendingBindings.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
