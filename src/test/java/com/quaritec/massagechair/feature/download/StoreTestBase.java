/*
 * Gives store tests a shared signed-in fixture. Before each test a fresh Backend is started and
 * the api.url system property is pointed at it. A user is then added and signed in, and the token,
 * login type and profile are saved where the app reads them. A test may then pair a StandInChair
 * with running services through connectChair, seed purchase records with record, or restore an
 * interrupted transfer's settings. After each test any chair is removed, the backend is stopped
 * and api.url is cleared, while the static helpers click, text and await drive views and pump
 * until a condition holds.
 */
package com.quaritec.massagechair.feature.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.Backend;
import chair.StandInChair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quaritec.massagechair.feature.authentication.common.Profile;
import com.quaritec.massagechair.feature.common.BtCmdHandler;
import com.quaritec.massagechair.feature.common.CommandService;
import com.quaritec.massagechair.feature.network.response.Token;
import com.quaritec.massagechair.feature.network.response.UserProfile;
import com.quaritec.massagechair.feature.repository.DataRepository;
import com.quaritec.massagechair.util.AppSetting;
import com.quaritec.massagechair.util.AppToken;
import com.quaritec.massagechair.util.FileUtil;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the store's tests: a user signed in to the stand-in backend as sign-in leaves
 * it (token, login type, stored profile) and, on request, the stand-in chair paired and linked.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestBase {

    /**
     * Used to create and sign in the user and to look up its records in record and purchases, so
     * all three refer to the same backend user.
     */
    protected static final String EMAIL = "ann@chair.test";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected Backend backend;
    protected StandInChair chair;
    protected ServiceController<CommandService> cs;

    @Before
    public void signIn() throws Exception {
        backend = Backend.start();
        // Set before any app code builds a request, so the app's network calls go to this test's
        // backend.
        System.setProperty("api.url", backend.url());
        backend.addUser(EMAIL, "Passw0rd", "Ann", "Lee");
        // The sign-in reply, valid for 3600 seconds, is parsed into Token and stored as the app's
        // session, so no sign-in screen is needed.
        AppToken.save(new Gson().fromJson(backend.signIn(EMAIL, 3600), Token.class));
        Profile.setLoginType(app, "email");
        UserProfile profile = new UserProfile();
        profile.setFirstName("Ann");
        profile.setLastName("Lee");
        DataRepository.saveUserProfile(profile);
        // Robolectric installs no content providers on its own, so the provider Picasso relies on
        // is registered here by hand under the app-prefixed authority.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.quaritec.massagechair.com.squareup.picasso");
    }

    @After
    public void tearDown() {
        // chair is set only by connectChair, so tests that never pair skip the removal.
        if (chair != null) {
            chair.remove();
        }
        backend.stop();
        System.clearProperty("api.url");
    }

    /** Pairs the stand-in chair, with programs already in the given slots, and keeps it linked. */
    protected void connectChair(int... filledSlots) {
        // Slots are filled before the services start, so those programs already exist on the chair
        // when a service first links to it.
        chair = StandInChair.install();
        for (int slot : filledSlots) {
            chair.fillSlot(slot);
        }
        cs = StandInChair.startServices();
        // An anonymous handler with no overrides is installed so the service has a handler even
        // though no screen has registered one.
        cs.get().setBtCmdHandler(new BtCmdHandler() {
        });
        chair.pairWith(cs.get());
    }

    /** A record on the backend as verifyPurchase leaves it. */
    protected void record(String programId, boolean trialStarted, boolean purchased, String dateTime) {
        JsonObject record = new JsonObject();
        record.addProperty("programId", programId);
        // The name is copied from the backend's program list; an id missing from that list makes
        // findFirst().get() throw NoSuchElementException.
        record.addProperty("programName", backend.programs().stream()
                .filter(p -> p.get("programId").getAsString().equals(programId)).findFirst().get()
                .get("programName").getAsString());
        record.addProperty("trialStarted", trialStarted);
        // freeDownloaded holds only when neither flag is set: (false, false) gives true, while
        // (true, false) or (false, true) gives false.
        record.addProperty("freeDownloaded", !trialStarted && !purchased);
        record.addProperty("purchased", purchased);
        record.addProperty("dateTime", dateTime);
        // Both this method and purchases() synchronize on backend, so neither ever sees the list
        // halfway through a change made by the other.
        synchronized (backend) {
            backend.user(EMAIL).purchases.add(record);
        }
    }

    /** The saved state of a free download of P-01 whose files arrived but never reached the chair. */
    protected void leaveUnfinishedTransfer() {
        // The transfer flag takes a name joined from the profile's first and last names, and the
        // URLs point at this test's backend so a resumed transfer downloads from it.
        AppSetting.setIsTransfer(app, "AnnLee");
        AppSetting.setProgramStatus(app, "Download");
        AppSetting.setProgramNotSendDatUrl(app, backend.url() + "/files/P-01.dat");
        AppSetting.setProgramNotSendBmpUrl(app, backend.url() + "/files/P-01.bmp");
        AppSetting.setProgramNotSendDatPath(app, FileUtil.getDatFilePath(app, "Morning Stretch.dat"));
        AppSetting.setProgramNotSendBmpPath(app, FileUtil.getBmpFilePath(app, "Morning Stretch.bmp"));
        AppSetting.setProgramId(app, "P-01");
        // The id without its prefix is saved separately: P-01 becomes 01.
        AppSetting.setProgramIdWithoutPrefix(app, "01");
        AppSetting.setProgramName(app, "Morning Stretch");
        AppSetting.setProgramPrice(app, "0.00");
        AppSetting.setIsPurchased(app, false);
    }

    /** The backend's purchase records of the user, as the app sent them. */
    protected List<JsonObject> purchases() {
        synchronized (backend) {
            // Returns a copy taken under the lock, so callers can iterate it while the backend
            // keeps adding records.
            return new ArrayList<>(backend.user(EMAIL).purchases);
        }
    }

    protected static void await(BooleanSupplier condition) {
        // Fails with "timed out" if the condition is still false after 20000 ms of pumping by
        // StandInChair.
        assertTrue("timed out", StandInChair.pumpUntil(condition, 20000));
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, so the caller sees its effects at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        // Searches from the decor view, so views anywhere in the window are found, not only those
        // in the content view.
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
