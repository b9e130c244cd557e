/*
 * Callbacks the presenter uses to drive the screen. Every method has an empty default, so
 * implementers override only the results they handle. The overload with a password serves
 * registration and unverified login, and the one without serves password reset.
 */
package com.quaritec.massagechair.feature.authentication.common;

import com.google.gson.JsonObject;
import com.quaritec.massagechair.feature.network.response.UserProfile;

public interface AuthView {

    default void startMainActivity(){}
    default void startScanBarcodeActivity(){}
    default void startEnterOtpActivity(String actionType, int messageId, String email){}
    default void startEnterOtpActivity(String actionType, int messageId, String email, String password){}
    default void onLoginFailed(){}
    default void onFacebookLoginFailed(){}
    default void onFacebookIncomplete(UserProfile profile){}
    default void onBegin(){}
    default void onError(){}
    default JsonObject createAddProductRequest(){return new JsonObject();}
}
