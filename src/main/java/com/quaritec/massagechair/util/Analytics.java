/*
 * Wraps one shared FirebaseAnalytics instance and holds the event, parameter and user-property
 * name strings that callers pass to it. Callers pick an event constant, build a Bundle keyed by
 * the PARAM_ constants and hand both to logEvent, while user-level attributes go through
 * setUserProperty with a PROPERTY_ name. Both methods forward straight to the same instance and
 * add no checks of their own.
 */
package com.quaritec.massagechair.util;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quaritec.massagechair.MyApplication;

public class Analytics {

    //==============
    // Event names
    public static String EVENT_ADD_PRODUCT = "add_product";
    public static String EVENT_DOWNLOAD_PROGRAM = "download_program";
    public static String EVENT_FAILED_PROGRAM_DOWNLOAD = "failed_program_download";
    public static String EVENT_MUSIC_PLAYED = "music_played";
    public static String EVENT_LOGIN_OTP_RESEND = "login_otp_resend";
    public static String EVENT_LOGIN_OTP_FAILED = "login_otp_failed";
    public static String EVENT_LOGIN_OTP_SUCCESS = "login_otp_success";
    public static String EVENT_RESET_OTP_RESEND = "reset_otp_resend";
    public static String EVENT_RESET_OTP_FAILED = "reset_otp_failed";
    public static String EVENT_RESET_OTP_SUCCESS = "reset_otp_success";
    public static String EVENT_RESET_PASSWORD_FAILED = "reset_password_failed";
    public static String EVENT_RESET_PASSWORD_SUCCESS = "reset_password_success";
    public static String EVENT_TRIAL_PROGRAM = "trial_program";
    public static String EVENT_BLE_READY_TO_PAIR = "ble_ready_to_pair";
    public static String EVENT_BLE_PAIR_SUCCESS = "ble_pair_success";
    public static String EVENT_BLE_PAIR_TIMEOUT = "ble_pair_timeout";
    public static String EVENT_BLE_FAILED_TO_PAIR = "ble_fail_to_connect";
    public static String EVENT_BLE_DISCONNECT = "ble_disconnect";


    //==============
    // Parameter names
    public static String PARAM_NAME = "name";
    public static String PARAM_MUSIC_ID = "music_id";


    //==============
    // Parameter values
    public static String PARAM_VALUE_PROGRAM = "Program no. ";


    //==============
    // User property names
    public static String PROPERTY_USER_GENDER = "UserGender";
    public static String PROPERTY_APP_LANGUAGE = "AppLanguage";
    public static String PROPERTY_AGE_GROUP = "AgeGroup";

    /**
     * Created when the class is first loaded, so MyApplication must already hold its application
     * context before any member here is touched.
     */
    private static FirebaseAnalytics mFirebase = FirebaseAnalytics.getInstance(MyApplication.getAppContext());

    public static void logEvent(String event, Bundle params) {
        mFirebase.logEvent(event, params);
    }

    public static void setUserProperty(String property, String data) {
        mFirebase.setUserProperty(property, data);
    }
}
