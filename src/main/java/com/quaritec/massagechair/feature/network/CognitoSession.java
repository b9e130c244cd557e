/*
 * Wraps three raw token strings in the Cognito SDK's user session so callers can read the tokens
 * back as strings and ask the SDK whether they are still valid.
 */
package com.quaritec.massagechair.feature.network;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoRefreshToken;

public class CognitoSession {

    /**
     * Built once in the constructor and not replaced, so each instance stands for one fixed set of
     * tokens.
     */
    private CognitoUserSession session;

    public CognitoSession(final String idToken, final String accessToken, final String refreshToken) {
        CognitoIdToken cognitoIdToken = new CognitoIdToken(idToken);
        CognitoAccessToken cognitoAccessToken = new CognitoAccessToken(accessToken);
        CognitoRefreshToken cognitoRefreshToken = new CognitoRefreshToken(refreshToken);

        session = new CognitoUserSession(cognitoIdToken, cognitoAccessToken, cognitoRefreshToken);
    }

    public String getIdToken() {
        return session.getIdToken().getJWTToken();
    }

    public String getAccessToken() {
        return session.getAccessToken().getJWTToken();
    }

    public String getRefreshToken() {
        return session.getRefreshToken().getToken();
    }

    public boolean isValid() {
        return session.isValid();
    }

    /**
     * Delegates to the SDK; recordProgramUsage in OsimApiHelper calls this and sends nothing when
     * it returns false.
     */
    public boolean isValidForThreshold() {
        return session.isValidForThreshold();
    }

}
