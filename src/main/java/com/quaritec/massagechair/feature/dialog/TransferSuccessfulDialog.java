/*
 * Full-screen success dialog whose message is set on each show. Because the base makes it
 * non-cancelable, the OK view is the only way to close it.
 */
package com.quaritec.massagechair.feature.dialog;

import android.content.Context;
import android.view.WindowManager;
import android.widget.TextView;

import com.quaritec.massagechair.R;

public class TransferSuccessfulDialog extends BaseDialog {

    public TransferSuccessfulDialog(Context context) {
        super(context, R.layout.dialog_transfer_successful);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        findViewById(R.id.tv_transferring_successfully_ok_bt).setOnClickListener(v -> dismiss());
    }

    /**
     * Sets the text before showing, so a reused instance displays the new message.
     */
    public void show(String msg) {
        TextView textView = findViewById(R.id.tv_transferring_successfully_msg);
        textView.setText(msg);
        show();
    }
}
