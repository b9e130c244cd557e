/*
 * Full-screen, non-cancelable dialog whose title and status text are set on each call. It has no
 * dismiss handler of its own.
 */
package com.quaritec.massagechair.feature.dialog;

import android.content.Context;
import android.view.WindowManager;
import android.widget.TextView;

import com.quaritec.massagechair.R;

public class PasswordChangedDialog extends BaseDialog {


    public PasswordChangedDialog(Context context) {
        super(context, R.layout.dialog_password_changed);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Writes both texts before showing, so one instance can be reused with new text.
     */
    public void show(String title, String status) {
        TextView tvTitle = findViewById(R.id.txtTitle);
        tvTitle.setText(title);
        TextView tvStatus = findViewById(R.id.txtstatus);
        tvStatus.setText(status);
        show();
    }
}
