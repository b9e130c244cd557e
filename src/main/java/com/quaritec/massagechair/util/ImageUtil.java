/*
 * Toggles a dimmed grey look on an ImageView and restores its normal appearance.
 */
package com.quaritec.massagechair.util;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

public class ImageUtil {

    /**
     * Saturation 0 removes all colour, and alpha 128 of 255 draws the image about half
     * transparent; removeGrayscale undoes both.
     */
    public static void applyGrayscale(ImageView imageView) {
        ColorMatrix grayColorMatrix = new ColorMatrix();
        grayColorMatrix.setSaturation(0);
        ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(grayColorMatrix);
        imageView.setColorFilter(grayFilter);
        imageView.setImageAlpha(128);
    }

    public static void removeGrayscale(ImageView imageView) {
        imageView.setColorFilter(null);
        imageView.setImageAlpha(255);
    }
}
