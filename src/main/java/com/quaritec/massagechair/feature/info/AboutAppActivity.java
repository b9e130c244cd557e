/*
 * Opens a screen that hosts the about-app fragment in the shared info layout and closes itself
 * when the back button is tapped.
 */
package com.quaritec.massagechair.feature.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.common.CommonActivity;
import com.quaritec.massagechair.frontend.home.AboutAppFragment;

public class AboutAppActivity extends CommonActivity {

    /**
     * Explicit intent with no extras; callers start this screen with it.
     */
    public static Intent newIntent(final Context context) {
        return new Intent(context, AboutAppActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_common);

        final FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the earlier fragment, so adding only into
        // an empty container avoids a duplicate.
        if (fm.findFragmentById(R.id.container) == null) {
            fm.beginTransaction().add(R.id.container, new AboutAppFragment()).commit();
        }

        findViewById(R.id.back_btn).setOnClickListener(view -> finish());
    }

}
