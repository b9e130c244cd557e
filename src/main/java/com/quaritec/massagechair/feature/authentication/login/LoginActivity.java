package com.quaritec.massagechair.feature.authentication.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.authentication.common.FacebookActivity;
import com.quaritec.massagechair.feature.network.response.UserProfile;

/**
 * E-mail sign-in screen; the presenter decides where a sign-in leads (product check, OTP or the
 * failed dialog). It also receives the Facebook sign-in deep link.
 */
public class LoginActivity extends FacebookActivity {

    private EditText et_email;
    private EditText et_password;

    public static Intent newIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        et_email = findViewById(R.id.et_login_email);
        et_password = findViewById(R.id.et_login_password);
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        findViewById(R.id.tv_login_sign_in).setOnClickListener(v -> login());
        findViewById(R.id.fl_login_fb).setOnClickListener(v -> launchFacebookAuth());
    }

    /**
     * The activity is singleTask, so a deep link to a running instance arrives here; keeping it as
     * the current intent lets onResume read its code.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    private void login() {
        UserProfile profile = new UserProfile();
        // The e-mail is trimmed and lower-cased, so sign-in matches however the address was typed;
        // the password keeps its case.
        profile.setEmail(et_email.getText().toString().trim().toLowerCase());
        // Surrounding spaces are dropped from the password as well, so a password that starts or
        // ends with a space cannot be entered here.
        profile.setPassword(et_password.getText().toString().trim());
        authPresenter.login(profile);
    }
}
