/*
 * Follows AuthenticationActivity as it opens right after pairing. It first shows only the pairing
 * banner; a second later the banner gives way to the sign-in and create-profile choices, and each
 * choice starts its screen. Back, whether pressed on the device or through the back button, goes
 * through DisconnectDialog: No keeps the screen open, and Yes starts WelcomeActivity and finishes
 * the activity.
 */
package com.quaritec.massagechair.feature.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.authentication.login.LoginActivity;
import com.quaritec.massagechair.feature.authentication.register.RegisterActivity;
import com.quaritec.massagechair.feature.dialog.DisconnectDialog;
import com.quaritec.massagechair.frontend.home.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class AuthenticationActivityTest extends AuthTestBase {

    @Test
    public void pairedShowsBannerThenChoicesAndBackLeavesThroughDialog() {
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class,
                AuthenticationActivity.newIntent(app(), true)).setup().get();
        View signIn = activity.findViewById(R.id.fl_dashboard_sign_in);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_pairing_success).getVisibility());
        assertEquals(View.GONE, signIn.getVisibility());

        // Advances the looper's clock by a second so the delayed swap runs; the assertions above
        // it check the state straight after setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, activity.findViewById(R.id.fl_pairing_success).getVisibility());
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_create_profile).getVisibility());

        click(activity, R.id.fl_dashboard_sign_in);
        awaitStarted(LoginActivity.class);
        click(activity, R.id.fl_create_profile);
        awaitStarted(RegisterActivity.class);

        activity.onBackPressed();
        DisconnectDialog dialog = (DisconnectDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_dashboard_unpair_no_btn).performClick();
        assertTrue(!dialog.isShowing() && !activity.isFinishing());

        // The back button shows the same DisconnectDialog instance, since Yes is clicked on the
        // dialog kept from the back press.
        click(activity, R.id.back_btn);
        dialog.findViewById(R.id.tv_dashboard_unpair_yes_btn).performClick();
        awaitStarted(WelcomeActivity.class);
        assertTrue(activity.isFinishing());
    }
}
