/*
 * Signs in, opens the main screen, and confirms the sign-out dialog. It then checks that the
 * backend session is ended, that push is turned off for the user, that the local token and profile
 * are cleared, and that the main screen finishes while the authentication screen starts.
 */
package com.quaritec.massagechair.feature.authentication.signout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.MainActivity;
import com.quaritec.massagechair.feature.MainActivityTest;
import com.quaritec.massagechair.feature.authentication.AuthTestBase;
import com.quaritec.massagechair.feature.authentication.AuthenticationActivity;
import com.quaritec.massagechair.feature.network.CognitoSession;
import com.quaritec.massagechair.feature.repository.DataRepository;
import com.quaritec.massagechair.util.AppToken;

import org.junit.Test;

public class SignOutFragmentTest extends AuthTestBase {

    @Test
    public void signOutEndsSessionDisablesPushClearsStateAndShowsEntry() {
        backend.addUser("ann@chair.test", "Passw0rd", "Ann", "Lee");
        signIn("ann@chair.test");
        // The session is captured before signing out, because AppToken.getInstance() returns null
        // afterwards and its access and refresh tokens are needed to ask the backend whether they
        // are still signed in.
        CognitoSession session = AppToken.getInstance();
        // Push is switched on in the backend record so that the sign-out can be seen turning it
        // off.
        backend.user("ann@chair.test").pushEnabled = true;
        MainActivity main = MainActivityTest.launch();
        click(main, R.id.nav_sign_out);
        click(main, R.id.tv_sign_out_ok);
        awaitStarted(AuthenticationActivity.class);
        // The logout and the push request race; the id token outlives sign-out, so push ends either way.
        await(() -> !backend.user("ann@chair.test").pushEnabled);
        assertFalse(backend.isSignedIn(session.getAccessToken(), session.getRefreshToken()));
        assertNull(AppToken.getInstance());
        assertNull(DataRepository.getUserProfile());
        assertTrue(main.isFinishing());
    }
}
