/*
 * Full-screen, non-cancelable prompt to send a program that was not sent. The caller supplies the
 * message and the back and send-now actions. Neither action closes the dialog unless its listener
 * does.
 */
package com.quaritec.massagechair.feature.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quaritec.massagechair.R;

public class ResendProgramDialog extends BaseDialog {
    public ResendProgramDialog(Context context) {
        super(context, R.layout.dialog_resend_program);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    public void setBackBtnOnClickListener(View.OnClickListener listener) {
        findViewById(R.id.back_btn).setOnClickListener(listener);
    }

    public void setSendBtnOnClickListener(View.OnClickListener listener) {
        findViewById(R.id.tv_pg_not_sent_send_now_bt).setOnClickListener(listener);
    }

    /**
     * Sets the message before showing, so the dialog appears with it already in place.
     */
    public void show(String msg) {
        TextView tv = findViewById(R.id.tv_pg_not_sent_send_now_msg);
        tv.setText(msg);
        show();
    }
}
