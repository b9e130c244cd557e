/*
 * Drives the app's network code directly against a Backend started for each test.
 * RetrofitInstance.API_URL is set to that backend's URL before the OsimApi client is built. signIn
 * stores a parsed Token as the app session with a chosen lifetime, so each test can pick a session
 * that is fresh (3600 s) or near expiry (60 s). Background calls are awaited by polling the
 * backend's user record while idling the main looper. Teardown stops the backend and clears the
 * property.
 */
package com.quaritec.massagechair.feature.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quaritec.massagechair.feature.authentication.common.Profile;
import com.quaritec.massagechair.feature.authentication.common.TokenAuth;
import com.quaritec.massagechair.feature.network.response.Token;
import com.quaritec.massagechair.feature.notification.PushNotificationManager;
import com.quaritec.massagechair.feature.program.ProgramUsage;
import com.quaritec.massagechair.util.AppSetting;
import com.quaritec.massagechair.util.AppToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The network layer against the stand-in backend: the server records OsimApiHelper makes, the
 * TokenAuth gate, the two token reply shapes and the push token calls, all through the real
 * RetrofitInstance pointed at the stub by the api.url setting.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private static final String EMAIL = "ann@chair.test";
    private Backend backend;
    private Backend.User user;
    private Context context;
    private OsimApi osimApi;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        // Set before getRetrofitInstance is called below, so the client is built for this
        // backend's URL.
        System.setProperty(RetrofitInstance.API_URL, backend.url());
        context = RuntimeEnvironment.getApplication();
        user = backend.addUser(EMAIL, "Passw0rd", "Ann", "Lee");
        osimApi = RetrofitInstance.getRetrofitInstance().create(OsimApi.class);
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty(RetrofitInstance.API_URL);
    }

    private Token signIn(long ttlSeconds) {
        // The lifetime in seconds sets how close to expiry the stored session is: the tests below
        // use 60 for a session near expiry and 3600 for a valid one.
        Token token = new Gson().fromJson(backend.signIn(EMAIL, ttlSeconds), Token.class);
        AppToken.save(token);
        Profile.setLoginType(context, "email");
        return token;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, idling the main looper each round so results posted to
        // it get delivered.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Fills each Integer field of ProgramUsage with 1, 2, 3 and so on, in the order
     * getDeclaredFields returns them; fields of other types stay unset.
     */
    private static ProgramUsage usage() throws IllegalAccessException {
        ProgramUsage usage = new ProgramUsage();
        int count = 1;
        for (Field field : ProgramUsage.class.getDeclaredFields()) {
            if (field.getType() == Integer.class) {
                field.setAccessible(true);
                field.set(usage, count++);
            }
        }
        return usage;
    }

    private static JsonObject record(List<JsonObject> records, String programId) {
        for (JsonObject record : records) {
            if (record.get("programId").getAsString().equals(programId)) return record;
        }
        // Throws AssertionError rather than returning null, so a missing record fails the test
        // with the id named.
        throw new AssertionError("no record for " + programId);
    }

    @Test
    public void osimApiHelperRecordsUsageTrialAndDownload() throws Exception {
        signIn(3600);
        // The serial number is read when the trial record is built, and it appears there as
        // productSerialNumber.
        AppSetting.setProductSerialNumber(context, "SN868X0001");

        OsimApiHelper.recordProgramUsage(usage());
        OsimApiHelper.recordTrialStatus(context, "P-02", "4.99");
        OsimApiHelper.recordDownloadStatus(context, "P-01", true);
        // The three calls run asynchronously, and together they should yield one usage upload and
        // two purchase records.
        await(() -> user.usage.size() == 1 && user.purchases.size() == 2);

        JsonObject upload = user.usage.get(0);
        assertEquals(4, upload.get("appId").getAsInt());
        // The value 1 set by usage() is expected under the key OS868-A in the uploaded readings.
        assertEquals("1", upload.getAsJsonObject("jsonToUpload").get("OS868-A").getAsString());
        JsonObject trial = record(user.purchases, "P-02");
        assertTrue(trial.get("trialStarted").getAsBoolean());
        assertFalse(trial.get("purchased").getAsBoolean());
        // A trial and a free download are told apart by their receipt numbers,
        // TRIAL-FREEDOWNLOADED here and PAY-FREEDOWNLOADED below.
        assertEquals("TRIAL-FREEDOWNLOADED", trial.get("receiptNumber").getAsString());
        assertEquals("SN868X0001", trial.get("productSerialNumber").getAsString());
        assertEquals("email", trial.get("loginType").getAsString());
        JsonObject download = record(user.purchases, "P-01");
        assertTrue(download.get("freeDownloaded").getAsBoolean());
        assertTrue(download.get("purchased").getAsBoolean());
        assertEquals("PAY-FREEDOWNLOADED", download.get("receiptNumber").getAsString());
    }

    /** Usage uploads use the stored session as it is: one close to expiry drops the upload. */
    @Test
    public void usageUploadIsDroppedWhenSessionNearExpiry() throws Exception {
        signIn(60);
        OsimApiHelper.recordProgramUsage(usage());
        // Waits briefly for any upload that might still go out; with a 60 s session, none should
        // reach the backend.
        Thread.sleep(300);
        assertTrue(user.usage.isEmpty());
        // The request log is checked as well, so the test also fails if an upload request reached
        // the backend but was rejected.
        assertFalse(backend.requests.toString().contains("newuploadreading"));
    }

    @Test
    public void tokenAuthEmitsStoredTokenWhileValid() {
        Token stored = signIn(3600);
        // A 3600 s session is valid, so auth emits the stored token and no refresh request appears
        // in the log.
        assertEquals(stored.getIdToken(), TokenAuth.auth(context).blockingFirst().getIdToken());
        assertFalse(backend.requests.toString().contains("/oauth2/token"));
    }

    @Test
    public void tokenAuthRefreshesAndSavesTokenNearExpiry() {
        Token old = signIn(60);
        // A 60 s session is near expiry, so auth refreshes it through the backend.
        Token token = TokenAuth.auth(context).blockingFirst();

        assertNotEquals(old.getIdToken(), token.getIdToken());
        // The refresh returns a new id token but keeps the same refresh token.
        assertEquals(old.getRefreshToken(), token.getRefreshToken());
        assertTrue(backend.isLive(token.getIdToken()));
        CognitoSession saved = AppToken.getInstance();
        assertEquals(token.getIdToken(), saved.getIdToken());
        // The refreshed session is saved and passes the same validity threshold that triggered the
        // refresh.
        assertTrue(saved.isValidForThreshold());
    }

    /** No stored token, or a refresh the server refuses after sign-out, ends in an error. */
    @Test
    public void tokenAuthFailsWithoutTokenOrAfterSignOut() {
        AppToken.clear();
        // With no session stored at all, auth ends in an error.
        assertTrue(failed(TokenAuth.auth(context)));

        Token token = signIn(60);
        JsonObject logout = new JsonObject();
        logout.addProperty("accessToken", token.getAccessToken());
        // Sign-out goes through OsimApi directly and leaves the stored 60 s session in place, so
        // the next auth must try a refresh that the server now refuses.
        assertEquals(1, (int) osimApi.logout(RequestHelper.create(logout)).blockingGet().getMessageCode());
        assertFalse(backend.isSignedIn(token.getAccessToken(), token.getRefreshToken()));
        assertTrue(failed(TokenAuth.auth(context)));
    }

    private static boolean failed(io.reactivex.Observable<Token> auth) {
        try {
            // blockingFirst rethrows an error from the stream as a RuntimeException, so any
            // emitted error counts as a failure.
            auth.blockingFirst();
            return false;
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** The sign-in reply (camelCase with messageCode) and the OAuth2 reply (snake_case) both fill Token. */
    @Test
    public void tokenParsesSignInAndOAuthReplies() throws Exception {
        JsonObject login = new JsonObject();
        login.addProperty("email", EMAIL);
        login.addProperty("password", "Passw0rd");
        Token signedIn = osimApi.login(RequestHelper.create(login)).blockingGet();
        assertEquals(1, (int) signedIn.getMessageCode());
        assertTrue(backend.isLive(signedIn.getIdToken()));
        // The sign-in reply is camelCase and carries messageCode, and its three tokens form a
        // session that passes the threshold.
        assertTrue(new CognitoSession(signedIn.getIdToken(), signedIn.getAccessToken(), signedIn.getRefreshToken()).isValidForThreshold());

        String location;
        // Redirects are not followed, so the Location header carrying the authorization code can
        // be read.
        try (Response response = new OkHttpClient.Builder().followRedirects(false).build().newCall(new Request.Builder()
                .url(backend.url() + "/oauth2/authorize?redirect_uri=com.quaritec.ulove.ui%3A%2F%2Floginpage&response_type=code")
                .build()).execute()) {
            location = response.header("Location");
        }
        // Takes everything after "code=": a Location ending in ?code=abc gives abc, which holds
        // only while code is the last query parameter.
        String code = location.substring(location.indexOf("code=") + 5);
        Token oauth = osimApi.getToken("authorization_code", "YOUR_COGNITO_CLIENT_ID", "com.quaritec.ulove.ui://loginpage", code)
                .blockingGet();
        // The OAuth2 reply has no messageCode, so that field stays null after parsing.
        assertNull(oauth.getMessageCode());
        assertTrue(backend.isLive(oauth.getIdToken()));
        // Splitting on dots checks that the access token has three parts, as a JWT does.
        assertTrue(oauth.getAccessToken().split("\\.").length == 3 && oauth.getRefreshToken() != null);
    }

    /** Sign-in registers this device's stored push token; sign-out disables it with the token read before clearing. */
    @Test
    public void pushTokenRegisteredThenDisabledOnSignOut() throws Exception {
        Token token = signIn(3600);
        // The push token has to be stored before registering, since registration sends the stored
        // value.
        AppSetting.setFirebaseDeviceToken(context, "fcm-device-1");
        PushNotificationManager.registerDeviceToken(token);
        await(() -> user.pushEnabled && user.deviceTokens.contains("fcm-device-1"));

        // The await below shows the disable still reaches the backend even though the session is
        // cleared right after the call returns.
        PushNotificationManager.disableSnsEndpoint();
        AppToken.clear();
        await(() -> !user.pushEnabled);
    }
}
