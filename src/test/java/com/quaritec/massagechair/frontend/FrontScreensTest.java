/*
 * Drives the licence, push-message, welcome and info screens through Robolectric by clicking their
 * views and answering their permission dialogs. It reads the outcome from shadows: loaded WebView
 * URLs, started intents, finishing state, toasts and the fragment in R.id.container. The licence
 * screen asks four permissions one after another, and any denial opens PushNotificationActivity
 * with a warning. Tests that change the default locale rely on restoreLocale to put it back.
 */
package com.quaritec.massagechair.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.info.AboutAppActivity;
import com.quaritec.massagechair.feature.info.OsimShopActivity;
import com.quaritec.massagechair.feature.info.TermsOfServiceActivity;
import com.quaritec.massagechair.feature.notification.PushNotificationActivity;
import com.quaritec.massagechair.frontend.home.AboutAppFragment;
import com.quaritec.massagechair.frontend.home.HomeFragment;
import com.quaritec.massagechair.frontend.home.OsimShopFragment;
import com.quaritec.massagechair.frontend.home.TermsOfUseFragment;
import com.quaritec.massagechair.frontend.home.WelcomeActivity;
import com.quaritec.massagechair.util.AppSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

/** The licence screen, the welcome tabs and the info pages, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class FrontScreensTest {

    /**
     * Captured when JUnit builds the test instance, which it does anew for each test method, so it
     * holds the locale in force before that test changed anything.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    private static String loadedPage(Locale locale) {
        // The locale is set before setupActivity runs the screen through create, start and resume.
        // The URL the WebView loaded during that is what gets returned.
        Locale.setDefault(locale);
        EndUserLicenceActivity activity = Robolectric.setupActivity(EndUserLicenceActivity.class);
        WebView page = activity.findViewById(R.id.wv_end_user_lic);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void licenceShowsThePageForTheAppLanguage() {
        assertEquals("file:///android_asset/html/term_n_conditions_en.html", loadedPage(Locale.US));
        assertEquals("file:///android_asset/html/term_n_conditions_sc.html", loadedPage(Locale.SIMPLIFIED_CHINESE));
        assertEquals("file:///android_asset/html/term_n_conditions_tc.html", loadedPage(Locale.TRADITIONAL_CHINESE));
    }

    /** Answers each permission dialog the screen opens, in turn, granting the first {@code grants}. */
    private static ShadowActivity answerPermissions(EndUserLicenceActivity activity, int grants, String... expected) {
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < expected.length; i++) {
            Intent request;
            // Robolectric records a permission request as a started activity with the
            // REQUEST_PERMISSIONS action, so other started intents are passed over. If fewer
            // dialogs were opened than expected, request becomes null and the loop condition
            // throws.
            do {
                request = shadow.getNextStartedActivity();
            } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.getAction()));
            String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            // Each dialog is taken to ask for one permission, so only its first name is compared
            // against the expected order.
            assertEquals(expected[i], names[0]);
            // With grants 2 and four expected names, the first two dialogs are granted and the
            // third and fourth are denied.
            int result = i < grants ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // Delivering the result as if the user had answered is what lets the screen go on to
            // its next request or to the warning.
            shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        }
        return shadow;
    }

    /** The next screen started, passing over the permission dialogs that Robolectric records too. */
    private static Intent nextScreen(ShadowActivity shadow) {
        Intent intent;
        do {
            // Permission requests carry an action but no component, so they are skipped; null
            // means no screen was started at all.
            intent = shadow.getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    @Test
    public void permissionsAreAskedInTurnAndEachDenialShowsTheWarning() {
        String[] chain = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // denied is the index of the one permission refused. For denied 2, location and camera are
        // granted, read-storage is denied, and only those three dialogs are answered.
        for (int denied = 0; denied < chain.length; denied++) {
            EndUserLicenceActivity activity = Robolectric.setupActivity(EndUserLicenceActivity.class);
            String[] asked = java.util.Arrays.copyOf(chain, denied + 1);
            ShadowActivity shadow = answerPermissions(activity, denied, asked);
            // The denial must open the warning screen with the permission_warning text as its
            // MESSAGE extra, and it must close the licence screen.
            Intent warning = nextScreen(shadow);
            assertEquals(PushNotificationActivity.class.getName(), warning.getComponent().getClassName());
            assertEquals(activity.getString(R.string.permission_warning), warning.getStringExtra("MESSAGE"));
            assertTrue(activity.isFinishing());
        }
        // With all four granted, no screen is started and the licence screen stays open for the
        // user to accept or decline.
        EndUserLicenceActivity granted = Robolectric.setupActivity(EndUserLicenceActivity.class);
        ShadowActivity shadow = answerPermissions(granted, 4, chain);
        assertNull(nextScreen(shadow));
        assertFalse(granted.isFinishing());
    }

    @Test
    public void declineClosesAndAcceptRecordsAgreementAndOpensWelcome() {
        EndUserLicenceActivity declined = Robolectric.setupActivity(EndUserLicenceActivity.class);
        declined.findViewById(R.id.tv_end_user_licence_decline).performClick();
        assertTrue(declined.isFinishing());
        assertFalse(AppSetting.getLicenceAgree(declined));

        EndUserLicenceActivity activity = Robolectric.setupActivity(EndUserLicenceActivity.class);
        activity.findViewById(R.id.tv_end_user_terms).performClick();
        assertEquals(TermsOfServiceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tv_end_user_licence_accept).performClick();
        assertTrue(AppSetting.getLicenceAgree(activity));
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushMessageScreenShowsItsMessageAndCloses() {
        Intent intent = new Intent().putExtra("MESSAGE", "Allow the permissions");
        PushNotificationActivity activity = Robolectric.buildActivity(PushNotificationActivity.class, intent).setup().get();
        assertEquals("Allow the permissions", ((TextView) activity.findViewById(R.id.tv_push_message)).getText().toString());
        activity.findViewById(R.id.tv_push_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    private static Fragment shownIn(FragmentActivity activity) {
        // Fragment transactions are committed through the main looper, so it is idled first.
        // Otherwise findFragmentById could still return the fragment shown before the click.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void welcomeTabsSwitchAndBackTwiceWithinTwoSecondsExits() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        assertTrue(shownIn(activity) instanceof HomeFragment);
        activity.findViewById(R.id.osimshop_nav).performClick();
        assertTrue(shownIn(activity) instanceof OsimShopFragment);
        activity.findViewById(R.id.aboutapp_nav).performClick();
        assertTrue(shownIn(activity) instanceof AboutAppFragment);
        String about = ((TextView) activity.findViewById(R.id.aboutApp)).getText().toString();
        assertTrue(about, about.contains(activity.getString(R.string.app_name)) && about.contains("1.1.9"));
        activity.findViewById(R.id.termofuse_nav).performClick();
        assertTrue(shownIn(activity) instanceof TermsOfUseFragment);
        activity.findViewById(R.id.home_nav).performClick();
        assertTrue(shownIn(activity) instanceof HomeFragment);

        // The first back press only shows the press_once_again_to_exit toast. After 2100 ms of
        // looper time, past the two-second window, the next press counts as a first press again.
        // Only a press right after that one exits.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.press_once_again_to_exit)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse("a press after two seconds starts over", activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoScreensShowTheirPagesAndBackCloses() {
        // The two arrays are paired by index: each info screen must show the matching fragment in
        // its container.
        Class<?>[] screens = {AboutAppActivity.class, OsimShopActivity.class, TermsOfServiceActivity.class};
        Class<?>[] pages = {AboutAppFragment.class, OsimShopFragment.class, TermsOfUseFragment.class};
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked")
            FragmentActivity activity = Robolectric.setupActivity((Class<FragmentActivity>) screens[i]);
            assertTrue(pages[i].isInstance(shownIn(activity)));
            activity.findViewById(R.id.back_btn).performClick();
            assertTrue(activity.isFinishing());
        }
        TermsOfServiceActivity terms = Robolectric.setupActivity(TermsOfServiceActivity.class);
        // The looper is idled so the terms fragment and its WebView exist before the lookup. Only
        // the file prefix is checked, since the language suffix follows the default locale.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = terms.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file:///android_asset/html/term_n_conditions_"));
    }
}
