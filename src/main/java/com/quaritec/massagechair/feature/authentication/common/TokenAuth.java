package com.quaritec.massagechair.feature.authentication.common;

import android.content.Context;

import com.quaritec.massagechair.feature.network.CognitoSession;
import com.quaritec.massagechair.feature.network.OsimApi;
import com.quaritec.massagechair.feature.network.RetrofitInstance;
import com.quaritec.massagechair.feature.network.Urls;
import com.quaritec.massagechair.feature.network.response.Token;
import com.quaritec.massagechair.util.AppToken;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * Supplies a usable token to the calls that need one: the stored token while it is valid beyond
 * the refresh threshold, else a token renewed with the stored refresh token and saved. With no
 * stored token, or when the server refuses the refresh, it ends in an error.
 */
public class TokenAuth {

    public static Observable<Token> auth(Context context) {
        // defer reads the stored session on each subscription, not when auth() is called, so a
        // token saved in between is used.
        return Observable.defer(() -> {
            CognitoSession session = AppToken.getInstance();
            if (session == null) {
                return Observable.<Token>error(new IllegalStateException("Not signed in"));
            }
            // A token still valid beyond the threshold is reused with no network call.
            if (session.isValidForThreshold()) {
                return Observable.just(new Token(session.getIdToken(), session.getAccessToken(), session.getRefreshToken()));
            }
            String refreshToken = session.getRefreshToken();
            return RetrofitInstance.getRetrofitInstance().create(OsimApi.class)
                    .refreshToken("refresh_token", Urls.COGNITO_CLIENT_ID, refreshToken)
                    .map(reply -> {
                        // The refresh reply may leave out the refresh token, which stays valid.
                        Token token = new Token(reply.getIdToken(), reply.getAccessToken(),
                                reply.getRefreshToken() != null ? reply.getRefreshToken() : refreshToken);
                        // Saved before it is emitted, so the next caller finds the new token.
                        AppToken.save(token);
                        return token;
                    })
                    .toObservable();
        }).subscribeOn(Schedulers.io());
    }
}
