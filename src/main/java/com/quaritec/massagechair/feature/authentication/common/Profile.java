package com.quaritec.massagechair.feature.authentication.common;

import android.content.Context;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.util.CognitoJWTParser;
import com.quaritec.massagechair.feature.network.CognitoSession;
import com.quaritec.massagechair.feature.network.response.UserProfile;
import com.quaritec.massagechair.feature.repository.DataRepository;
import com.quaritec.massagechair.util.AppSetting;
import com.quaritec.massagechair.util.AppToken;
import com.quaritec.massagechair.util.SharedPrefHelper;

import timber.log.Timber;

/**
 * Who is signed in, read from what the app already stores: the login type ("email" or
 * "facebook", sent with most API calls), the stored profile, the chair's serial number and the
 * id token's subject. Each getter gives "" rather than null when nothing is stored.
 */
public class Profile {

    private static final String KEY_LOGIN_TYPE = "LOGIN_TYPE";

    public static void setLoginType(Context context, String loginType) {
        SharedPrefHelper.setPref(context, KEY_LOGIN_TYPE, loginType);
    }

    public static String getLoginType(Context context) {
        return SharedPrefHelper.getStringPref(context, KEY_LOGIN_TYPE);
    }

    /**
     * The account id is the id token's "sub" claim.
     */
    public static String getUserId(Context context) {
        // No stored session means nobody is signed in, so the id is "".
        CognitoSession session = AppToken.getInstance();
        if (session == null) return "";
        try {
            String sub = CognitoJWTParser.getClaim(session.getIdToken(), "sub");
            return sub == null ? "" : sub;
        } catch (RuntimeException e) {
            Timber.e(e);
            return "";
        }
    }

    public static String getEmail(Context context) {
        UserProfile profile = DataRepository.getUserProfile();
        return profile == null || profile.getEmail() == null ? "" : profile.getEmail();
    }

    public static String getUserName(Context context) {
        UserProfile profile = DataRepository.getUserProfile();
        // A present profile gives first and last name joined by one space.
        return profile == null ? "" : profile.getFirstName() + " " + profile.getLastName();
    }

    public static String getBarCode(Context context) {
        return AppSetting.getProductSerialNumber(context);
    }
}
