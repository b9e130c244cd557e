/*
 * Persists the login Token as JSON in the shared preferences and rebuilds a CognitoSession from it
 * on demand. clear removes both the stored JSON and the cached session.
 */
package com.quaritec.massagechair.util;

import com.google.gson.Gson;
import com.quaritec.massagechair.MyApplication;
import com.quaritec.massagechair.feature.network.CognitoSession;
import com.quaritec.massagechair.feature.network.response.Token;

public class AppToken {

    private static final String KEY = "TOKEN";
    private static CognitoSession session;

    public static void save(Token token) {
        SharedPrefHelper.setPref(MyApplication.getAppContext(), KEY, new Gson().toJson(token));
    }

    public static void clear() {
        SharedPrefHelper.remove(MyApplication.getAppContext(), KEY);
        session = null;
    }

    /**
     * Builds a new session from the stored token on every call. When nothing is stored, Gson
     * yields null and the last cached session is returned instead, which is null after clear.
     */
    public static CognitoSession getInstance() {
        Gson gson = new Gson();
        Token token = gson.fromJson(SharedPrefHelper.getStringPref(MyApplication.getAppContext(), KEY), Token.class);
        if (token != null) {
            session = new CognitoSession(token.getIdToken(), token.getAccessToken(), token.getRefreshToken());
        }
        return session;
    }
}
