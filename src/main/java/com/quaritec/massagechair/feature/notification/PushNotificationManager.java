package com.quaritec.massagechair.feature.notification;

import com.google.gson.JsonObject;
import com.quaritec.massagechair.MyApplication;
import com.quaritec.massagechair.feature.network.CognitoSession;
import com.quaritec.massagechair.feature.network.OsimApi;
import com.quaritec.massagechair.feature.network.RequestHelper;
import com.quaritec.massagechair.feature.network.RetrofitInstance;
import com.quaritec.massagechair.feature.network.response.Token;
import com.quaritec.massagechair.util.AppConfig;
import com.quaritec.massagechair.util.AppSetting;
import com.quaritec.massagechair.util.AppToken;

import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Tells the server where to push messages for the signed-in user, and stops it on sign-out.
 * Fire-and-forget like OsimApiHelper: results are only logged.
 */
public class PushNotificationManager {

    /**
     * The subscription is neither kept nor disposed, so the request runs on even if the caller
     * goes away.
     */
    public static void registerDeviceToken(Token token) {
        JsonObject request = createRequest();
        request.addProperty("deviceType", 2);
        RetrofitInstance.getRetrofitInstance().create(OsimApi.class)
                .registerDeviceToken(token.getIdToken(), RequestHelper.create(request))
                .subscribeOn(Schedulers.io())
                .subscribe(response -> Timber.d(response.toString()), Timber::e);
    }

    /**
     * The id token is read now, because sign-out clears it right after this call.
     */
    public static void disableSnsEndpoint() {
        CognitoSession session = AppToken.getInstance();
        // With no stored session there is nothing to disable, so no request is sent.
        if (session == null) return;
        RetrofitInstance.getRetrofitInstance().create(OsimApi.class)
                .disableSnsEndpoint(session.getIdToken(), RequestHelper.create(createRequest()))
                .subscribeOn(Schedulers.io())
                .subscribe(response -> Timber.d(response.toString()), Timber::e);
    }

    /**
     * This device's push token: the one stored by the push service when there is one, else the
     * configured default.
     */
    private static JsonObject createRequest() {
        // isEmpty is called on this value, so the getter must return an empty string, not null,
        // when no token is stored.
        String deviceToken = AppSetting.getFirebaseDeviceToken(MyApplication.getAppContext());
        JsonObject request = new JsonObject();
        request.addProperty("deviceToken", deviceToken.isEmpty() ? AppConfig.DEVICE_TOKEN : deviceToken);
        request.addProperty("appId", 4);
        return request;
    }
}
