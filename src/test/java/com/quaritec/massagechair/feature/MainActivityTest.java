/*
 * Checks MainActivity under Robolectric. launch rebuilds the state that sign-in leaves behind: a
 * stored profile and CommandService's real binder registered for binding. The first test walks the
 * drawer. Items handled in place swap the fragment in R.id.container and are identified by tag;
 * the other items start a screen, which is read back from the next started intent. The second test
 * runs against the in-process Backend with a session it issued, and follows a first-name edit from
 * the profile fragment back to the greeting. launch is public and static so that other test
 * classes can open the main screen the same way.
 */
package com.quaritec.massagechair.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;
import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.authentication.common.Profile;
import com.quaritec.massagechair.feature.authentication.editprofile.EditProfileFragment;
import com.quaritec.massagechair.feature.common.CommandService;
import com.quaritec.massagechair.feature.download.DownloadActivity;
import com.quaritec.massagechair.feature.download.DownloadFragment;
import com.quaritec.massagechair.feature.info.AboutAppActivity;
import com.quaritec.massagechair.feature.info.OsimShopActivity;
import com.quaritec.massagechair.feature.info.TermsOfServiceActivity;
import com.quaritec.massagechair.feature.network.response.Token;
import com.quaritec.massagechair.feature.network.response.UserProfile;
import com.quaritec.massagechair.feature.program.MassageProgramActivity;
import com.quaritec.massagechair.feature.repository.DataRepository;
import com.quaritec.massagechair.util.AppToken;
import com.quaritec.massagechair.util.Greeting;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    public static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /**
     * Opens the main screen as sign-in leaves it: a stored profile and the chair link service
     * bound through its real binder.
     */
    public static MainActivity launch() {
        // Saves a default profile only when none is stored, so a caller that saved its own profile
        // before launching keeps it.
        if (DataRepository.getUserProfile() == null) {
            UserProfile profile = new UserProfile();
            profile.setFirstName("Ann");
            profile.setLastName("Lee");
            DataRepository.saveUserProfile(profile);
        }
        // Registers the service's own binder for the CommandService component, so MainActivity's
        // bindService connects and mService is set without a running service.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), CommandService.class),
                Robolectric.buildService(CommandService.class).create().get().onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work posted during setup run before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void opensOnStoreAndReachesEachTarget() {
        MainActivity activity = launch();
        assertNotNull(activity.mService);
        // The store tab is the first fragment shown.
        assertTrue(shown(activity) instanceof DownloadFragment);
        assertEquals(activity.getString(R.string.app_name), text(activity, R.id.tv_main_title));
        click(activity, R.id.iv_frag_download_anim);
        assertStarted(activity, DownloadActivity.class);

        // navs and tags are paired by index: clicking navs[i] must leave the fragment tagged
        // tags[i]. The walk ends on the download tab, which is why the title is back to the app
        // name afterwards.
        int[] navs = {R.id.nav_music, R.id.nav_my_chair, R.id.nav_edit_profile, R.id.nav_sign_out, R.id.nav_download};
        String[] tags = {"Music", "MassageChair", "EditProfile", "SignOut", "DOWNLOAD"};
        for (int i = 0; i < navs.length; i++) {
            click(activity, navs[i]);
            assertEquals(tags[i], shown(activity).getTag());
        }
        assertEquals(activity.getString(R.string.app_name), text(activity, R.id.tv_main_title));

        click(activity, R.id.nav_edit_profile);
        // The edit item opens the fragment with ACTION_EDIT_PROFILE in its arguments and switches
        // the title to its own string.
        assertEquals(EditProfileFragment.ACTION_EDIT_PROFILE, shown(activity).getArguments().getString(EditProfileFragment.ACTION));
        assertEquals(activity.getString(R.string.main_nav_edit_profile), text(activity, R.id.tv_main_title));

        // getNextStartedActivity consumes starts in order, so each assertion checks the start that
        // the click just before it caused.
        click(activity, R.id.nav_my_programs);
        assertStarted(activity, MassageProgramActivity.class);
        click(activity, R.id.nav_about);
        assertStarted(activity, AboutAppActivity.class);
        click(activity, R.id.nav_shop);
        assertStarted(activity, OsimShopActivity.class);
        click(activity, R.id.nav_terms);
        assertStarted(activity, TermsOfServiceActivity.class);
    }

    @Test
    public void greetingShowsFirstNameAndFollowsAnEdit() throws Exception {
        Backend backend = Backend.start();
        // The app's API base URL comes from this property; finally clears it and stops the
        // backend, so later tests never reach a stopped server.
        System.setProperty("api.url", backend.url());
        try {
            backend.addUser("ann@chair.test", "Passw0rd", "Ann", "Lee");
            AppToken.save(new Gson().fromJson(backend.signIn("ann@chair.test", 3600), Token.class));
            Profile.setLoginType(app(), "email");
            UserProfile profile = new UserProfile();
            profile.setEmail("ann@chair.test");
            profile.setFirstName("Ann");
            profile.setLastName("Lee");
            profile.setPhoneCode(65);
            DataRepository.saveUserProfile(profile);
            MainActivity activity = launch();
            // The expected text is built from Greeting.getMessage itself, so only the name after
            // it is under test.
            String greeting = Greeting.getMessage(activity);
            assertEquals(greeting + " Ann", text(activity, R.id.tv_main_greeting));

            click(activity, R.id.nav_edit_profile);
            // The first click turns the profile into an editable form and the second saves it, as
            // EditProfileFragmentTest shows through the button text.
            click(activity, R.id.tv_my_pro_edit_pro);
            ((EditText) activity.findViewById(R.id.tv_viewpro_user_first_name)).setText("Bea");
            click(activity, R.id.tv_my_pro_edit_pro);
            // The save goes through the backend off the main thread, so this polls up to 100 times
            // at 100 ms intervals, idling the looper each time, until the greeting picks up the
            // new name.
            for (int i = 0; i < 100 && !text(activity, R.id.tv_main_greeting).endsWith("Bea"); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(greeting + " Bea", text(activity, R.id.tv_main_greeting));
        } finally {
            backend.stop();
            System.clearProperty("api.url");
        }
    }

    private static Fragment shown(MainActivity activity) {
        // Whatever fragment currently fills the main container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        // Idling afterwards runs the work the click posted, so the next check sees its result.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertStarted(Activity activity, Class<?> screen) {
        // Consumes the next recorded start, so calls must match the order in which screens were
        // started.
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
