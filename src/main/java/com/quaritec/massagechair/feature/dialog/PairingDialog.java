/*
 * Full-screen, non-cancelable dialog showing the pairing layout, with no handlers of its own; its
 * owner decides when to dismiss it.
 */
package com.quaritec.massagechair.feature.dialog;

import android.content.Context;
import android.view.WindowManager;

import com.quaritec.massagechair.R;

public class PairingDialog extends BaseDialog {

    public PairingDialog(Context context) {
        super(context, R.layout.dialog_pairing);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }
}
