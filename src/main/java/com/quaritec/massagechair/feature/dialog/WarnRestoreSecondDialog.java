/*
 * Shows a full-screen warning dialog whose message is two string resources joined around the
 * caller's date-time text, with any links in it made clickable and colored white. The caller
 * attaches the OK button's action afterwards through setOkBtnOnClickListener.
 */
package com.quaritec.massagechair.feature.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.util.LinkifyCompat;

import com.quaritec.massagechair.R;

public class WarnRestoreSecondDialog extends BaseDialog {
    public WarnRestoreSecondDialog(Context context, String dateTime) {
        super(context, R.layout.dialog_warn_restore_second);
        // Stretches the dialog window to the full width and height of the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((TextView)findViewById(R.id.tv_restore_second_time_txt_msg)).setText(context.getString(R.string.restore_second_time_one) + "\n" + dateTime + " " + context.getString(R.string.restore_second_time_two));
        TextView txt = findViewById(R.id.tv_restore_second_time_txt_msg);
        // Linkify.ALL scans the message already set on the view for web, email and phone patterns
        // and turns each match into a clickable span, so it has to run after setText.
        LinkifyCompat.addLinks(txt, Linkify.ALL);
        txt.setLinkTextColor(Color.WHITE);
    }

    public void setOkBtnOnClickListener(View.OnClickListener listener) {
        findViewById(R.id.tv_restore_second_time_ok_bt).setOnClickListener(listener);
    }
}
