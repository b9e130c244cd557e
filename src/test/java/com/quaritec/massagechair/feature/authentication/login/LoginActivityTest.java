/*
 * Drives the login screen under Robolectric against the in-process backend from AuthTestBase and
 * checks three outcomes of signing in. A verified user with the right password reaches the barcode
 * scan screen, with the profile, login type and id token stored. A wrong password shows the
 * failure dialog, and an unverified user is sent to OTP entry with the new-password row hidden. A
 * legacy address goes through OTP with a new password, confirms the change and then signs in. Each
 * test seeds the backend, calls login, and then waits on the started activity or the latest
 * dialog, because the sign-in finishes asynchronously.
 */
package com.quaritec.massagechair.feature.authentication.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.authentication.AuthTestBase;
import com.quaritec.massagechair.feature.authentication.common.Profile;
import com.quaritec.massagechair.feature.authentication.otp.EnterOtpActivity;
import com.quaritec.massagechair.feature.barcode.ScanBarCodeActivity;
import com.quaritec.massagechair.feature.dialog.FailedGeneralDialog;
import com.quaritec.massagechair.feature.dialog.PasswordChangedDialog;
import com.quaritec.massagechair.feature.repository.DataRepository;
import com.quaritec.massagechair.util.AppToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends AuthTestBase {

    /**
     * Builds a new LoginActivity on every call, so a second attempt in the same test starts from
     * empty fields. It returns nothing, so callers see the outcome only through awaitStarted or
     * awaitDialog.
     */
    private static void login(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.et_login_email, email);
        type(activity, R.id.et_login_password, password);
        click(activity, R.id.tv_login_sign_in);
    }

    /**
     * Waits until the latest dialog is both of the requested type and showing, and only then casts
     * it. An older dialog of another type makes it wait rather than fail.
     */
    private static <T extends Dialog> T awaitDialog(Class<T> type) {
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rightPasswordStoresProfileAndRunsProductCheck() {
        backend.addUser("ann@chair.test", "Passw0rd", "Ann", "Lee");
        // The address is typed with a capital letter, while the stored user and the expected
        // profile email are lowercase, so this also checks that the address is matched without
        // regard to case.
        login("Ann@chair.test", "Passw0rd");
        awaitStarted(ScanBarCodeActivity.class);
        assertEquals("Ann", DataRepository.getUserProfile().getFirstName());
        assertEquals("ann@chair.test", DataRepository.getUserProfile().getEmail());
        assertEquals("email", Profile.getLoginType(app()));
        // The id token kept by AppToken must be one the backend still accepts after the sign-in.
        assertTrue(backend.isLive(AppToken.getInstance().getIdToken()));
    }

    @Test
    public void wrongPasswordFailsAndUnverifiedUserGoesToOtp() {
        backend.addUser("ann@chair.test", "Passw0rd", "Ann", "Lee");
        login("ann@chair.test", "Wrong1234");
        FailedGeneralDialog failed = awaitDialog(FailedGeneralDialog.class);
        assertEquals(app().getString(R.string.the_email_or),
                ((TextView) failed.findViewById(R.id.tv_login_unsuccessful_msg_first)).getText().toString());

        // addUser returns the backend's user record, so its verified flag can be cleared right
        // after it is created.
        backend.addUser("new@chair.test", "Passw0rd", "New", "User").verified = false;
        login("new@chair.test", "Passw0rd");
        // awaitStarted returns the intent the login screen started, and building EnterOtpActivity
        // from it runs that screen with the extras it was given.
        EnterOtpActivity otp = Robolectric.buildActivity(EnterOtpActivity.class, awaitStarted(EnterOtpActivity.class)).setup().get();
        assertEquals(View.GONE, otp.findViewById(R.id.ll_otp_new_password).getVisibility());
    }

    @Test
    public void oldAccountResetsPasswordByOtpThenSignsIn() {
        // No addUser call precedes this sign-in, yet the flow reaches OTP and the profile later
        // reads "Old", so this account already exists in the backend's fixtures.
        login("legacy@chair.test", "Legacy123");
        EnterOtpActivity otp = Robolectric.buildActivity(EnterOtpActivity.class, awaitStarted(EnterOtpActivity.class)).setup().get();
        assertEquals(View.VISIBLE, otp.findViewById(R.id.ll_otp_new_password).getVisibility());
        // lastOtp returns the code the backend last issued for this address.
        type(otp, R.id.et_otp, backend.lastOtp("legacy@chair.test"));
        type(otp, R.id.et_otp_new_password, "N3wPassword");
        click(otp, R.id.tv_otp_submit);
        // Sign-in continues only after the OK button on the password-changed dialog is tapped, so
        // the test waits for that dialog before expecting the scan screen.
        awaitDialog(PasswordChangedDialog.class).findViewById(R.id.tv_password_changed_ok).performClick();
        awaitStarted(ScanBarCodeActivity.class);
        assertEquals("N3wPassword", backend.user("legacy@chair.test").password);
        assertEquals("Old", DataRepository.getUserProfile().getFirstName());
    }
}
