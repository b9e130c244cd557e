/*
 * Fills the registration form under Robolectric and checks both the local validation and what
 * reaches the backend. fill creates a fresh activity and types the five text fields. assertWarns
 * submits the form and expects one given warning to be visible. pick opens a dropdown's popup and
 * taps a row. One test breaks each field in turn and then uses an address that already exists. The
 * other submits a valid form with a phone code and gender and reads the resulting backend record.
 */
package com.quaritec.massagechair.feature.authentication.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.Backend;

import com.google.gson.JsonObject;
import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.authentication.AuthTestBase;
import com.quaritec.massagechair.feature.authentication.otp.EnterOtpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AuthTestBase {

    /**
     * Each call sets up a new activity, so no warning or input carries over between cases. The
     * phone number and both dropdowns are left untouched.
     */
    private RegisterActivity fill(String email, String password, String retype, String first, String last) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.et_emailaddress, email);
        type(activity, R.id.et_password, password);
        type(activity, R.id.et_retypepwd, retype);
        type(activity, R.id.et_firstname, first);
        type(activity, R.id.et_lastname, last);
        return activity;
    }

    /**
     * Checks only that the given warning is visible after submitting. It does not check that the
     * other warnings stay hidden.
     */
    private static void assertWarns(RegisterActivity activity, int warning) {
        click(activity, R.id.tv_create_new_pro_create_profile_bt);
        assertEquals(View.VISIBLE, activity.findViewById(warning).getVisibility());
    }

    @Test
    public void formChecksShowTheirWarnings() {
        // Each case breaks exactly one field and keeps the others valid: a value without an @, a
        // password of lowercase letters only, a retyped password that differs, a first name of one
        // space, and an empty last name.
        assertWarns(fill("not-an-email", "Passw0rd", "Passw0rd", "Ann", "Lee"), R.id.tv_create_pro_email_add_ck);
        assertWarns(fill("ann@chair.test", "password", "password", "Ann", "Lee"), R.id.tv_create_pro_pass_ck);
        assertWarns(fill("ann@chair.test", "Passw0rd", "Passw0rd1", "Ann", "Lee"), R.id.tv_create_pro_confirm_pass_ck);
        assertWarns(fill("ann@chair.test", "Passw0rd", "Passw0rd", " ", "Lee"), R.id.tv_create_pro_first_name_ck);
        assertWarns(fill("ann@chair.test", "Passw0rd", "Passw0rd", "Ann", ""), R.id.tv_create_pro_last_name_ck);

        backend.addUser("taken@chair.test", "Passw0rd", "Tak", "En");
        // A taken address is reported with a toast. The request log must then hold no
        // "userregister" call, so the check for an existing email happens before registration is
        // attempted.
        click(fill("taken@chair.test", "Passw0rd", "Passw0rd", "Ann", "Lee"), R.id.tv_create_new_pro_create_profile_bt);
        await(() -> app().getString(R.string.email_exists).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(backend.requests.toString().contains("userregister"));
    }

    @Test
    public void goodFormRegistersAndOpensOtp() {
        RegisterActivity activity = fill(" Ann@Chair.test", "Passw0rd", "Passw0rd", "Ann", "Lee");
        type(activity, R.id.et_phoneno, "91234567");
        // Row 1 of the country code list shows "+60" in the field, and the backend profile stores
        // it as the integer 60. Row 1 of the gender list is stored as "Female".
        pick(activity, R.id.tv_create_pro_phn_code, R.id.lv_dd_country_call_code, 1);
        pick(activity, R.id.tv_create_pro_gender, R.id.lv_dd_gender, 1);
        assertEquals("+60", ((TextView) activity.findViewById(R.id.tv_create_pro_phn_code)).getText().toString());

        click(activity, R.id.tv_create_new_pro_create_profile_bt);
        awaitStarted(EnterOtpActivity.class);
        Backend.User user = backend.user("ann@chair.test");
        // A new account stays unverified until the OTP screen it opens is completed.
        assertFalse(user.verified);
        JsonObject profile = user.profile;
        assertEquals(60, profile.get("phoneCode").getAsInt());
        assertEquals("Female", profile.get("gender").getAsString());
        assertEquals("Lee", profile.get("lastName").getAsString());
    }

    /** Opens a dropdown from its field and taps a row. */
    private static void pick(RegisterActivity activity, int field, int list, int position) {
        // The field's click opens a PopupWindow, and the latest one recorded by the application
        // shadow is taken to be it. performItemClick with a null view fires the list's item
        // listener as a tap on that row, using the position as the id.
        click(activity, field);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ((ListView) popup.getContentView().findViewById(list)).performItemClick(null, position, position);
    }
}
