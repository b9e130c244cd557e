package com.quaritec.massagechair.feature.authentication.signout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.MainActivity;
import com.quaritec.massagechair.feature.MainActivityTest;
import com.quaritec.massagechair.feature.authentication.AuthTestBase;
import com.quaritec.massagechair.feature.authentication.AuthenticationActivity;
import com.quaritec.massagechair.feature.repository.DataRepository;
import com.quaritec.massagechair.util.AppToken;

import org.junit.Test;

public class SignOutFragmentTest extends AuthTestBase {

    @Test
    public void signOutEndsSessionClearsStateAndShowsEntry() {
        backend.addUser("ann@chair.test", "Passw0rd", "Ann", "Lee");
        signIn("ann@chair.test");
        String idToken = AppToken.getInstance().getIdToken();
        MainActivity main = MainActivityTest.launch();
        click(main, R.id.nav_sign_out);
        click(main, R.id.tv_sign_out_ok);
        awaitStarted(AuthenticationActivity.class);
        await(() -> backend.requests.toString().contains("disableendpoint"));
        assertFalse(backend.isLive(idToken));
        assertNull(AppToken.getInstance());
        assertNull(DataRepository.getUserProfile());
        assertTrue(main.isFinishing());
    }
}
