/*
 * Opens the main screen with a stored chair address, switches to My Chair and tests two paths. One
 * is unpairing, which asks first, does nothing on no, and on yes starts the welcome screen with
 * the task cleared and finishes. The other is Learn More, whose six-slide flipper is checked for
 * automatic flipping, swiping in both directions, the stop on the last slide, and the back button.
 * Every click and swipe idles the main looper, so posted work has run before each assertion.
 */
package com.quaritec.massagechair.feature.chair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.MainActivity;
import com.quaritec.massagechair.feature.MainActivityTest;
import com.quaritec.massagechair.feature.dialog.UnpairDialog;
import com.quaritec.massagechair.frontend.home.WelcomeActivity;
import com.quaritec.massagechair.util.AppSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Uses Robolectric's runner directly rather than the authentication base class, and borrows app()
 * and launch() from MainActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class MassageChairFragmentTest {

    private MainActivity activity;

    @Before
    public void openMyChair() {
        // The address is stored before launch so the My Chair screen can show it.
        AppSetting.setChairBtAddress(MainActivityTest.app(), "00:11:22:AA:BB:CC");
        activity = MainActivityTest.launch();
        click(activity.findViewById(R.id.nav_my_chair));
    }

    @Test
    public void showsStoredChairIdAndUnpairAsksThenReturnsToWelcome() {
        assertEquals("00:11:22:AA:BB:CC", ((TextView) activity.findViewById(R.id.tv_my_chair_bt_id)).getText().toString());

        click(activity.findViewById(R.id.ll_unpair));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UnpairDialog && dialog.isShowing());
        click(dialog.findViewById(R.id.tv_dashboard_unpair_no_btn));
        // After no, the dialog must be closed and the main screen must still be running.
        assertFalse(dialog.isShowing() || activity.isFinishing());

        click(activity.findViewById(R.id.ll_unpair));
        // The yes button is clicked on the dialog captured on the first opening, so this relies on
        // the fragment showing the same UnpairDialog instance again.
        click(dialog.findViewById(R.id.tv_dashboard_unpair_yes_btn));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the welcome screen replace the whole task rather than sit
        // above the main screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void learnMoreFlipsAndSwipesBetweenSixSlides() {
        click(activity.findViewById(R.id.ll_learn));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LearnMoreActivity.class.getName(), next.getComponent().getClassName());
        LearnMoreActivity learnMore = Robolectric.buildActivity(LearnMoreActivity.class, next).setup().get();
        ViewFlipper flipper = learnMore.findViewById(R.id.viewflipper);
        assertEquals(6, flipper.getChildCount());
        assertEquals(0, flipper.getDisplayedChild());

        // The window manager's part: Robolectric's window session never reports the app visible, and
        // a ViewFlipper flips only in a visible window.
        ReflectionHelpers.callInstanceMethod(learnMore.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        // Moving the main looper clock 15 seconds on turns the flipper from slide 0 to exactly
        // slide 1, which shows the automatic flipping running once the window counts as visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, flipper.getDisplayedChild());
        // Starting from slide 1, four forward swipes (right to left) reach slide 5, and the fifth
        // is made on the last slide.
        for (int i = 0; i < 5; i++) {
            swipe(learnMore, 300, 50);
        }
        // Forward on the last slide stays there rather than wrapping round.
        assertEquals(5, flipper.getDisplayedChild());
        // A swipe from left to right moves back one slide, from 5 to 4.
        swipe(learnMore, 50, 300);
        assertEquals(4, flipper.getDisplayedChild());

        click(learnMore.findViewById(R.id.back_btn));
        assertTrue(learnMore.isFinishing());
    }

    /**
     * Sends only a down and an up event, 100 ms apart at the same height, with no move events
     * between them. They go through the activity's dispatchTouchEvent, and the looper is idled so
     * any flip it posts has run.
     */
    private static void swipe(LearnMoreActivity activity, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 200, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(android.view.View view) {
        // performClick runs the listener at once, but fragment changes and dialogs it posts run
        // only when the main looper is idled.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
