/*
 * Runs the pairing screen against a StandInChair installed before each test, with the GPS provider
 * enabled. open starts the command services and builds ChairPairingActivity. pickChair then opens
 * the device list the scan starts, taps its only entry and hands the result back to the paused
 * pairing screen, which must then show PairingDialog. Tests steer the chair through pairAnswer,
 * silent and dropLink. They check the outcome by the next started activity, the dialogs shown, the
 * service's saved chair details and the frames the chair received. Each wait goes through
 * StandInChair's pumpUntil or awaitStarted and is bounded in milliseconds.
 */
package com.quaritec.massagechair.feature.pairing;

import static chair.StandInChair.awaitStarted;
import static chair.StandInChair.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import backend.Backend;
import chair.StandInChair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.MainActivity;
import com.quaritec.massagechair.feature.authentication.common.Profile;
import com.quaritec.massagechair.feature.network.response.Token;
import com.quaritec.massagechair.feature.network.response.UserProfile;
import com.quaritec.massagechair.feature.repository.DataRepository;
import com.quaritec.massagechair.feature.storage.BLEEntry;
import com.quaritec.massagechair.feature.storage.SQLiteHelper;
import com.quaritec.massagechair.util.AppToken;
import com.quaritec.massagechair.feature.authentication.AuthenticationActivity;
import com.quaritec.massagechair.feature.common.CommandService;
import com.quaritec.massagechair.feature.dialog.PairingDialog;
import com.quaritec.massagechair.feature.dialog.PairingUnsuccessfulDialog;
import com.quaritec.massagechair.frontend.home.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Pairing jobs from the pairing screen with the stand-in chair: a new chair picked from the list,
 * a refused pairing, a pairing that times out, a lost link that leads back to pairing, and
 * pairing again while the service still holds a link.
 */
@RunWith(RobolectricTestRunner.class)
public class ChairPairingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInChair chair;
    /**
     * Set by open, and replaced in the lost-link test after that test destroys the first service.
     */
    private ServiceController<CommandService> cs;

    @Before
    public void setUp() {
        chair = StandInChair.install();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        chair.remove();
    }

    private static Dialog shownDialog(Class<? extends Dialog> cls) {
        // Only the latest dialog is examined, so an older dialog of the same class still showing
        // behind a newer one is not found.
        Dialog d = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is of the given class and still showing, so a dismissed
        // dialog counts as absent.
        return d != null && cls.isInstance(d) && d.isShowing() ? d : null;
    }

    /** Starts the services and opens the pairing screen, as HomeFragment does. */
    private ActivityController<ChairPairingActivity> open() {
        cs = StandInChair.startServices();
        return Robolectric.buildActivity(ChairPairingActivity.class).setup();
    }

    /** No saved chair is found, so the chair is picked in the list. */
    private ActivityController<ChairPairingActivity> pickChair(ActivityController<ChairPairingActivity> pairing) {
        // Waits up to 6000 ms for the scan to start the device list; a null intent fails the
        // assert below.
        Intent list = awaitStarted(DeviceListActivity.class, 6000);
        assertNotNull("no saved chair leads to the list", list);
        // The pairing screen is paused while the picker is in front and resumed only after it
        // receives the picker's result.
        pairing.pause();
        ActivityController<DeviceListActivity> picker = Robolectric.buildActivity(DeviceListActivity.class, list).setup();
        ListView lv = picker.get().findViewById(R.id.device_list_lv);
        // Waits until the scan has listed exactly one device, the StandInChair.
        assertTrue(pumpUntil(() -> lv.getAdapter().getCount() == 1, 3000));
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        ShadowActivity shadow = shadowOf(pairing.get());
        // The picker's result intent is fed back under the intent that started the list, so it
        // matches that request.
        shadow.receiveResult(list, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        pairing.resume();
        assertNotNull(shownDialog(PairingDialog.class));
        return pairing;
    }

    @Test
    public void pairsNewChairPickedFromTheList() {
        pickChair(open());

        // With no session stored, a paired chair leads to AuthenticationActivity with the paired
        // flag set.
        Intent next = awaitStarted(AuthenticationActivity.class, 10000);
        assertNotNull("signed out: the entry screen follows", next);
        assertTrue(next.getBooleanExtra(AuthenticationActivity.PAIRED_MESSAGE, false));
        // The service should hold exactly one saved entry, carrying the chair's address and name.
        assertTrue(pumpUntil(() -> cs.get().getAllBTDetails().size() == 1, 5000));
        assertEquals(StandInChair.ADDRESS, cs.get().getAllBTDetails().get(0).getAddress());
        assertEquals(StandInChair.NAME, cs.get().getAllBTDetails().get(0).getName());
        // The tests below treat this frame as the sign that a pair request went out, and the chair
        // must have received it here.
        assertTrue(chair.frames().contains("C315FF29"));
        assertEquals(0, chair.badFrames());
    }

    @Test
    public void reconnectsSavedChairUploadsItsUsageAndPairsAgainAfterUnpair() throws Exception {
        // This test starts its own Backend because the signed-in path uploads the chair's usage to
        // it.
        Backend backend = Backend.start();
        System.setProperty("api.url", backend.url());
        try {
            backend.addUser("amy@chair.test", "Passw0rd", "Amy", "Lee");
            AppToken.save(new Gson().fromJson(backend.signIn("amy@chair.test", 3600), Token.class));
            Profile.setLoginType(app, "email");
            UserProfile profile = new UserProfile();
            profile.setFirstName("Amy");
            DataRepository.saveUserProfile(profile);
            // Counters 1 to 18 get 300 to 317, so the upload's OS868-1 should read 300 and
            // OS868-18 should read 317.
            for (int i = 0; i < 18; i++) {
                chair.usageB[i] = 300 + i;
            }
            chair.usageA[1] = 7;    // the manual program's counter
            // A row for the chair in the BLE table makes it a saved chair, so the list is skipped
            // and the chair is linked directly.
            ContentValues row = new ContentValues();
            row.put(BLEEntry.COLUMN_NAME_GIVEN_ID, StandInChair.NAME);
            row.put(BLEEntry.COLUMN_NAME_ADDRESS, StandInChair.ADDRESS);
            row.put(BLEEntry.COLUMN_NAME_RSSI, -55);
            SQLiteDatabase db = new SQLiteHelper(app).getWritableDatabase();
            db.insert(BLEEntry.TABLE_NAME, null, row);
            db.close();

            open();
            // Signed in with a saved chair, pairing leads to MainActivity instead of the entry
            // screen.
            Intent main = awaitStarted(MainActivity.class, 10000);
            assertNotNull("signed in: the main screen follows", main);
            // The usage upload follows the link, and up to 5000 ms is allowed for it to arrive.
            assertTrue(pumpUntil(() -> !backend.user("amy@chair.test").usage.isEmpty(), 5000));
            JsonObject usage = backend.user("amy@chair.test").usage.get(0).getAsJsonObject("jsonToUpload");
            assertEquals("7", usage.get("OS868-A").getAsString());
            assertEquals("300", usage.get("OS868-1").getAsString());
            assertEquals("317", usage.get("OS868-18").getAsString());
            // Open pairing is closed on the next frame, before the usage reads.
            assertTrue(String.join(" ", chair.frames()).contains("C00000000010D0 C20000000010D2 C313FF2F C314FF28"));

            // My chair → Unpair leaves the link up; pairing again from the welcome screen links
            // the saved chair anew on its first attempt.
            ActivityController<MainActivity> signedIn = Robolectric.buildActivity(MainActivity.class, main).setup();
            // Opens My chair through its navigation item and idles, so the fragment is shown
            // before the unpair row is clicked.
            signedIn.get().findViewById(R.id.nav_my_chair).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            signedIn.get().findViewById(R.id.ll_unpair).performClick();
            // Confirms the unpair dialog, after which WelcomeActivity must start.
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_dashboard_unpair_yes_btn).performClick();
            assertNotNull(awaitStarted(WelcomeActivity.class, 1000));
            // The main screen is torn down so it does not keep running beside the new pairing
            // screen.
            signedIn.pause().stop().destroy();
            // The frames sent so far are counted, so the check below looks only at frames from the
            // new pairing.
            int sent = chair.frames().size();
            Robolectric.buildActivity(ChairPairingActivity.class).setup();
            assertNotNull(awaitStarted(MainActivity.class, 10000));
            assertTrue(chair.frames().subList(sent, chair.frames().size()).contains("C00000000010D0"));
        } finally {
            AppToken.clear();   // its cached session is static and would outlive this test
            backend.stop();
            System.clearProperty("api.url");
        }
    }

    @Test
    public void refusedPairingCanBeTriedAgain() {
        // REFUSE makes the chair decline the pair request.
        chair.pairAnswer = StandInChair.REFUSE;
        ActivityController<ChairPairingActivity> pairing = pickChair(open());
        assertTrue(pumpUntil(() -> shownDialog(PairingUnsuccessfulDialog.class) != null, 10000));
        // A refused pairing leaves no chair details saved in the service.
        assertTrue(cs.get().getAllBTDetails().isEmpty());

        // Try again: a new scan, the list again, and this time the chair accepts.
        chair.pairAnswer = StandInChair.ACCEPT;
        // Try again restarts the scan, so pickChair can run again on the same pairing screen.
        shownDialog(PairingUnsuccessfulDialog.class).findViewById(R.id.tv_pairing_unsuccessful_try_again_btn).performClick();
        pickChair(pairing);
        assertNotNull(awaitStarted(AuthenticationActivity.class, 10000));
        // The earlier drop no longer counts once the chair is linked again.
        assertFalse(CommandService.getIsBtDisconnected());
    }

    @Test
    public void silentChairFailsAndCancelLeavesThenPairingAgainReachesTheList() {
        // A silent chair answers no frame at all.
        chair.silent = true;
        ActivityController<ChairPairingActivity> pairing = pickChair(open());
        // Four unanswered frames count as a failed pairing; no pair request was ever sent.
        assertTrue(pumpUntil(() -> shownDialog(PairingUnsuccessfulDialog.class) != null, 10000));
        assertFalse(chair.frames().contains("C315FF29"));

        shownDialog(PairingUnsuccessfulDialog.class).findViewById(R.id.tv_pairing_unsuccessful_cancel_btn).performClick();
        assertTrue(pairing.get().isFinishing());
        // Cancel ends the service's worker, which reports the link as gone.
        assertTrue(pumpUntil(CommandService::getIsBtDisconnected, 3000));

        // Pairing again while the service still holds that link: the scan runs at once.
        pairing.pause().stop().destroy();
        Robolectric.buildActivity(ChairPairingActivity.class).setup();
        assertNotNull(awaitStarted(DeviceListActivity.class, 6000));
    }

    @Test
    public void unansweredPairRequestTimesOutAndCanBeLeftForLater() {
        // IGNORE makes the chair receive the pair request without answering it.
        chair.pairAnswer = StandInChair.IGNORE;
        ActivityController<ChairPairingActivity> pairing = pickChair(open());
        // Waits until the pair request has been sent; no failure dialog may be up before the
        // timeout.
        assertTrue(pumpUntil(() -> chair.frames().contains("C315FF29"), 10000));
        assertNull(shownDialog(PairingUnsuccessfulDialog.class));

        // Idling the main looper for PAIRING_TIMEOUT_MS runs the pairing timeout without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ChairPairingActivity.PAIRING_TIMEOUT_MS));
        assertTrue(pumpUntil(() -> shownDialog(PairingUnsuccessfulDialog.class) != null, 3000));
        // After the timeout, the link to the chair is closed.
        assertTrue(pumpUntil(() -> !chair.isConnected(), 3000));

        shownDialog(PairingUnsuccessfulDialog.class).findViewById(R.id.tv_pairing_unsuccessful_later_btn).performClick();
        assertTrue(pairing.get().isFinishing());
        // Later finishes the screen with no chair saved.
        assertTrue(cs.get().getAllBTDetails().isEmpty());
    }

    @Test
    public void lostLinkLeadsToDisconnectedScreenAndPairingAgain() {
        pickChair(open());
        Intent entry = awaitStarted(AuthenticationActivity.class, 10000);
        assertTrue(pumpUntil(() -> cs.get().getAllBTDetails().size() == 1, 5000));
        // The entry screen is built so an open screen exists for the link loss to close.
        ActivityController<AuthenticationActivity> open = Robolectric.buildActivity(AuthenticationActivity.class, entry).setup();

        // dropLink cuts the link from the chair's side.
        chair.dropLink();
        Intent lost = awaitStarted(BtDisconnectedActivity.class, 5000);
        assertNotNull("the open screen leaves for the disconnected screen", lost);
        assertTrue(open.get().isFinishing());

        ActivityController<BtDisconnectedActivity> disconnected = Robolectric.buildActivity(BtDisconnectedActivity.class, lost).setup();
        // The disconnected screen asks for CommandService to stop; the test then destroys the
        // controller itself, after which the disconnected flag reads false.
        assertEquals(CommandService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        cs.destroy();
        assertFalse(CommandService.getIsBtDisconnected());

        // Pairing again: the saved chair is found by the scan and linked at once.
        cs = StandInChair.startServices();
        // A new service is started before Pair is clicked, so the new pairing screen has one to
        // use.
        disconnected.get().findViewById(R.id.tv_bt_disconnected_pair_btn).performClick();
        Intent pairAgain = awaitStarted(ChairPairingActivity.class, 1000);
        Robolectric.buildActivity(ChairPairingActivity.class, pairAgain).setup();
        assertTrue(pumpUntil(chair::isConnected, 5000));
        assertNotNull(awaitStarted(AuthenticationActivity.class, 10000));
    }
}
