package com.quaritec.massagechair.feature.dialog;

import android.content.Context;
import android.view.Gravity;

import com.quaritec.massagechair.R;

/**
 * Progress overlay shown while a request runs; it cannot be cancelled, so only its owner closes it
 * when the request ends.
 */
public class LoadingDialog extends BaseDialog {

    public LoadingDialog(Context context) {
        super(context, R.layout.dialog_loading);
        // Set on the window's attributes so the overlay sits centred instead of where the theme
        // would place it.
        getWindow().getAttributes().gravity = Gravity.CENTER;
    }
}
