/*
 * Shows the sign-in choice screen after chair pairing: first a success banner, then login and
 * register buttons that open their own screens. Leaving by the back button or the on-screen back
 * control goes through a confirmation dialog. Its yes button returns to the welcome screen with a
 * clearing intent and finishes this activity. A boolean extra set by newIntent decides whether the
 * banner stays up for a second before the buttons replace it.
 */
package com.quaritec.massagechair.feature.authentication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.authentication.login.LoginActivity;
import com.quaritec.massagechair.feature.authentication.register.RegisterActivity;
import com.quaritec.massagechair.feature.common.CommonActivity;
import com.quaritec.massagechair.feature.dialog.DisconnectDialog;
import com.quaritec.massagechair.frontend.home.WelcomeActivity;

public class AuthenticationActivity  extends CommonActivity {

    public static final String PAIRED_MESSAGE = "PAIRED_MESSAGE";
    private DisconnectDialog disconnectDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        initView();
    }
    /**
     * Build the intent here so the extra is stored under PAIRED_MESSAGE, the key initView reads; a
     * missing extra reads as false.
     */
    public static Intent newIntent(Context context, boolean paired){
        return new Intent(context, AuthenticationActivity.class).putExtra(PAIRED_MESSAGE, paired);
    }


    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(v->{

            showDisconnectDialog();
        });



        View loginBtn = findViewById(R.id.fl_dashboard_sign_in);
        loginBtn.setOnClickListener(v -> startActivity(LoginActivity.newIntent(this)));

        View registerBtn = findViewById(R.id.fl_create_profile);
        registerBtn.setOnClickListener(v -> startActivity(RegisterActivity.newIntent(this)));

        boolean paired = getIntent().getBooleanExtra(PAIRED_MESSAGE, false);

        // Without pairing the delay is 0, yet the swap still runs later on the main looper, after
        // onCreate has returned.
        int delay = 0;
        if (paired){
            //add delay
            delay = 1000;
        }

        // The no-argument Handler binds to this thread's looper, the main thread here, so the
        // posted visibility changes run on the UI thread.
        Handler handler = new Handler();
        // Copied into an effectively final local because the lambda cannot capture delay, which is
        // reassigned above.
        int finalDelay = delay;
        handler.postDelayed(() -> {
            findViewById(R.id.fl_pairing_success).setVisibility(View.GONE);
            loginBtn.setVisibility(View.VISIBLE);
            registerBtn.setVisibility(View.VISIBLE);
        }, finalDelay);
    }

    /**
     * Built once on first use and kept in disconnectDialog for later shows; the no button only
     * closes it.
     */
    private void initDisconnectDialog() {
        disconnectDialog = new DisconnectDialog(this);
        disconnectDialog.findViewById(R.id.tv_dashboard_unpair_no_btn).setOnClickListener(v -> {
            disconnectDialog.dismiss();
        });
        disconnectDialog.findViewById(R.id.tv_dashboard_unpair_yes_btn).setOnClickListener(v -> {
            Intent intent = WelcomeActivity.newClearIntent(this);
            startActivity(intent);
            disconnectDialog.dismiss();
            finish();
        });
    }

    private void showDisconnectDialog() {
        if (disconnectDialog == null){
            initDisconnectDialog();
        }

        disconnectDialog.show();
    }

    @Override
    public void onBackPressed() {
        showDisconnectDialog();
    }
}
