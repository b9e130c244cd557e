package com.quaritec.massagechair.feature.authentication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import backend.Backend;

import com.google.gson.Gson;
import com.quaritec.massagechair.feature.authentication.common.Profile;
import com.quaritec.massagechair.feature.network.response.Token;
import com.quaritec.massagechair.util.AppToken;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the account screens' tests: the in-process stand-in backend, and waiting for
 * replies that arrive on worker threads while the main looper is pumped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AuthTestBase {

    protected static final String CHAIR = "00:11:22:33:44:55";
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        System.setProperty("api.url", backend.url());
    }

    /** AppToken caches its session in a static, which outlives the test's preferences. */
    @After
    public void stopBackend() {
        AppToken.clear();
        backend.stop();
        System.clearProperty("api.url");
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens a session for an existing account, as a finished e-mail sign-in leaves it. */
    protected void signIn(String email) {
        AppToken.save(new Gson().fromJson(backend.signIn(email, 3600), Token.class));
        Profile.setLoginType(app(), "email");
    }

    /**
     * Polls for up to 10 s. Each turn idles the main looper so replies posted from worker threads
     * run, then sleeps 20 ms to let those threads progress.
     */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after idling, so a result posted just before this turn is seen.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test instead of returning early.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the screen is started, skipping any other start before it. */
    protected static Intent awaitStarted(Class<?> screen) {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent intent;
            // Each call consumes a start. Starts of other screens before the wanted one are
            // discarded, and later starts stay queued.
            while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
                // Intents without a component never match.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
