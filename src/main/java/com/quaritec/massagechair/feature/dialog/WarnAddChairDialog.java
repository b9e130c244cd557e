/*
 * Full-screen warning shown before a chair is added. Cancel closes it; agree does nothing until
 * setAgreeBtnOnClickListener supplies a handler.
 */
package com.quaritec.massagechair.feature.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.quaritec.massagechair.R;

public class WarnAddChairDialog extends BaseDialog {

    public WarnAddChairDialog(Context context) {
        super(context, R.layout.dialog_warn_add_chair);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        findViewById(R.id.tv_barcode_transfer_warning_cancel).setOnClickListener(v -> dismiss());
    }

    /**
     * Replaces any earlier agree listener. The listener does not close the dialog unless it
     * dismisses it itself.
     */
    public void setAgreeBtnOnClickListener(View.OnClickListener listener) {
        findViewById(R.id.tv_barcode_transfer_warning_agree).setOnClickListener(listener);
    }
}
