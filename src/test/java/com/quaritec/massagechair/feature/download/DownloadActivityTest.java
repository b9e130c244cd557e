/*
 * Each test prepares the chair and backend state through StoreTestBase (connectChair, record,
 * chair, purchases), opens DownloadActivity and works its program list. tap selects a row and
 * reads the two action buttons, label turns a hidden button into "-", shown searches every shown
 * dialog, and awaitRecord waits for a purchase record. The chair's stored programs and the
 * backend's purchase records are read back as the results. Every controller opened goes into
 * opened, so the @After method tears each one down in lifecycle order.
 */
package com.quaritec.massagechair.feature.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.dialog.ConfirmTrialDialog;
import com.quaritec.massagechair.feature.dialog.FailedGeneralDialog;
import com.quaritec.massagechair.feature.dialog.ResendProgramDialog;
import com.quaritec.massagechair.feature.dialog.TransferSuccessfulDialog;
import com.quaritec.massagechair.feature.payment.PaymentActivity;
import com.quaritec.massagechair.feature.payment.alipay.PayDemoActivity;
import com.quaritec.massagechair.util.AppSetting;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The program store against the stand-in backend and chair: the catalogue with the chair's
 * slots and the actions each program offers, free download and restore, trial, a paid purchase
 * and the resend of a transfer that did not finish.
 */
public class DownloadActivityTest extends StoreTestBase {

    /**
     * Tests that build a store without openStore still add its controller here, so it is destroyed
     * after the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        // Closing resets the store's static first-connection flag for the next test.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the store and waits for the catalogue with the chair's slot status. */
    private DownloadActivity openStore() {
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        opened.add(controller);
        RecyclerView list = controller.get().findViewById(R.id.udeluxe_massage_program_list_view);
        // Waits for exactly three visible rows, which matches the three-program catalogue these
        // tests use. The short-screen test waits for any rows instead.
        await(() -> list.getAdapter() != null && list.getChildCount() == 3);
        return controller.get();
    }

    private static View row(DownloadActivity store, int position) {
        RecyclerView list = store.findViewById(R.id.udeluxe_massage_program_list_view);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // works only for on-screen positions.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a program and returns the labels of its two actions, "-" for a hidden one. */
    private static String tap(DownloadActivity store, int position) {
        row(store, position).performClick();
        // Both buttons change their text by program. For example, the cancel position shows
        // "Trial" for a program that has a trial, and the download position shows "Buy $4.99",
        // "Restore" or "Download".
        return label(store, R.id.tv_chair_pair_act_cancel_btn) + "|" + label(store, R.id.tv_chair_pair_act_download_btn);
    }

    private static String label(Activity activity, int id) {
        // Anything other than VISIBLE, whether INVISIBLE or GONE, reads as "-".
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? text(activity, id) : "-";
    }

    private static boolean inChairIcon(DownloadActivity store, int position) {
        return row(store, position).findViewById(R.id.iv_pg_in_chair_dl).getVisibility() == View.VISIBLE;
    }

    private static <T extends Dialog> T shown(Class<T> type) {
        // Goes through every dialog shown, not just the latest, because a later dialog can be open
        // above the wanted one. It returns the first of the type that is still showing, or null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return type.cast(dialog);
            }
        }
        return null;
    }

    private JsonObject awaitRecord(String programId) {
        await(() -> purchases().stream().anyMatch(p -> p.get("programId").getAsString().equals(programId)));
        // Returns the first record with that program id once one exists, not necessarily the
        // newest.
        return purchases().stream().filter(p -> p.get("programId").getAsString().equals(programId)).findFirst().get();
    }

    @Test
    public void catalogueShowsChairSlotsAndTheActionsByPriceAndStatus() {
        connectChair();
        record("P-03", false, true, "2024-03-01 10:00:00");
        DownloadActivity store = openStore();
        assertEquals("Morning Stretch", text(row(store, 0), R.id.txtname));
        // Row 0's icon is visible while the chair lacks program 1. It is hidden after fillSlot(1),
        // and also after program 1 is downloaded in the later tests.
        assertTrue(inChairIcon(store, 0));
        assertEquals("Cancel|Download", tap(store, 0));
        assertEquals("Morning Stretch", text(store, R.id.txtTitle));
        // With no record for P-02, row 1 offers Trial and a purchase at $4.99. With P-03 recorded
        // as above, row 2 offers Restore instead of a purchase.
        assertEquals("Trial|Buy $4.99", tap(store, 1));
        assertEquals("Cancel|Restore", tap(store, 2));

        chair.fillSlot(1);
        record("P-02", true, false, "2024-03-02 10:00:00");
        // The first store is removed from opened before it is destroyed, so it is not torn down
        // again after the test. The reopened store then reflects the filled slot and the new P-02
        // record.
        opened.remove(0).pause().stop().destroy();
        store = openStore();
        assertFalse(inChairIcon(store, 0));
        assertEquals("-|-", tap(store, 0));
        // Once P-02 is recorded this way, Trial is no longer offered and the first button reverts
        // to Cancel.
        assertEquals("Cancel|Buy $4.99", tap(store, 1));
    }

    @Test
    public void catalogueThatCannotBeFetchedShowsTheFailure() {
        connectChair();
        System.setProperty("api.url", "http://127.0.0.1:1");
        opened.add(Robolectric.buildActivity(DownloadActivity.class).setup());
        await(() -> shown(FailedGeneralDialog.class) != null);
    }

    @Test
    @Config(qualifiers = "h120dp")
    public void aRowScrolledOffScreenCanBeCancelledAndSent() {
        connectChair();
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        opened.add(controller);
        DownloadActivity store = controller.get();
        RecyclerView list = store.findViewById(R.id.udeluxe_massage_program_list_view);
        await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        assertEquals("Cancel|Download", tap(store, 0));
        list.scrollBy(0, 1000);
        assertNull(list.findViewHolderForAdapterPosition(0));
        click(store, R.id.tv_chair_pair_act_cancel_btn);
        // Cancel must work after the selected row's view holder is gone, and it hides the detail
        // panel as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, store.findViewById(R.id.ll_download_list_adapter_detail_lout).getVisibility());

        list.scrollBy(0, -1000);
        tap(store, 0);
        click(store, R.id.tv_chair_pair_act_download_btn);
        // The row is scrolled away while the transfer runs. Scrolling back rebinds row 0, which
        // must already show the program as held by the chair.
        list.scrollBy(0, 1000);
        await(() -> chair.hasProgram(1) && shown(TransferSuccessfulDialog.class) != null);
        list.scrollBy(0, -1000);
        assertFalse(inChairIcon(store, 0));
    }

    @Test
    public void freeDownloadAndRestoreReachTheChairAndAreRecorded() {
        connectChair();
        record("P-03", false, true, "2024-03-01 10:00:00");
        DownloadActivity store = openStore();
        tap(store, 0);
        click(store, R.id.tv_chair_pair_act_download_btn);
        await(() -> chair.hasProgram(1) && shown(TransferSuccessfulDialog.class) != null);
        assertEquals("You can now enjoy the program Morning Stretch on your massage chair.",
                text(shown(TransferSuccessfulDialog.class).getWindow().getDecorView(), R.id.tv_transferring_successfully_msg));
        // The file written to the chair for program 1 is 64 bytes long.
        assertEquals(64, chair.datFile(1).length);
        assertFalse(inChairIcon(store, 0));
        assertTrue(awaitRecord("P-01").get("freeDownloaded").getAsBoolean());

        // The first success dialog is dismissed so that shown() finds the one for the restore
        // rather than this one.
        shown(TransferSuccessfulDialog.class).dismiss();
        tap(store, 2);
        click(store, R.id.tv_chair_pair_act_download_btn);
        await(() -> chair.hasProgram(3) && shown(TransferSuccessfulDialog.class) != null);
        await(() -> purchases().size() == 3);
        // The three records are P-03 from record(), P-01 from the free download, and the restore.
        // Reading index 2 relies on records being returned in the order they were added.
        JsonObject restore = purchases().get(2);
        assertEquals("P-03", restore.get("programId").getAsString());
        assertEquals("PAY-FREEDOWNLOADED", restore.get("receiptNumber").getAsString());
        assertTrue(restore.get("purchased").getAsBoolean());
    }

    @Test
    public void trialSendsTheTrialFormAndRecordsTheTrial() {
        connectChair();
        DownloadActivity store = openStore();
        tap(store, 1);
        // On the trial row the cancel-position button is the Trial button, so this opens the trial
        // confirmation.
        click(store, R.id.tv_chair_pair_act_cancel_btn);
        ConfirmTrialDialog confirm = shown(ConfirmTrialDialog.class);
        assertNotNull(confirm);
        confirm.findViewById(R.id.tv_confirm_trial_prog).performClick();

        await(() -> chair.hasProgram(2));
        assertTrue(chair.isTrial(2));
        JsonObject trial = awaitRecord("P-02");
        assertTrue(trial.get("trialStarted").getAsBoolean());
        assertEquals("TRIAL-FREEDOWNLOADED", trial.get("receiptNumber").getAsString());
    }

    @Test
    public void paidPurchaseIsRecordedThenSentToTheChair() {
        connectChair(1);
        DownloadActivity store = openStore();
        // Without a P-03 record, row 2 offers a purchase at $2.99 instead of Restore.
        assertEquals("Cancel|Buy $2.99", tap(store, 2));
        click(store, R.id.tv_chair_pair_act_download_btn);
        Intent buy = shadowOf(store).getNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), buy.getComponent().getClassName());

        ActivityController<PaymentActivity> payment = Robolectric.buildActivity(PaymentActivity.class, buy).setup();
        // The OK button is clicked both before and after Alipay is chosen, and the Alipay screen
        // is taken from the started activities after the second click.
        click(payment.get(), R.id.tv_ok_btn);
        click(payment.get(), R.id.rb_purchase_confirm_alipay);
        click(payment.get(), R.id.tv_ok_btn);
        Intent alipay = shadowOf(payment.get()).getNextStartedActivityForResult().intent;
        assertEquals(PayDemoActivity.class.getName(), alipay.getComponent().getClassName());
        // No purchase is recorded before the Alipay screen returns a result.
        assertTrue("unpaid so far", purchases().isEmpty());
        shadowOf(payment.get()).receiveResult(alipay, Activity.RESULT_OK, null);
        assertTrue(awaitRecord("P-03").get("purchased").getAsBoolean());
        await(payment.get()::isFinishing);

        // The store receives the payment screen's own result code for the buy request, and that
        // result is what starts the transfer to the chair.
        shadowOf(store).receiveResult(buy, shadowOf(payment.get()).getResultCode(), null);
        await(() -> chair.hasProgram(3) && shown(TransferSuccessfulDialog.class) != null);
        assertFalse(chair.isTrial(3));
        // The transfer after a paid purchase adds no record of its own beyond the purchase.
        assertEquals(1, purchases().size());
        shown(TransferSuccessfulDialog.class).dismiss();
        assertEquals("the chair's slots still hold after the purchase", "-|-", tap(store, 0));
    }

    @Test
    public void unfinishedTransferIsOfferedAgainAndSendingItCompletesIt() {
        // The unfinished transfer is set up before the chair connects and the store opens, so the
        // store offers to resend it as soon as it opens.
        leaveUnfinishedTransfer();
        connectChair();
        DownloadActivity store = openStore();
        ResendProgramDialog resend = shown(ResendProgramDialog.class);
        assertNotNull(resend);
        assertEquals("Morning Stretch was not sent to your chair. Send it now?",
                text(resend.getWindow().getDecorView(), R.id.tv_pg_not_sent_send_now_msg));
        resend.findViewById(R.id.tv_pg_not_sent_send_now_bt).performClick();

        await(() -> chair.hasProgram(1) && shown(TransferSuccessfulDialog.class) != null);
        // Completing the resend clears the stored transfer flag, so the offer is not shown again.
        assertFalse(AppSetting.getIsTransfer(app));
        assertTrue(awaitRecord("P-01").get("freeDownloaded").getAsBoolean());
    }
}
