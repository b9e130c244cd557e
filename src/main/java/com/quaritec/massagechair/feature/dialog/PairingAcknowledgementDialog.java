/*
 * Full-screen, non-cancelable dialog showing the pairing acknowledgement layout. No buttons are
 * wired here, so whoever shows it must dismiss it.
 */
package com.quaritec.massagechair.feature.dialog;

import android.content.Context;
import android.view.WindowManager;

import com.quaritec.massagechair.R;

public class PairingAcknowledgementDialog extends BaseDialog {

    public PairingAcknowledgementDialog(Context context) {
        super(context, R.layout.dialog_pairing_acknowledgement);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }
}
