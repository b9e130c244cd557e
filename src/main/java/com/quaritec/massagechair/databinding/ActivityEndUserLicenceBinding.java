/*
 * Gives typed fields for the licence screen's six views, one web view and five text views. Each is
 * found once by id under the root when the binding is built. The layout binds no variables, so
 * every update method does nothing and no work is ever reported as pending.
 */
package com.quaritec.massagechair.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

/** Binding for R.layout.activity_end_user_licence, as the data-binding compiler generates it (the layout binds no variables). */
public class ActivityEndUserLicenceBinding extends ViewDataBinding {

    @NonNull
    public final WebView wvEndUserLic;
    @NonNull
    public final TextView tvEndUserPrivacy;
    @NonNull
    public final TextView tvEndUserTerms;
    @NonNull
    public final TextView tvEndUserMobileTerms;
    @NonNull
    public final TextView tvEndUserLicenceDecline;
    @NonNull
    public final TextView tvEndUserLicenceAccept;

    public ActivityEndUserLicenceBinding(@Nullable Object bindingComponent, @NonNull View root) {
        // The final argument, 0, is the number of observable fields this binding tracks, which
        // fits onFieldChange always answering false.
        super(bindingComponent, root, 0);
        // findViewById searches the whole tree under root, so each view may sit at any depth in
        // the layout. The lookup happens only here, so views swapped in later are not seen.
        this.wvEndUserLic = root.findViewById(com.quaritec.massagechair.R.id.wv_end_user_lic);
        this.tvEndUserPrivacy = root.findViewById(com.quaritec.massagechair.R.id.tv_end_user_privacy);
        this.tvEndUserTerms = root.findViewById(com.quaritec.massagechair.R.id.tv_end_user_terms);
        this.tvEndUserMobileTerms = root.findViewById(com.quaritec.massagechair.R.id.tv_end_user_mobile_terms);
        this.tvEndUserLicenceDecline = root.findViewById(com.quaritec.massagechair.R.id.tv_end_user_licence_decline);
        this.tvEndUserLicenceAccept = root.findViewById(com.quaritec.massagechair.R.id.tv_end_user_licence_accept);
    }

    /**
     * There is nothing to write into the views, because no variables exist.
     */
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
        // False tells the caller that no variable with that id was taken.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
