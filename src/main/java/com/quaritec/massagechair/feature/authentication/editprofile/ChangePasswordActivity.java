/*
 * Checks a new password against the shared rule and against its confirmation, then sends the
 * current and new passwords with the stored access token and shows the server's verdict in a
 * dialog. Inline warnings appear in tv_change_pwd_ck, which each attempt hides first so an old
 * message does not linger. The request runs on the io scheduler and its result is handled on the
 * main thread. The subscription lives in a CompositeDisposable that onDestroy disposes.
 */
package com.quaritec.massagechair.feature.authentication.editprofile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.authentication.common.InputValidator;
import com.quaritec.massagechair.feature.dialog.LoadingDialog;
import com.quaritec.massagechair.feature.dialog.PasswordChangedDialog;
import com.quaritec.massagechair.feature.network.OsimApi;
import com.quaritec.massagechair.feature.network.RequestHelper;
import com.quaritec.massagechair.feature.network.RetrofitInstance;
import com.quaritec.massagechair.util.AppToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Changes an e-mail account's password. The endpoint takes no Authorization header, so the access
 * token travels in the body, as it does for sign-out.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * One API proxy per screen, created when the activity is constructed.
     */
    private final OsimApi osimApi = RetrofitInstance.getRetrofitInstance().create(OsimApi.class);
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private EditText et_current_password;
    private EditText et_new_password;
    private EditText et_confirm_password;
    private TextView tv_change_pwd_ck;

    public static Intent newIntent(Context context) {
        return new Intent(context, ChangePasswordActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        et_current_password = findViewById(R.id.et_current_password);
        et_new_password = findViewById(R.id.et_new_password);
        et_confirm_password = findViewById(R.id.et_confirm_password);
        tv_change_pwd_ck = findViewById(R.id.tv_change_pwd_ck);
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        findViewById(R.id.tv_change_pwd_submit).setOnClickListener(v -> changePassword());
    }

    private void changePassword() {
        // Trimming means spaces typed around the password are neither checked nor sent. The
        // confirmation is trimmed the same way before the two are compared.
        String newPassword = et_new_password.getText().toString().trim();
        tv_change_pwd_ck.setVisibility(View.INVISIBLE);
        // The rule is checked before the match, so a weak password shows password_rule even when
        // the two entries also differ.
        if (!InputValidator.isValidPassword(newPassword)) {
            showWarning(R.string.password_rule);
            return;
        } else if (!newPassword.equals(et_confirm_password.getText().toString().trim())) {
            showWarning(R.string.password_mismatch);
            return;
        }
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        JsonObject request = new JsonObject();
        // The token is read when the request is built, so it is whichever token is stored at that
        // moment.
        request.addProperty("accessToken", AppToken.getInstance().getAccessToken());
        // The current password is not checked on the device; only the server judges it.
        request.addProperty("oldPassword", et_current_password.getText().toString().trim());
        request.addProperty("newPassword", newPassword);
        // Only messageCode 1 counts as success. Any other code, for example 0, shows the
        // wrong-current-password message. doAfterTerminate closes the loading dialog after both
        // success and error. A network failure shows only a toast and leaves the form as typed.
        compositeDisposable.add(osimApi.changePassword(RequestHelper.create(request))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(loadingDialog::dismiss)
                .subscribe(response -> showResult(response.getMessageCode() == 1),
                        e -> Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show()));
    }

    private void showWarning(int messageId) {
        tv_change_pwd_ck.setText(messageId);
        tv_change_pwd_ck.setVisibility(View.VISIBLE);
    }

    /**
     * A change closes the screen once seen; a refusal leaves the form for another try.
     */
    private void showResult(boolean changed) {
        PasswordChangedDialog dialog = new PasswordChangedDialog(this);
        // The OK listener is attached before show. It decides whether the screen closes from the
        // captured changed flag.
        dialog.findViewById(R.id.tv_password_changed_ok).setOnClickListener(v -> {
            dialog.dismiss();
            if (changed) {
                finish();
            }
        });
        // For a change the title is password_changed and the body password_changed_done; otherwise
        // they are password_not_changed and password_wrong_current.
        dialog.show(getString(changed ? R.string.password_changed : R.string.password_not_changed),
                getString(changed ? R.string.password_changed_done : R.string.password_wrong_current));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing drops a request still in flight, so its result never reaches this finished
        // activity.
        compositeDisposable.dispose();
    }
}
