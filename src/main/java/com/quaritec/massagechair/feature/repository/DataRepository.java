/*
 * Persists a single UserProfile in shared preferences as a Gson JSON string under KEY_PROFILE, and
 * reads it back by deserialising that string; every call uses the application context, so no
 * Activity is needed.
 */
package com.quaritec.massagechair.feature.repository;

import com.google.gson.Gson;
import com.quaritec.massagechair.MyApplication;
import com.quaritec.massagechair.feature.network.response.UserProfile;
import com.quaritec.massagechair.util.SharedPrefHelper;

public class DataRepository {

    private static final Gson gson = new Gson();

    public static final String KEY_PROFILE = "PROFILE";

    public static UserProfile getUserProfile() {
        return gson.fromJson(SharedPrefHelper.getStringPref(MyApplication.getAppContext(), KEY_PROFILE), UserProfile.class);
    }

    public static void saveUserProfile(UserProfile data) {
        SharedPrefHelper.setPref(MyApplication.getAppContext(), KEY_PROFILE, toJsonString(data));
    }

    /**
     * Removes whatever preference key is passed, not only KEY_PROFILE.
     */
    public static void clear(String key) {
        SharedPrefHelper.remove(MyApplication.getAppContext(), key);
    }

    private static String toJsonString(Object object) {
        return gson.toJson(object);
    }
}
