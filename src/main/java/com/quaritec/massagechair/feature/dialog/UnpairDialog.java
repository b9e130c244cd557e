/*
 * Full-screen, non-cancelable dialog showing the unpair layout. No listeners are attached here, so
 * the caller must wire and close it.
 */
package com.quaritec.massagechair.feature.dialog;

import android.content.Context;
import android.view.WindowManager;

import com.quaritec.massagechair.R;

public class UnpairDialog  extends BaseDialog {

    public UnpairDialog(Context context) {
        super(context, R.layout.dialog_unpair);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }
}
