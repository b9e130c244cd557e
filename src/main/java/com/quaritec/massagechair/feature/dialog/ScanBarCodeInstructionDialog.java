/*
 * Full-screen barcode-scan instruction dialog. It can be cancelled by back or an outside touch,
 * and the caller's listener drives the next step.
 */
package com.quaritec.massagechair.feature.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.quaritec.massagechair.R;

public class ScanBarCodeInstructionDialog extends BaseDialog {

    public ScanBarCodeInstructionDialog(Context context) {
        super(context, R.layout.dialog_scan_bar_code_instruction);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Overrides the base's setCancelable(false), which runs first in the super constructor.
        setCancelable(true);
    }

    public void setNextBtnOnClickListener(View.OnClickListener listener) {
        findViewById(R.id.ll_iv_barcode_scan_next)
                .setOnClickListener(listener);
    }
}
