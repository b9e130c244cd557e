/*
 * Full-screen progress dialog shown while a program is sent to the chair, with a frame animation
 * and a message set by the caller.
 */
package com.quaritec.massagechair.feature.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaritec.massagechair.R;

public class DownloadDeviceToChairDialog extends BaseDialog {


    public DownloadDeviceToChairDialog(Context context) {
        super(context, R.layout.dialog_download_device_to_chair);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Runs on every focus change and starts the frame animation once the window is showing. The
     * indicator's background must be an AnimationDrawable, or the cast throws.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        ImageView imageView = findViewById(R.id.udeluxe_massage_program_info_download_indicator);
        AnimationDrawable frameAnimation =
                (AnimationDrawable) imageView.getBackground();
        frameAnimation.start();
    }

    /**
     * Sets the text before showing, so the message is already in place when the window appears.
     */
    public void show(String msg) {
        TextView textView = findViewById(R.id.massage_program_info_download_notice_text);
        textView.setText(msg);
        show();
    }
}
