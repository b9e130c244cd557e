/*
 * Full-screen progress dialog shown while program files download. It has only an animated
 * indicator and no buttons, so its owner must dismiss it.
 */
package com.quaritec.massagechair.feature.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quaritec.massagechair.R;

public class DownloadWebToDeviceDialog extends BaseDialog {

    public DownloadWebToDeviceDialog(Context context) {
        super(context, R.layout.dialog_download_web_to_device);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Runs on every focus gain or loss and starts the frame animation. The background must be an
     * AnimationDrawable, or the cast throws ClassCastException.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        ImageView imageView = findViewById(R.id.udeluxe_massage_program_info_download_indicator);
        AnimationDrawable frameAnimation =
                (AnimationDrawable) imageView.getBackground();
        frameAnimation.start();
    }
}
