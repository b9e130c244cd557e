/*
 * Checks MassageProgramActivity against the backend and chair that StoreTestBase provides. Seeded
 * records must split into a purchased list and a trial list, newest first, and the not-sent banner
 * must resend an unfinished transfer. Each test seeds its state and connects the chair before
 * building the activity. It then polls with await, since the lists and the resend complete only
 * after the backend answers.
 */
package com.quaritec.massagechair.feature.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.dialog.FailedGeneralDialog;
import com.quaritec.massagechair.feature.download.StoreTestBase;
import com.quaritec.massagechair.util.AppSetting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * My programs: the user's purchased and trial programs from the backend, newest first, and the
 * banner that resends a transfer that did not finish.
 */
public class MassageProgramActivityTest extends StoreTestBase {

    /**
     * Joins each laid-out row as "name date;" in child order, so one string checks both which
     * programs are listed and their order.
     */
    private static String rows(RecyclerView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(text(row, R.id.txtItemName)).append(' ').append(text(row, R.id.txtItemID)).append(';');
        }
        return rows.toString();
    }

    @Test
    public void listsPurchasedAndTrialProgramsNewestFirstWithTheirDates() {
        // The records fall on 1, 2 and 5 March. The 5 March one must head the purchased list above
        // the 1 March one. Dates show day first, so 5 March reads 5/3/2024.
        record("P-03", false, true, "2024-03-01 10:00:00");
        record("P-02", true, false, "2024-03-02 11:00:00");
        record("P-01", false, false, "2024-03-05 12:00:00");
        connectChair();
        MassageProgramActivity activity = Robolectric.buildActivity(MassageProgramActivity.class).setup().get();
        RecyclerView purchased = activity.findViewById(R.id.mp_lv_my_prog_purchase);
        RecyclerView trials = activity.findViewById(R.id.mp_lv_my_prog_trial);
        await(() -> purchased.getChildCount() == 2 && trials.getChildCount() == 1);

        assertEquals("Morning Stretch 5/3/2024;Night Calm 1/3/2024;", rows(purchased));
        assertEquals("Deep Tissue 2/3/2024;", rows(trials));
        assertEquals(View.GONE, activity.findViewById(R.id.mp_fl_my_prog_not_sent).getVisibility());
    }

    @Test
    public void listsFillWhenTheScreenIsLeftWhileLoadingAndComesBack() {
        record("P-03", false, true, "2024-03-01 10:00:00");
        connectChair();
        ActivityController<MassageProgramActivity> controller;
        // Backend.handle serves each API call inside a block synchronized on the backend, so
        // holding that monitor here keeps every reply waiting until pause and stop have run.
        synchronized (backend) {
            // The backend answers only once the screen has been left.
            controller = Robolectric.buildActivity(MassageProgramActivity.class).setup().pause().stop();
        }
        controller.restart().resume();
        RecyclerView purchased = controller.get().findViewById(R.id.mp_lv_my_prog_purchase);
        await(() -> purchased.getChildCount() == 1);
        // The latest dialog the screen showed must no longer be showing; if the screen showed no
        // dialog at all, getLatestDialog gives null and this line throws.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bannerResendsATransferThatDidNotFinish() {
        leaveUnfinishedTransfer();
        connectChair();
        MassageProgramActivity activity = Robolectric.buildActivity(MassageProgramActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mp_fl_my_prog_not_sent).getVisibility());
        assertEquals("The sending of Morning Stretch did not finish.", text(activity, R.id.mp_tv_my_prog_detail));
        click(activity, R.id.mp_tv_my_prog_send_now);

        await(() -> chair.hasProgram(1) && activity.findViewById(R.id.mp_fl_my_prog_not_sent).getVisibility() == View.GONE);
        assertFalse(AppSetting.getIsTransfer(app));
        // The purchase record is polled on its own, since it may reach the backend after the
        // banner hides.
        await(() -> purchases().size() == 1);
        assertTrue(purchases().get(0).get("freeDownloaded").getAsBoolean());
    }

    @Test
    public void aResendWhoseFileCannotBeDownloadedIsNotSent() {
        leaveUnfinishedTransfer();
        // Backend.file answers 404 for a file whose id is not in its catalogue. Pointing the
        // resend at P-99.dat therefore makes the download fail, as long as P-99 is not a catalogue
        // id.
        AppSetting.setProgramNotSendDatUrl(app, backend.url() + "/files/P-99.dat");
        connectChair();
        MassageProgramActivity activity = Robolectric.buildActivity(MassageProgramActivity.class).setup().get();
        click(activity, R.id.mp_tv_my_prog_send_now);

        await(() -> ShadowDialog.getLatestDialog() instanceof FailedGeneralDialog);
        // After the failed download no chair-transfer dialog is created and nothing reaches the
        // chair. The transfer flag and the banner remain for a later try.
        assertNull(activity.downloadDeviceToChairDialog);
        assertFalse(chair.hasProgram(1));
        assertTrue(AppSetting.getIsTransfer(app));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mp_fl_my_prog_not_sent).getVisibility());
    }
}
