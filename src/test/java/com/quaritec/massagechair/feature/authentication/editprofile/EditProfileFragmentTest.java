/*
 * Tests the profile screens against the in-process backend: saving an edit from the main screen, a
 * refused update, recreating the profile-completion screen, hiding password change for a facebook
 * login, and changing the password. openProfile builds the whole signed-in state: a backend
 * account, a session, a login type and a saved profile. It then opens MainActivity through
 * MainActivityTest.launch and selects the edit-profile item. Server replies arrive on worker
 * threads, so each check after a server call waits through await.
 */
package com.quaritec.massagechair.feature.authentication.editprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.MainActivity;
import com.quaritec.massagechair.feature.MainActivityTest;
import com.quaritec.massagechair.feature.authentication.AuthTestBase;
import com.quaritec.massagechair.feature.authentication.common.Profile;
import com.quaritec.massagechair.feature.dialog.PasswordChangedDialog;
import com.quaritec.massagechair.feature.network.response.UserProfile;
import com.quaritec.massagechair.feature.repository.DataRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EditProfileFragmentTest extends AuthTestBase {

    private MainActivity openProfile(String loginType) {
        backend.addUser("ann@chair.test", "Passw0rd", "Ann", "Lee");
        signIn("ann@chair.test");
        // Runs after signIn because signIn always stores "email"; this replaces it with the type
        // the test asks for.
        Profile.setLoginType(app(), loginType);
        UserProfile profile = new UserProfile();
        profile.setEmail("ann@chair.test");
        profile.setFirstName("Ann");
        profile.setLastName("Lee");
        // A stored phone code of 65 is displayed as "+65".
        profile.setPhoneCode(65);
        DataRepository.saveUserProfile(profile);
        MainActivity main = MainActivityTest.launch();
        click(main, R.id.nav_edit_profile);
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void editSavesProfileUpdatesGreetingAndOffersPasswordChange() {
        MainActivity main = openProfile("email");
        assertEquals("ann@chair.test", text(main, R.id.tv_viewpro_user_email));
        assertEquals("+65", text(main, R.id.tv_edit_pro_phn_code));
        // In view mode the name fields take no focus until edit mode is entered.
        assertFalse(main.findViewById(R.id.tv_viewpro_user_first_name).isFocusable());

        click(main, R.id.tv_my_pro_edit_pro);
        assertEquals(main.getString(R.string.save), text(main, R.id.tv_my_pro_edit_pro));
        type(main, R.id.tv_viewpro_user_first_name, "Beth");
        click(main, R.id.tv_my_pro_edit_pro);
        // The greeting changes only after the backend accepts the update, so this waits for it
        // before checking the other copies.
        await(() -> text(main, R.id.tv_main_greeting).endsWith(" Beth"));
        assertTrue(text(main, R.id.tv_viewpro_user_name).endsWith(" Beth"));
        // The new name must reach the backend's record and the locally saved profile, not just the
        // screen.
        assertEquals("Beth", backend.user("ann@chair.test").profile.get("firstName").getAsString());
        assertEquals("Beth", DataRepository.getUserProfile().getFirstName());

        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_changepwd).getVisibility());
        click(main, R.id.tv_changepwd);
        awaitStarted(ChangePasswordActivity.class);
    }

    @Test
    public void refusedUpdateClosesLoadingAndShowsError() {
        MainActivity main = openProfile("email");
        // The backend now refuses updates; the two clicks enter edit mode and save the unchanged
        // form.
        backend.user("ann@chair.test").updateRefused = true;
        click(main, R.id.tv_my_pro_edit_pro);
        click(main, R.id.tv_my_pro_edit_pro);
        await(() -> main.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        // After the error toast, the loading dialog must be closed rather than left spinning.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recreatedProfileCompletionKeepsOneForm() {
        UserProfile profile = new UserProfile();
        profile.setFirstName("Fay");
        ActivityController<UpdateProfileActivity> controller = Robolectric.buildActivity(UpdateProfileActivity.class,
                UpdateProfileActivity.newIntent(app(), profile)).setup().recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void facebookAccountHasNoPasswordChange() {
        assertEquals(View.GONE, openProfile("facebook").findViewById(R.id.account_settings).getVisibility());
    }

    @Test
    public void changePasswordRefusesWrongCurrentThenChanges() {
        backend.addUser("ann@chair.test", "Passw0rd", "Ann", "Lee");
        signIn("ann@chair.test");
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(activity, R.id.et_new_password, "N3wPassword");
        type(activity, R.id.et_confirm_password, "N3wPassword");
        // Paired by index: the wrong current password must give the not-changed dialog and keep
        // the screen open, and the right one gives the changed dialog, whose OK finishes the
        // screen. The new and confirm fields are typed once and kept for both tries.
        String[] currents = {"Wrong1234", "Passw0rd"};
        int[] titles = {R.string.password_not_changed, R.string.password_changed};
        for (int i = 0; i < 2; i++) {
            type(activity, R.id.et_current_password, currents[i]);
            click(activity, R.id.tv_change_pwd_submit);
            String title = app().getString(titles[i]);
            await(() -> {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The title has to match as well, because after the first OK the first dialog can
                // still be the latest one.
                return dialog instanceof PasswordChangedDialog && dialog.isShowing()
                        && title.equals(((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
            });
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_password_changed_ok).performClick();
            assertEquals(i == 1, activity.isFinishing());
        }
        // Only the successful second try changed the password the backend holds.
        assertEquals("N3wPassword", backend.user("ann@chair.test").password);
    }
}
