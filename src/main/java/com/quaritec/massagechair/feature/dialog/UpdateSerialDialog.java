/*
 * GeneralDialog that also blocks back-press cancel, colours its action text blue and lets the
 * caller replace the action's click handler.
 */
package com.quaritec.massagechair.feature.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quaritec.massagechair.R;

public class UpdateSerialDialog extends GeneralDialog {


    TextView actionTv;

    public UpdateSerialDialog(Context context) {
        super(context);
        setCancelable(false);
        actionTv = findViewById(R.id.action);
        actionTv.setTextColor(context.getResources().getColor(R.color.blue));
    }

    /**
     * Replaces the inherited dismiss handler, so the dialog stays open unless the listener
     * dismisses it.
     */
    public void setActionOnClickListener(View.OnClickListener listener) {
        actionTv.setOnClickListener(listener);
    }
}
