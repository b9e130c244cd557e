/*
 * Small string and date conversions: hex to binary text, reversal, epoch seconds and API dates,
 * display dates by app language, two-decimal rounding and current timestamps.
 */
package com.quaritec.massagechair.util;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class StringUtil {
    /**
     * Parses the hex as one number, so leading zeros vanish: "0F" gives "1111" and "A" gives
     * "1010". Non-hex input throws NumberFormatException.
     */
    public static String hexToBinary(String hex) {
        return (new BigInteger(hex, 16)).toString(2);
    }

    public static String reverseStr(String input) {
        StringBuilder builder = new StringBuilder(input.length());
        for (int i = input.length() - 1; i >= 0; i--) {
            builder.append(input.charAt(i));
        }
        return builder.toString();
    }

    public static String cutString(String str) {
        if (str.length() > 0 && str.charAt(str.length() - 1) == '|') {
            str = str.substring(0, str.length() - 2);
        }
        return str;
    }

    /**
     * Takes seconds since the epoch and multiplies by 1000 for Date, then formats in the default
     * time zone. Empty input is returned as is, and non-numeric input throws
     * NumberFormatException.
     */
    public static String unixToProfileDisplayFormat(String time) {

        if (time.isEmpty()) {
            return time;
        }

        DateFormat format = new SimpleDateFormat( "dd/MM/yyyy", Locale.getDefault() );
        Date date = new Date(Long.valueOf(time) * 1000L);
        return format.format(date);
    }

    /**
     * Reorders a day/month/year string into year-month-day. Input that fails to parse is logged
     * and yields "".
     */
    public static String toApiFormat(String time) {
        Date date0 = null;
        try {
            date0 = new SimpleDateFormat("dd/MM/yyyy").parse(time);
            return new SimpleDateFormat("yyyy-MM-dd").format(date0);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Unparseable input yields "".
     */
    public static String formatDate(String datetime) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            cal.setTime(sdf.parse(datetime));
        }
        catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        if (AppLanguage.isChinese()) {
            // Neither branch zero-pads. Calendar.MONTH is zero-based, hence the + 1.
            return (cal.get(Calendar.MONTH) + 1) + " 月 " + cal.get(Calendar.DATE) + " 日 " + cal.get(Calendar.YEAR) + " 年";
        }
        else {
            return cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
        }
    }

    /**
     * Formatter rounds half up to two places in the default locale, so 3.14159 gives "3.14" and
     * the decimal separator may be a comma.
     */
    public static String roundHalfUp(double d) {
        return String.format("%.2f", d);
    }

    public static String currentDateTime() {
        return LocalDateTime.now().toString("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Same pattern as currentDateTime, but in UTC rather than the device's local time.
     */
    public static String currentUtcDateTime() {
        return new DateTime(DateTimeZone.UTC).toString("yyyy-MM-dd HH:mm:ss");
    }
}
