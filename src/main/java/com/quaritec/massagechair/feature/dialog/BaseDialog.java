/*
 * Base for the app's bottom-anchored dialogs. It applies the BaseDialog style and blocks cancel by
 * back press or outside touch. It places the window at the bottom with a 10% vertical margin and a
 * light 0.2 dim behind it.
 */
package com.quaritec.massagechair.feature.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;

import com.quaritec.massagechair.R;

public class BaseDialog extends Dialog {

    public BaseDialog(Context context, @LayoutRes int layout) {
        super(context, R.style.BaseDialog);
        setContentView(layout);
        setCancelable(false);
        getWindow().getAttributes().gravity = Gravity.BOTTOM;
        getWindow().getAttributes().verticalMargin = 0.1F;
        // setAttributes pushes the edited gravity, margin and dim values to the window.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.2F;
        getWindow().setAttributes(params);
    }
}
