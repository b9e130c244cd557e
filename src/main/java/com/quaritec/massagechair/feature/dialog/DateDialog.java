/*
 * Plain dialog with the default theme showing the date layout; its cancel view closes it.
 */
package com.quaritec.massagechair.feature.dialog;

import android.app.Dialog;
import android.content.Context;

import com.quaritec.massagechair.R;

public class DateDialog extends Dialog {

    public DateDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_date);
        findViewById(R.id.cancel).setOnClickListener(v -> dismiss());
    }

}
