/*
 * Checks that Profile reads the signed-in user from three sources: the login type it was given,
 * the user id from the saved token's claims, and email and name from the profile saved in
 * DataRepository. With none of them set, each getter returns "" rather than null.
 */
package com.quaritec.massagechair.feature.authentication.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import com.quaritec.massagechair.feature.network.response.Token;
import com.quaritec.massagechair.feature.network.response.UserProfile;
import com.quaritec.massagechair.feature.repository.DataRepository;
import com.quaritec.massagechair.util.AppToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Nothing stored reads as "", never null; once signed in the values come from the stores. */
    @Test
    public void readsSignedInUserFromStores() {
        Context context = RuntimeEnvironment.getApplication();
        AppToken.clear(); // its session cache is static and outlives the previous test
        assertEquals("", Profile.getLoginType(context));
        assertEquals("", Profile.getUserId(context));
        assertEquals("", Profile.getEmail(context));

        Profile.setLoginType(context, "facebook");
        // The middle segment of a three-part token carries the claims as URL-safe Base64 without
        // padding or wrapping; its sub claim is what getUserId returns.
        String payload = Base64.encodeToString("{\"sub\":\"user-7\",\"exp\":4102444800}".getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        AppToken.save(new Token("e30." + payload + ".c2ln", "e30." + payload + ".c2ln", "refresh"));
        UserProfile profile = new UserProfile();
        profile.setEmail("ann@chair.test");
        profile.setFirstName("Ann");
        profile.setLastName("Lee");
        DataRepository.saveUserProfile(profile);

        assertEquals("facebook", Profile.getLoginType(context));
        assertEquals("user-7", Profile.getUserId(context));
        assertEquals("ann@chair.test", Profile.getEmail(context));
        // The user name is the first and last name joined by one space.
        assertEquals("Ann Lee", Profile.getUserName(context));
    }
}
