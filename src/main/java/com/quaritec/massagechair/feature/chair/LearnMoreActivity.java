/*
 * Plays the tutorial slides listed by Slides in a ViewFlipper that advances on its own and can
 * also be swiped by hand. Opening the screen logs "tutorial_begin". Swiping forward on the last
 * slide logs "tutorial_complete". Every touch release restarts the auto-advance timer, so a full
 * interval passes after each touch. onDestroy empties the flipper.
 */
package com.quaritec.massagechair.feature.chair;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.util.Analytics;

public class LearnMoreActivity extends AppCompatActivity {

    /**
     * The auto-advance period in milliseconds, so 15 seconds per slide.
     */
    private static final int FLIP_INTERVAL = 15000;

    private ViewFlipper viewFlipper;
    /**
     * The x position of the latest ACTION_DOWN. It is compared with the x position on ACTION_UP to
     * tell a swipe's direction.
     */
    private float initialXPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn_more);
        initView();
        Analytics.logEvent("tutorial_begin", null);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, LearnMoreActivity.class);
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(view -> finish());
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewFlipper = findViewById(R.id.viewflipper);
        for (int slide : Slides.get()) {
            // With no parent given, each slide root's own layout_ attributes are not applied. The
            // flipper gives each slide default layout params when it is added.
            viewFlipper.addView(layoutInflater.inflate(slide, null));
        }
        viewFlipper.setFlipInterval(FLIP_INTERVAL);
        // Automatic flipping wraps from the last slide back to the first, unlike the manual swipe
        // below.
        viewFlipper.startFlipping();
    }

    /**
     * The activity only receives touches that no view in the window consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        switch (touchEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialXPoint = touchEvent.getX();
                break;
            case MotionEvent.ACTION_UP:
                // Stopping and then starting resets the flip timer, so the slide just reached
                // stays up for a full 15 seconds.
                viewFlipper.stopFlipping();
                viewFlipper.startFlipping();
                float finalXPoint = touchEvent.getX();
                // A right-to-left swipe moves forward. On the last slide it logs completion
                // instead of wrapping round. A left-to-right swipe moves back one slide unless
                // already on the first; a tap moves nothing.
                if (initialXPoint > finalXPoint) {
                    // With the six slides from Slides, the last index is 5. A forward swipe there
                    // logs completion and leaves the slide unchanged.
                    if (viewFlipper.getDisplayedChild() == viewFlipper.getChildCount() - 1) {
                        Analytics.logEvent("tutorial_complete", null);
                    } else {
                        viewFlipper.setDisplayedChild(viewFlipper.getDisplayedChild() + 1);
                    }
                } else if (initialXPoint < finalXPoint) {
                    if (viewFlipper.getDisplayedChild() != 0) {
                        viewFlipper.setDisplayedChild(viewFlipper.getDisplayedChild() - 1);
                    }
                }
                break;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewFlipper.removeAllViews();
        viewFlipper = null;
    }
}
