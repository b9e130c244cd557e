/*
 * Stores and reads the app's persistent settings as named entries in the shared preference file
 * through SharedPrefHelper, with one setter and getter pair per key constant. The values cover the
 * paired chair's Bluetooth name and address, the product serial number, a program's file paths,
 * URLs, id, name, price and status, licence agreement, push tokens, and purchase and transfer
 * flags. A key that was never written reads as "" for strings and false for booleans, except where
 * noted below. The device id is the only value held in memory instead of in preferences.
 */
package com.quaritec.massagechair.util;

import android.content.Context;
import android.provider.Settings;

import com.quaritec.massagechair.feature.repository.DataRepository;

import timber.log.Timber;

public class AppSetting {

    /**
     * Preference keys: each string is the stored entry name, so renaming one leaves values already
     * saved under the old name unreachable.
     */
    public static final String CHAIR_BT_ADDRESS = "CHAIR_BT_ADDRESS";
    public static final String CHAIR_BT_NAME = "CHAIR_BT_NAME";
    public static final String PRODUCT_SERIAL_NUMBER = "PRODUCT_SERIAL_NUMBER";
    public static final String DAT_PATH = "DAT_PATH";
    public static final String BMP_PATH = "BMP_PATH";
    public static final String DAT_URL = "DAT_URL";
    public static final String BMP_URL = "BMP_URL";
    public static final String PROGRAM_ID = "PROGRAM_ID";
    public static final String PROGRAM_ID_WITHOUT_PREFIX = "PROGRAM_ID_WITHOUT_PREFIX";
    public static final String PROGRAM_STATUS = "PROGRAM_STATUS";
    public static final String PROGRAM_NAME = "PROGRAM_NAME";
    public static final String PROGRAM_PRICE = "PROGRAM_PRICE";
    public static final String LICENCE_AGREE = "LICENCE_AGREE";
    public static final String FIREBASE_DEVICE_TOKEN = "FIREBASE_DEVICE_TOKEN";
    public static final String BAIDU_DEVICE_TOKEN = "BAIDU_DEVICE_TOKEN";
    public static final String BAIDU_USER_ID = "BAIDU_USER_ID";
    public static final String IS_TRANSFER = "IS_TRANSFER";
    public static final String IS_PURCHASED = "IS_PURCHASED";

    /**
     * Holds the Android ID after the first lookup and stays null until getDeviceUdid has run once.
     */
    private static String deviceUdid;

    /* To store the product's serial number. */
    public static void setProductSerialNumber(Context context, String serialNumber) {
        SharedPrefHelper.setPref(context, PRODUCT_SERIAL_NUMBER, serialNumber);
    }
    /**
     * Substitutes a single space for a missing or empty serial number so callers always get a
     * non-empty string; a stored " " and an absent value therefore read the same.
     */
    public static String getProductSerialNumber(Context context){
        String serialNumber = SharedPrefHelper.getStringPref(context, PRODUCT_SERIAL_NUMBER);

        if (serialNumber.isEmpty()) {
            serialNumber = " ";
        }

        return serialNumber;
    }

    /**
     * Stores a string that getIsTransfer later compares with the user's first and last names
     * joined without a separator.
     */
    public static void setIsTransfer(Context context, String status) {
        SharedPrefHelper.setPref(context, IS_TRANSFER, status);
    }

    /**
     * True only when the stored value equals first name + last name with nothing between them, so
     * a first name "A" and last name "B" must match "AB". A null user profile throws
     * NullPointerException, which is logged and reads as false. Nothing stored reads as "" and
     * also gives false.
     */
    public static boolean getIsTransfer(Context context) {
        boolean isTransfer = false;

        try {
            isTransfer = SharedPrefHelper.getStringPref(context, IS_TRANSFER).equals(DataRepository.getUserProfile().getFirstName() + DataRepository.getUserProfile().getLastName());
        } catch (NullPointerException e) {
            Timber.e(e);
        }

        return isTransfer;
    }

    public static void setProgramStatus(Context context, String status) {
        SharedPrefHelper.setPref(context, PROGRAM_STATUS, status);
    }

    public static String getProgramStatus(Context context) {
        return SharedPrefHelper.getStringPref(context, PROGRAM_STATUS);
    }

    /**
     * The four NotSend entries, the DAT and BMP URLs and paths, are independent keys: nothing here
     * links them, so each must be written separately, and an unwritten one reads as "".
     */
    public static void setProgramNotSendDatUrl(Context context, String url) {
        SharedPrefHelper.setPref(context, DAT_URL, url);
    }

    public static String getProgramNotSendDatUrl(Context context) {
        return SharedPrefHelper.getStringPref(context, DAT_URL);
    }

    public static void setProgramNotSendBmpUrl(Context context, String url) {
        SharedPrefHelper.setPref(context, BMP_URL, url);
    }

    public static String getProgramNotSendBmpUrl(Context context) {
        return SharedPrefHelper.getStringPref(context, BMP_URL);
    }

    public static void setProgramNotSendDatPath(Context context, String path) {
        SharedPrefHelper.setPref(context, DAT_PATH, path);
    }

    public static String getProgramNotSendDatPath(Context context) {
        return SharedPrefHelper.getStringPref(context, DAT_PATH);
    }

    public static void setProgramNotSendBmpPath(Context context, String path) {
        SharedPrefHelper.setPref(context, BMP_PATH, path);
    }

    public static String getProgramNotSendBmpPath(Context context) {
        return SharedPrefHelper.getStringPref(context, BMP_PATH);
    }

    /**
     * PROGRAM_ID and PROGRAM_ID_WITHOUT_PREFIX are separate entries, and setting one never updates
     * the other.
     */
    public static void setProgramId(Context context, String programNumber) {
        SharedPrefHelper.setPref(context, PROGRAM_ID, programNumber);
    }

    public static String getProgramId(Context context) {
        return SharedPrefHelper.getStringPref(context, PROGRAM_ID);
    }

    public static void setIsPurchased(Context context, boolean isPurchased) {
        SharedPrefHelper.setPref(context, IS_PURCHASED, isPurchased);
    }

    /**
     * Boxes a primitive read, so the result is never null and is false when unset.
     */
    public static Boolean getIsPurchased(Context context) {
        return SharedPrefHelper.getBooleanPref(context, IS_PURCHASED);
    }

    public static void setProgramIdWithoutPrefix(Context context, String programNumber) {
        SharedPrefHelper.setPref(context, PROGRAM_ID_WITHOUT_PREFIX, programNumber);
    }

    public static String getProgramPrice(Context context) {
        return SharedPrefHelper.getStringPref(context, PROGRAM_PRICE);
    }

    public static void setProgramPrice(Context context, String price) {
        SharedPrefHelper.setPref(context, PROGRAM_PRICE, price);
    }

    public static String getProgramIdWithoutPrefix(Context context) {
        return SharedPrefHelper.getStringPref(context, PROGRAM_ID_WITHOUT_PREFIX);
    }

    public static void setProgramName(Context context, String programName) {
        SharedPrefHelper.setPref(context, PROGRAM_NAME, programName);
    }

    public static String getProgramName(Context context) {
        return SharedPrefHelper.getStringPref(context, PROGRAM_NAME);
    }

    public static void setLicenceAgree(Context context, boolean agree) {
        SharedPrefHelper.setPref(context, LICENCE_AGREE, agree);
    }

    /**
     * False until setLicenceAgree(true) has been stored.
     */
    public static boolean getLicenceAgree(Context context) {
        return SharedPrefHelper.getBooleanPref(context, LICENCE_AGREE);
    }

    public static void setChairBtName(Context context, String name) {
        SharedPrefHelper.setPref(context, CHAIR_BT_NAME, name);
    }

    public static String getChairBtName(Context context) {
        return SharedPrefHelper.getStringPref(context, CHAIR_BT_NAME);
    }

    public static void setChairBtAddress(Context context, String address) {
        SharedPrefHelper.setPref(context, CHAIR_BT_ADDRESS, address);
    }

    public static String getChairBtAddress(Context context) {
        return SharedPrefHelper.getStringPref(context, CHAIR_BT_ADDRESS);
    }

    public static void setFirebaseDeviceToken(Context context, String token) {
        SharedPrefHelper.setPref(context, FIREBASE_DEVICE_TOKEN, token);
    }

    public static String getFirebaseDeviceToken(Context context) {
        return SharedPrefHelper.getStringPref(context, FIREBASE_DEVICE_TOKEN);
    }

    public static void setBaiduDeviceToken(Context context, String token) {
        SharedPrefHelper.setPref(context, BAIDU_DEVICE_TOKEN, token);
    }

    public static String getBaiduDeviceToken(Context context) {
        return SharedPrefHelper.getStringPref(context, BAIDU_DEVICE_TOKEN);
    }

    public static void setBaiduUserId(Context context, String userId) {
        SharedPrefHelper.setPref(context, BAIDU_USER_ID, userId);
    }

    public static String getBaiduUserId(Context context) {
        return SharedPrefHelper.getStringPref(context, BAIDU_USER_ID);
    }

    /**
     * Reads Settings.Secure.ANDROID_ID on the first call and returns the cached static value
     * afterwards. If the lookup returns null, the cache stays empty and the next call queries
     * again.
     */
    public static String getDeviceUdid(Context context) {
        if (deviceUdid != null) {
            return deviceUdid;
        } else {
            deviceUdid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return deviceUdid;
        }
    }

}
