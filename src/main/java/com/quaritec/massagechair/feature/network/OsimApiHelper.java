/*
 * Builds JSON request bodies and fires backend calls whose results are only logged, all through
 * one OsimApi proxy created when the class loads. Usage uploads take the cached session from
 * AppToken and send nothing when it is missing or fails the threshold check, while trial and
 * download records get a token through TokenAuth.auth and chain verifyPurchase onto it. No
 * subscription is kept, so callers cannot cancel or await these calls, and analytics events are
 * logged right after subscribing, whatever the server answers.
 */
package com.quaritec.massagechair.feature.network;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaritec.massagechair.MyApplication;
import com.quaritec.massagechair.feature.authentication.common.Profile;
import com.quaritec.massagechair.feature.authentication.common.TokenAuth;
import com.quaritec.massagechair.feature.program.ProgramUsage;
import com.quaritec.massagechair.util.Analytics;
import com.quaritec.massagechair.util.AppSetting;
import com.quaritec.massagechair.util.AppToken;
import com.quaritec.massagechair.util.ProgramUsageAdapter;
import com.quaritec.massagechair.util.StringUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class OsimApiHelper {

    private static OsimApi osimApi;

    static {
        // Retrofit builds the proxy from the OsimApi annotations once; every helper here shares
        // it.
        osimApi = RetrofitInstance.getRetrofitInstance().create(OsimApi.class);
    }

    public static void recordProgramUsage(ProgramUsage programUsage) {
        JsonObject usageRequest = new JsonObject();
        usageRequest.addProperty("appId", 4);
        usageRequest.addProperty("productType", 1);
        usageRequest.addProperty("recordedDate", StringUtil.currentUtcDateTime());
        // ProgramUsageAdapter decides how the usage object appears under jsonToUpload.
        JsonElement json = new GsonBuilder().registerTypeAdapter(ProgramUsage.class, new ProgramUsageAdapter()).create()
                .toJsonTree(programUsage);
        usageRequest.add("jsonToUpload", json);

        // The server takes an array of usage entries; each call sends exactly one.
        final JsonArray usageDataArray = new JsonArray();
        usageDataArray.add(usageRequest);

        JsonObject request = new JsonObject();
        request.addProperty("loginType", Profile.getLoginType(MyApplication.getAppContext()));
        request.add("usageData", usageDataArray);

        final CognitoSession session = AppToken.getInstance();
        // Checked after the body is built; with no usable session the method returns and this
        // usage is not sent.
        if (session == null || !session.isValidForThreshold()) return;

        // Runs on the io scheduler; there is no observeOn because the callbacks only log.
        osimApi.uploadReading(session.getIdToken(), RequestHelper.create(request))
                .subscribeOn(Schedulers.io())
                .subscribe(response -> Timber.d(response.toString()),
                        throwable -> Timber.e(throwable));
    }

    public static void recordTrialStatus(Context context, String programId, String price) {
        // Trial record: trialStarted true, discount and total price null so those keys are
        // omitted, a single space for gateway and promo code.
        JsonObject request = createVerifyPurchaseRequest(programId, true, false, false, price, null, null, " ", "TRIAL-FREEDOWNLOADED", " ");
        // Each token TokenAuth.auth emits triggers one verifyPurchase call, and results are
        // observed on the main thread.
        TokenAuth.auth(context).flatMap(token -> osimApi.verifyPurchase(token.getIdToken(), RequestHelper.create(request)).toObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // A messageCode of 1 is treated as success; anything else is only logged as a
                    // failure.
                    if (response.getMessageCode() == 1) {
                        Timber.d("success");
                    } else {
                        Timber.d("fail");
                    }
                }, throwable -> {
                    Timber.e(throwable);
                });

        Bundle param = new Bundle();
        // The event name uses the id after its first dash: for P-12, indexOf returns 1 and
        // substring(2) gives 12; an id without a dash gives -1 + 1 = 0 and so the whole id.
        param.putString(Analytics.PARAM_NAME, Analytics.PARAM_VALUE_PROGRAM + programId.substring(programId.indexOf('-') + 1));
        Analytics.logEvent(Analytics.EVENT_TRIAL_PROGRAM, param);
    }

    public static void recordDownloadStatus(Context context, String programId, boolean isPurchased) {
        // Download record: freeDownloaded true, purchased as passed in, price 0, and a different
        // receipt marker from the trial.
        JsonObject request = createVerifyPurchaseRequest(programId, false, true, isPurchased, "0", null, null, " ", "PAY-FREEDOWNLOADED", " ");
        TokenAuth.auth(context).flatMap(token -> osimApi.verifyPurchase(token.getIdToken(), RequestHelper.create(request)).toObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getMessageCode() == 1) {
                        Timber.d("success");
                    } else {
                        Timber.d("fail");
                    }
                }, throwable -> {
                    Timber.e(throwable);
                });

        Bundle param = new Bundle();
        param.putString(Analytics.PARAM_NAME, Analytics.PARAM_VALUE_PROGRAM + programId.substring(programId.indexOf('-') + 1));
        Analytics.logEvent(Analytics.EVENT_DOWNLOAD_PROGRAM, param);
    }

    /**
     * Every key is written except discount and totalPrice, which are added only when not null;
     * appId, productType and productVersion are fixed.
     */
    public static JsonObject createVerifyPurchaseRequest(String programId, boolean trialStarted, boolean freeDownloaded, boolean purchased,
                                                          String price, String discount, String totalPrice, String paymentGatewayType,
                                                          String receiptNumber, String promoCode) {
        JsonObject requestJson = new JsonObject();
        requestJson.addProperty("appId", 4);
        requestJson.addProperty("programId", programId);
        requestJson.addProperty("trialStarted", trialStarted);
        requestJson.addProperty("freeDownloaded", freeDownloaded);
        requestJson.addProperty("purchased", purchased);
        requestJson.addProperty("price", price);
        if (discount != null) requestJson.addProperty("discount", discount);
        if (totalPrice != null) requestJson.addProperty("totalPrice", totalPrice);
        // Uses StringUtil.currentDateTime, whereas usage records use currentUtcDateTime.
        requestJson.addProperty("dateTime", StringUtil.currentDateTime());
        requestJson.addProperty("paymentGatewayType", paymentGatewayType);
        requestJson.addProperty("description", " ");
        requestJson.addProperty("receiptNumber", receiptNumber);
        requestJson.addProperty("promoCode", promoCode);
        requestJson.addProperty("productSerialNumber", AppSetting.getProductSerialNumber(MyApplication.getAppContext()));
        requestJson.addProperty("productType", 1);
        // Lower-cases the literal, so the server receives ulove.
        requestJson.addProperty("productVersion", "uLove".toLowerCase());
        requestJson.addProperty("loginType", Profile.getLoginType(MyApplication.getAppContext()));
        return requestJson;
    }

}
