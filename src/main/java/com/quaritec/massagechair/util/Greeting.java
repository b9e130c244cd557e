/*
 * Picks a localized greeting string from the device's current hour of day.
 */
package com.quaritec.massagechair.util;

import android.content.Context;

import com.quaritec.massagechair.R;

import java.util.Calendar;

public class Greeting {

    /**
     * Hours split as 0-11 morning, 12-16 afternoon, 17-20 evening and 21-23 night; for example
     * 16:59 reads hour 16 and gives the afternoon string, while 17:00 gives evening.
     */
    public static String getMessage(Context context) {
        Calendar c = Calendar.getInstance();
        int currentTime = c.get(Calendar.HOUR_OF_DAY);
        String welcomeMsg = "";

        if (currentTime >= 0 && currentTime < 12) {
            welcomeMsg = context.getResources().getString(R.string.good_morning);
        } else if (currentTime >= 12 && currentTime < 17) {
            welcomeMsg = context.getResources().getString(R.string.good_afternoon);
        } else if (currentTime >= 17 && currentTime < 21) {
            welcomeMsg = context.getResources().getString(R.string.good_evening);
        } else {
            welcomeMsg = context.getResources().getString(R.string.good_night);
        }
        return welcomeMsg;
    }


}
