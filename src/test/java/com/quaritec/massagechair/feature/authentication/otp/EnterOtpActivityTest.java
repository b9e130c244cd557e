/*
 * Runs the OTP screen for a new registration from its intent and walks the whole exchange with the
 * backend. A wrong code is refused with a toast and leaves the user unverified. Resend shows the
 * sent dialog and issues a new code. The right code verifies the user, signs in, opens the main
 * screen and stores the serial of the product registered for the chair.
 */
package com.quaritec.massagechair.feature.authentication.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import backend.Backend;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.MainActivity;
import com.quaritec.massagechair.feature.authentication.AuthTestBase;
import com.quaritec.massagechair.feature.dialog.PasswordSentDialog;
import com.quaritec.massagechair.feature.repository.DataRepository;
import com.quaritec.massagechair.util.AppSetting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EnterOtpActivityTest extends AuthTestBase {

    @Test
    public void wrongCodeIsRefusedResendAndRightCodeSignIn() {
        String email = "ann@chair.test";
        Backend.User user = backend.addUser(email, "Passw0rd", "Ann", "Lee");
        user.verified = false;
        // The code is fixed in advance so that the later assertion can prove that resend replaced
        // it.
        user.otp = "111111";
        // The product is registered under the same address that is then set locally as the
        // chair's, which is how the serial SN868X0001 ends up in AppSetting after verification.
        backend.addProduct(email, CHAIR, "SN868X0001");
        AppSetting.setChairBtAddress(app(), CHAIR);
        // The "REGISTER" flow, the message shown at the top of the screen, and the email and
        // password used for the sign-in that follows verification.
        EnterOtpActivity activity = Robolectric.buildActivity(EnterOtpActivity.class,
                EnterOtpActivity.newIntent(app(), "REGISTER", "Check your mail", email, "Passw0rd")).setup().get();
        assertEquals("Check your mail", ((TextView) activity.findViewById(R.id.tv_otp_message)).getText().toString());

        type(activity, R.id.et_otp, "999999");
        click(activity, R.id.tv_otp_submit);
        // The refusal is only visible as a toast, so the test polls the latest toast text.
        await(() -> app().getString(R.string.otp_invalid).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(user.verified);

        click(activity, R.id.tv_otp_resend);
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof PasswordSentDialog && dialog.isShowing();
        });
        assertNotEquals("111111", backend.lastOtp(email));

        // Uses the code the backend issued on resend, because the original 111111 is no longer
        // valid.
        type(activity, R.id.et_otp, backend.lastOtp(email));
        click(activity, R.id.tv_otp_submit);
        awaitStarted(MainActivity.class);
        assertTrue(user.verified);
        assertEquals("Ann", DataRepository.getUserProfile().getFirstName());
        assertEquals("SN868X0001", AppSetting.getProductSerialNumber(app()));
    }
}
