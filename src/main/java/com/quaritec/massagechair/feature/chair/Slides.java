/*
 * Holds the layout ids of the six tutorial slides, in the order LearnMoreActivity adds them to its
 * flipper.
 */
package com.quaritec.massagechair.feature.chair;

import com.quaritec.massagechair.R;

public class Slides {
    private static final int[] slides = {
            R.layout.slide_tutorial_1,
            R.layout.slide_tutorial_2,
            R.layout.slide_tutorial_3,
            R.layout.slide_tutorial_4,
            R.layout.slide_tutorial_5,
            R.layout.slide_tutorial_6
    };

    /**
     * Returns the array itself, so a caller that writes to it changes the slides for every later
     * caller.
     */
    public static int[] get() {
        return slides;
    }
}
