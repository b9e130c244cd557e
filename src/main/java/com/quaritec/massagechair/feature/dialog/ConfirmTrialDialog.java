/*
 * Full-screen confirmation for a trial program. The cancel view only closes the dialog, and the
 * confirm view does nothing until a caller supplies a listener.
 */
package com.quaritec.massagechair.feature.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.quaritec.massagechair.R;

public class ConfirmTrialDialog extends BaseDialog {

    public ConfirmTrialDialog(Context context) {
        super(context, R.layout.dialog_confirm_trial);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        findViewById(R.id.tv_cancel_trial_prog).setOnClickListener(v -> dismiss());
    }

    /**
     * Replaces any earlier listener. It does not dismiss the dialog, so the listener must call
     * dismiss itself.
     */
    public void setOkBtnOnClickListener(View.OnClickListener listener) {
        findViewById(R.id.tv_confirm_trial_prog).setOnClickListener(listener);
    }
}
