/*
 * Runs the web sign-in flow with the in-process backend acting as the provider. authorize replays
 * the sign-in page's query against the backend and returns the redirect it answers with; the test
 * hands that redirect either to the dialog's WebView client or to LoginActivity as a deep-link
 * intent. The first test signs in a new identity, completes its profile, and then signs in again
 * through the deep link using the saved profile. The second test signs in an identity whose e-mail
 * already has an account and expects the error toast with the loading dialog closed.
 */
package com.quaritec.massagechair.feature.authentication.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.authentication.AuthTestBase;
import com.quaritec.massagechair.feature.authentication.common.Profile;
import com.quaritec.massagechair.feature.authentication.editprofile.UpdateProfileActivity;
import com.quaritec.massagechair.feature.barcode.ScanBarCodeActivity;
import com.quaritec.massagechair.feature.repository.DataRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

public class FacebookSignInTest extends AuthTestBase {

    /** Follows the sign-in page's query to the stand-in, which answers with the app's redirect. */
    private String authorize(String pageUrl) throws Exception {
        // Uses the encoded query so the page's parameters reach the backend exactly as the page
        // carried them.
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + "/oauth2/authorize?"
                + Uri.parse(pageUrl).getEncodedQuery()).openConnection();
        // Redirects are not followed, so the Location header holds the redirect target itself.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    @Test
    public void webRedirectCompletesProfileThenDeepLinkSignsIn() throws Exception {
        backend.setFacebookIdentity("fay@chair.test", "Fay", "Book");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(activity, R.id.fl_login_fb);
        // The sign-in WebView is the first child of the dialog's content view.
        WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();
        // true means the client took over the redirect itself instead of letting the WebView load
        // it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, authorize(page)));

        // Robolectric records started activities without launching them, so the recorded intent is
        // used to build the screen.
        UpdateProfileActivity update = Robolectric.buildActivity(UpdateProfileActivity.class,
                awaitStarted(UpdateProfileActivity.class)).setup().get();
        assertEquals("facebook", Profile.getLoginType(app()));
        type(update, R.id.tv_viewpro_user_last_name, "Booker");
        click(update, R.id.tv_my_pro_edit_pro);
        awaitStarted(ScanBarCodeActivity.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Saving marked the backend's record for this identity as complete before the app moved on
        // to scanning.
        assertTrue(backend.user("fay@chair.test").profileComplete);

        // A second authorize yields a fresh redirect for the deep-link path, since the first one
        // was already used.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(authorize(page)));
        ActivityController<LoginActivity> linked = Robolectric.buildActivity(LoginActivity.class, link).setup();
        awaitStarted(ScanBarCodeActivity.class);
        assertEquals("Booker", DataRepository.getUserProfile().getLastName());
        // Coming back to the screen must not exchange the spent code again.
        linked.pause().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusedFacebookSignInClosesLoadingDialog() throws Exception {
        backend.addUser("ann@chair.test", "Passw0rd", "Ann", "Lee");
        backend.setFacebookIdentity("ann@chair.test", "Ann", "Lee");
        // Only the query of the page URL reaches the backend, so any host serves here.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(authorize("https://login.example/oauth2/authorize?x=1")));
        Robolectric.buildActivity(LoginActivity.class, link).setup();
        await(() -> "Failed to login to facebook".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
