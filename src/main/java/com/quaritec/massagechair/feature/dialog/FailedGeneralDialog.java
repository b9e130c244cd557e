/*
 * Full-screen failure dialog with up to two message lines and an OK view that closes it. It uses
 * the BaseDialog style but not BaseDialog's bottom placement. Outside touches do not close it, but
 * back still cancels it.
 */
package com.quaritec.massagechair.feature.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quaritec.massagechair.R;

public class FailedGeneralDialog extends Dialog {


    public FailedGeneralDialog(Context context) {
        super(context, R.style.BaseDialog);
        setContentView(R.layout.dialog_failed_general);
        setCanceledOnTouchOutside(false);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The OK view only dismisses, so callers get no callback when the user acknowledges the
        // failure.
        findViewById(R.id.tv_login_unsuccessful_ok_bt).setOnClickListener(v -> dismiss());
    }

    /**
     * A null message hides its line; a later call with a message shows the line again.
     */
    public void show(String message1, String message2) {
        // The two lines are handled independently: show("Failed", null) shows only the first line.
        TextView tv = findViewById(R.id.tv_login_unsuccessful_msg_first);
        if(message1!=null) {
            tv.setText(message1);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }

        tv = findViewById(R.id.tv_login_unsuccessful_msg_second);
        if(message2!=null) {
            tv.setText(message2);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
        show();
    }
}
