/*
 * Dialog with a message and one action view whose text the caller sets. Tapping the action closes
 * the dialog, and outside touches are ignored.
 */
package com.quaritec.massagechair.feature.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.quaritec.massagechair.R;

public class GeneralDialog extends Dialog {


    public GeneralDialog(Context context) {
        super(context, R.style.BaseDialog);
        setContentView(R.layout.dialog_general);
        setCanceledOnTouchOutside(false);
        findViewById(R.id.action).setOnClickListener(v -> dismiss());
    }

    /**
     * Both texts are replaced on every call, so a reused instance shows the latest pair.
     */
    public void show(String message, String action) {
        TextView messageTv = findViewById(R.id.message);
        messageTv.setText(message);
        TextView actionTv = findViewById(R.id.action);
        actionTv.setText(action);
        show();
    }
}
