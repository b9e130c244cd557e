/*
 * Collects the e-mailed code and sends it to one of two server calls, chosen by the action type
 * read in onCreate, with a third call that sends the code again. The fields set in onCreate are
 * read by every later handler, and each request body starts from createEmailRequest, so the e-mail
 * from the extras is the key all three calls share. Each call shows the loading dialog first, runs
 * on the io scheduler, delivers on the main thread and is held in compositeDisposable. A
 * messageCode of 1 means success; on verify and reset any other value is treated as a wrong code.
 * A successful verify or reset ends in login, which hands the e-mail and a password to
 * authPresenter.
 */
package com.quaritec.massagechair.feature.authentication.otp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.authentication.common.FacebookActivity;
import com.quaritec.massagechair.feature.authentication.common.InputValidator;
import com.quaritec.massagechair.feature.dialog.PasswordChangedDialog;
import com.quaritec.massagechair.feature.dialog.PasswordSentDialog;
import com.quaritec.massagechair.feature.network.RequestHelper;
import com.quaritec.massagechair.feature.network.response.UserProfile;
import com.quaritec.massagechair.util.Analytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Takes the e-mailed code. For REGISTER and LOGIN it confirms the account and then signs in with
 * the e-mail and password it was given, so the presenter's product check follows; for
 * FORGOT_PASSWORD it also takes the new password, resets it and signs in with it.
 */
public class EnterOtpActivity extends FacebookActivity {

    /**
     * Extra keys. FORGOT_PASSWORD is also the action-type value compared in onCreate; any other
     * value takes the verify path.
     */
    private static final String ACTION_TYPE = "ACTION_TYPE";
    private static final String MESSAGE = "MESSAGE";
    private static final String EMAIL = "EMAIL";
    private static final String PASSWORD = "PASSWORD";
    private static final String FORGOT_PASSWORD = "FORGOT_PASSWORD";

    private String email;
    /**
     * Null when the screen was started through the four-argument newIntent; the reset path never
     * reads it and signs in with the password typed here instead.
     */
    private String password;
    private boolean forgotPassword;
    private EditText et_otp;
    private EditText et_new_password;

    /**
     * For FORGOT_PASSWORD, where the new password is typed on this screen.
     */
    public static Intent newIntent(Context context, String actionType, String message, String email) {
        // putExtra returns the same Intent, which lets the five-argument overload add PASSWORD to
        // this result.
        return new Intent(context, EnterOtpActivity.class)
                .putExtra(ACTION_TYPE, actionType)
                .putExtra(MESSAGE, message)
                .putExtra(EMAIL, email);
    }

    /**
     * For REGISTER and LOGIN: the password signs the user in once the code is confirmed.
     */
    public static Intent newIntent(Context context, String actionType, String message, String email, String password) {
        return newIntent(context, actionType, message, email).putExtra(PASSWORD, password);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_otp);
        Intent intent = getIntent();
        email = intent.getStringExtra(EMAIL);
        password = intent.getStringExtra(PASSWORD);
        // Comparing from the constant side gives false, not an exception, when no action type was
        // passed, so such a screen verifies.
        forgotPassword = FORGOT_PASSWORD.equals(intent.getStringExtra(ACTION_TYPE));

        ((TextView) findViewById(R.id.tv_otp_message)).setText(intent.getStringExtra(MESSAGE));
        et_otp = findViewById(R.id.et_otp);
        et_new_password = findViewById(R.id.et_otp_new_password);
        // The new-password row is shown only on the reset path; et_new_password is looked up
        // either way, but only resetPassword reads it.
        if (forgotPassword) {
            findViewById(R.id.ll_otp_new_password).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        findViewById(R.id.tv_otp_submit).setOnClickListener(v -> submit());
        findViewById(R.id.tv_otp_resend).setOnClickListener(v -> resendOtp());
    }

    private void submit() {
        // The code is trimmed but not checked here, so an empty code still goes to the server and
        // the reply decides.
        String otp = et_otp.getText().toString().trim();
        if (forgotPassword) {
            resetPassword(otp);
        } else {
            verifyUser(otp);
        }
    }

    private void verifyUser(String otp) {
        showLoadingDialog();
        JsonObject request = createEmailRequest();
        request.addProperty("otp", otp);
        // Held in the inherited compositeDisposable along with the screen's other calls.
        compositeDisposable.add(osimApi.verifyUser(RequestHelper.create(request))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getMessageCode() == 1) {
                        Analytics.logEvent(Analytics.EVENT_LOGIN_OTP_SUCCESS, null);
                        // The loading dialog stays up on this path while authPresenter signs in
                        // with the password from the extras.
                        login(password);
                    } else {
                        Analytics.logEvent(Analytics.EVENT_LOGIN_OTP_FAILED, null);
                        onWrongOtp();
                    }
                }, e -> onError()));
    }

    /**
     * The new password is checked here against the same rule as registration before the code is
     * spent on the server.
     */
    private void resetPassword(String otp) {
        // Trimmed before the check, so leading or trailing spaces reach neither the server nor the
        // later sign-in.
        String newPassword = et_new_password.getText().toString().trim();
        if (!InputValidator.isValidPassword(newPassword)) {
            Analytics.logEvent(Analytics.EVENT_RESET_PASSWORD_FAILED, null);
            Toast.makeText(this, R.string.password_rule, Toast.LENGTH_LONG).show();
            // Returns before showLoadingDialog, so this early exit has no dialog to dismiss.
            return;
        }
        showLoadingDialog();
        JsonObject request = createEmailRequest();
        request.addProperty("otp", otp);
        // One body carries the e-mail, the code and the new password.
        request.addProperty("password", newPassword);
        compositeDisposable.add(osimApi.resetPassword(RequestHelper.create(request))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getMessageCode() == 1) {
                        Analytics.logEvent(Analytics.EVENT_RESET_OTP_SUCCESS, null);
                        Analytics.logEvent(Analytics.EVENT_RESET_PASSWORD_SUCCESS, null);
                        // Dismissed before the dialog appears, since nothing runs until its button
                        // is tapped.
                        dismissLoadingDialog();
                        // newPassword is captured by the lambda and passed on, because the
                        // password field is null on this path.
                        showPasswordChanged(newPassword);
                    } else {
                        Analytics.logEvent(Analytics.EVENT_RESET_OTP_FAILED, null);
                        onWrongOtp();
                    }
                }, e -> onError()));
    }

    private void resendOtp() {
        showLoadingDialog();
        // Sends only the e-mail. Both paths use it, and forgotPassword picks the analytics event.
        compositeDisposable.add(osimApi.resendOtp(RequestHelper.create(createEmailRequest()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Dismissed before either outcome, because each outcome shows its own message.
                    dismissLoadingDialog();
                    if (response.getMessageCode() == 1) {
                        Analytics.logEvent(forgotPassword ? Analytics.EVENT_RESET_OTP_RESEND : Analytics.EVENT_LOGIN_OTP_RESEND, null);
                        PasswordSentDialog dialog = new PasswordSentDialog(this);
                        // The dialog's OK button only closes it, and the screen stays open for the
                        // new code.
                        dialog.findViewById(R.id.tv_password_sent_ok).setOnClickListener(v -> dialog.dismiss());
                        dialog.show();
                    } else {
                        // Here a reply other than 1 is shown as a connection error, not as a wrong
                        // code.
                        showConnectionError();
                    }
                }, e -> onError()));
    }

    /**
     * Signing in needs the user's go-ahead, so it waits for the dialog's button.
     */
    private void showPasswordChanged(String newPassword) {
        PasswordChangedDialog dialog = new PasswordChangedDialog(this);
        dialog.findViewById(R.id.tv_password_changed_ok).setOnClickListener(v -> {
            dialog.dismiss();
            // Signs in with the e-mail from the extras and the new password.
            login(newPassword);
        });
        dialog.show(getString(R.string.password_changed), getString(R.string.password_changed_sign_in));
    }

    /**
     * Shared failure path for verify and reset. It closes the loading dialog the call opened and
     * leaves the entered text in place so the user can correct it.
     */
    private void onWrongOtp() {
        dismissLoadingDialog();
        Toast.makeText(this, R.string.otp_invalid, Toast.LENGTH_SHORT).show();
    }

    /**
     * The parameter hides the password field: verifyUser passes the field, and showPasswordChanged
     * passes the new password. Unlike in LoginActivity, the e-mail is used as it was received,
     * without trimming or lower-casing.
     */
    private void login(String password) {
        UserProfile profile = new UserProfile();
        profile.setEmail(email);
        profile.setPassword(password);
        authPresenter.login(profile);
    }

    private JsonObject createEmailRequest() {
        // A new object for each call, so a property added for one request never carries into the
        // next.
        JsonObject request = new JsonObject();
        request.addProperty("email", email);
        return request;
    }
}
