/*
 * Drives email and Facebook sign-in against the backend API and, on success, loads the user
 * profile and product list to decide where the view goes next. Each public entry point calls the
 * attached AuthView's onBegin, runs its request on the io scheduler and reports back on the main
 * thread. Results chain through private steps such as onLoginSuccess, getProfile,
 * onGetProfileSuccess and getProductList. The profile field holds the credentials of the current
 * attempt and is read by the request builders and by onGetProfileSuccess. onAttach must come
 * before any request, and onDetach disposes every pending subscription and clears the view.
 */
package com.quaritec.massagechair.feature.authentication.common;

import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.quaritec.massagechair.MyApplication;
import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.network.OsimApi;
import com.quaritec.massagechair.feature.network.RequestHelper;
import com.quaritec.massagechair.feature.network.RetrofitInstance;
import com.quaritec.massagechair.feature.network.Urls;
import com.quaritec.massagechair.feature.network.response.GetProfileResponse;
import com.quaritec.massagechair.feature.network.response.ProductList;
import com.quaritec.massagechair.feature.network.response.Token;
import com.quaritec.massagechair.feature.network.response.UserProfile;
import com.quaritec.massagechair.feature.notification.PushNotificationManager;
import com.quaritec.massagechair.feature.repository.DataRepository;
import com.quaritec.massagechair.util.Analytics;
import com.quaritec.massagechair.util.AppLanguage;
import com.quaritec.massagechair.util.AppSetting;
import com.quaritec.massagechair.util.AppToken;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

public class AuthPresenter {

    /**
     * Collects every request subscription so onDetach can cancel them together; RxJava disposes
     * anything added after the container itself is disposed.
     */
    private CompositeDisposable compositeDisposable;

    /**
     * Static, yet reassigned from the shared Retrofit instance by each constructor call.
     */
    private static OsimApi osimApi;
    private AuthView authView;
    /**
     * Set by register, login and the Facebook code 4 branch; the request builders and
     * onGetProfileSuccess dereference it, so they must run after one of those.
     */
    private UserProfile profile;
    public AuthPresenter() {
        compositeDisposable = new CompositeDisposable();
        osimApi = RetrofitInstance.getRetrofitInstance().create(OsimApi.class);
    }

    /**
     * Message code 1 means the account was created: a sign_up event is logged and the view goes to
     * OTP entry with the typed email and password. Any other code, or a failed request, ends in
     * onError.
     */
    public void register(UserProfile profile){
        authView.onBegin();
        this.profile = profile;
        compositeDisposable.add(
                osimApi.register(RequestHelper.create(createRegisterRequest()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response->{
                            if (response.getMessageCode() == 1){
                                Bundle params = new Bundle();
                                params.putString("method", "email");
                                Analytics.logEvent("sign_up", params);
                                authView.startEnterOtpActivity("REGISTER", R.string.profile_created, profile.getEmail(), profile.getPassword());
                            }
                            else authView.onError();
                        }, e-> authView.onError())
        );
    }

    /**
     * Branches on the message code: 1 stores the token and continues to the profile, 2 checks
     * whether the email belongs to an older account, and 3 sends an unverified user to OTP entry.
     * Other codes fall through the switch without calling the view.
     */
    public void login(UserProfile profile){
        Timber.d("start login");
        authView.onBegin();
        this.profile = profile;
        compositeDisposable.add(
                osimApi.login(RequestHelper.create(createLoginRequest()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(token -> {
                    Timber.d("login response code" + token.getMessageCode());
                    switch (token.getMessageCode()){
                        case 1:
                            onLoginSuccess(token);
                            break;
                        case 2:
                            checkOldUser();
                            break;
                        case 3:
                            onUnverified();
                            break;
                    }
                }, e-> authView.onError())
        );
    }

    /**
     * Reached after login returns code 2. Code 1 here is shown to the user as wrong credentials,
     * and code 2 starts a password reset for the older account.
     */
    private void checkOldUser(){
        compositeDisposable.add(
                osimApi.checkOldUser(RequestHelper.create(createEmailRequest()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response->{
                            switch (response.getMessageCode()){
                                case 1:
                                    authView.onLoginFailed();
                                    break;
                                case 2:
                                    onOldUser();
                                    break;
                            }
                        }, e-> authView.onError())
        );
    }

    private void onUnverified(){
        Timber.d("onUnverified startEnterOtpActivity");
        authView.startEnterOtpActivity("LOGIN", R.string.profile_created,profile.getEmail(), profile.getPassword());
    }

    /**
     * Sends a password reset for the current email. Only code 1 opens OTP entry in FORGOT_PASSWORD
     * mode; any other code or an error is shown as a failed login rather than a connection error.
     */
    private void onOldUser(){
        compositeDisposable.add(
                osimApi.forgotPassword(RequestHelper.create(createEmailRequest()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response->{
                            if (response.getMessageCode() == 1)
                                authView.startEnterOtpActivity("FORGOT_PASSWORD",R.string.password_reset, profile.getEmail());
                            else authView.onLoginFailed();
                        }, e-> authView.onLoginFailed())
        );
    }

    /**
     * Shared by checkOldUser and onOldUser, which both send only the email of the current attempt.
     */
    private JsonObject createEmailRequest() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("email", profile.getEmail());
        return jsonObject;
    }

    private JsonObject createLoginRequest() {

        JsonObject jsonRequest =  new JsonObject();
        jsonRequest.addProperty("email", profile.getEmail());
        jsonRequest.addProperty("password", profile.getPassword());
        jsonRequest.addProperty("appId", 4);
        jsonRequest.addProperty("deviceType", 2);
        // The device token is sent as a single space here; push registration happens separately in
        // onLoginSuccess with the returned token.
        jsonRequest.addProperty("deviceToken", " ");
        jsonRequest.addProperty("languageCode", AppLanguage.getLanguageCode());


        return jsonRequest;
    }

    private JsonObject createRegisterRequest() {
        JsonObject jsonRequest =  new JsonObject();
        jsonRequest.addProperty("firstName", profile.getFirstName());
        jsonRequest.addProperty("lastName", profile.getLastName());
        addOptionalFields(jsonRequest);
        jsonRequest.addProperty("phoneCode", profile.getPhoneCode());
        jsonRequest.addProperty("password", profile.getPassword());
        jsonRequest.addProperty("email", profile.getEmail());
        jsonRequest.addProperty("languageCode", AppLanguage.getLanguageCode());
        jsonRequest.addProperty("deviceType", 2);
        jsonRequest.addProperty("appId", 4);
        jsonRequest.addProperty("deviceToken", " ");

        return jsonRequest;
    }

    /**
     * An empty phone number is sent as a single space, while an empty date of birth or gender
     * leaves that key out entirely. All three getters must return non-null strings, since isEmpty
     * is called on each.
     */
    private void addOptionalFields(JsonObject jsonRequest) {
        jsonRequest.addProperty("phoneNumber", profile.getPhoneNumber().isEmpty() ? " " : profile.getPhoneNumber());
        if (!profile.getDateOfBirth().isEmpty())
            jsonRequest.addProperty("dateOfBirth", profile.getDateOfBirth());
        if (!profile.getGender().isEmpty())
            jsonRequest.addProperty("gender", profile.getGender());
    }

    /**
     * Order matters: the token is saved and the login type recorded before getProfile, which reads
     * both through AppToken and Profile.getLoginType.
     */
    private void onLoginSuccess(Token token){
        AppToken.save(token);
        Profile.setLoginType(MyApplication.getAppContext(), "email");
        Bundle params = new Bundle();
        params.putString("method", "email");
        Analytics.logEvent("login", params);
        PushNotificationManager.registerDeviceToken(token);
        getProfile();
    }

    /**
     * Exchanges an authorization code for tokens. The first observeOn moves onGetTokenSuccess onto
     * an io thread, so saving the token and registering for push run off the main thread. The
     * second observeOn brings the profile result back to the main thread.
     */
    public void getToken(String code){
        authView.onBegin();
        compositeDisposable.add(
                osimApi.getToken("authorization_code", Urls.COGNITO_CLIENT_ID, Urls.REDIRECT_URI, code)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(this::onGetTokenSuccess)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onGetFacebookProfileSuccess, e-> authView.onError())
        );
    }

    /**
     * Saves the token and records "facebook" as the login type before fetching the Facebook
     * profile with the new id and access tokens. The returned Single is flattened into the chain
     * in getToken.
     */
    public Single<GetProfileResponse> onGetTokenSuccess(Token token){
        AppToken.save(token);
        Profile.setLoginType(MyApplication.getAppContext(), "facebook");
        PushNotificationManager.registerDeviceToken(token);
        return osimApi.getFacebookProfile(token.getIdToken(), token.getAccessToken());
    }

    /**
     * Code 1 means the profile lacks fields, so the view opens a profile form with what came back.
     * Code 4 means a complete account, so a fresh profile holding only the email is prepared for
     * onGetProfileSuccess and the profile is fetched. Code 2 is a failed sign-in.
     */
    private void onGetFacebookProfileSuccess(GetProfileResponse response){
        switch (response.getMessageCode()){
            case 1:
                //Pass data user object
                authView.onFacebookIncomplete(response.getUserProfile());
                break;
            case 4:
                Bundle params = new Bundle();
                params.putString("method", "facebook");
                Analytics.logEvent("login", params);
                profile = new UserProfile();
                profile.setEmail(response.getUserProfile().getEmail());
                getProfile();
                break;
            case 2:
                authView.onFacebookLoginFailed();
                break;
        }
    }

    /**
     * Uses the saved id token and the stored login type; only code 1 continues, and everything
     * else is shown as a connection error.
     */
    public void getProfile(){
        compositeDisposable.add(
                osimApi.getProfile(AppToken.getInstance().getIdToken(), Profile.getLoginType(MyApplication.getAppContext()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response->{
                    if (response.getMessageCode() == 1)
                        onGetProfileSuccess(response);
                    else authView.onError();
                }, e-> authView.onError())
        );
    }

    /**
     * The returned profile takes its email from the current attempt before being saved. Analytics
     * properties are then set and the product check starts.
     */
    protected void onGetProfileSuccess(GetProfileResponse response){
        UserProfile profile = response.getUserProfile();
        profile.setEmail(this.profile.getEmail());
        DataRepository.saveUserProfile(profile);
        setUserProperty(profile);
        recordProduct();
    }

    public void recordProduct(){
        getProductList();
    }

    /**
     * Crashlytics gets the secondary email as its user id only when one is present. Gender is
     * matched case-insensitively, so "Male" is stored as "male"; any other value sets nothing.
     */
    private void setUserProperty(UserProfile profile) {
        String secondaryEmail = profile.getSecondaryEmail();
        if (secondaryEmail != null && !secondaryEmail.isEmpty()){
            FirebaseCrashlytics.getInstance().setUserId(secondaryEmail);
        }

        Analytics.setUserProperty(Analytics.PROPERTY_APP_LANGUAGE, AppLanguage.getLanguageCode());

        String gender = profile.getGender();
        if (gender != null && !gender.isEmpty()){
            switch (gender.toLowerCase()){
                case "male":
                    Analytics.setUserProperty(Analytics.PROPERTY_USER_GENDER, "male");
                    break;
                case "female":
                    Analytics.setUserProperty(Analytics.PROPERTY_USER_GENDER, "female");
                    break;
            }
        }

        try {
            String dob = profile.getDateOfBirth();
            if (!dob.isEmpty()){
                String delimiter = "/";
                if (dob.contains("-")) {
                    delimiter = "-";
                }
                String[] dobs = dob.split(delimiter);
                //always take with the longest string as year
                String year = "";
                // Only a strictly longer part replaces the current pick, so on a tie the first
                // longest part wins; with two-digit day and month parts and a four-digit year
                // part, the four-digit part is chosen.
                for (String value: dobs) {
                    if (value.length() > year.length()){
                        year = value;
                    }
                }
                // Age is the current calendar year minus the birth year, ignoring month and day:
                // an age of 35 falls in 30-39, and 19 in "less than 20". A non-numeric year throws
                // NumberFormatException, which is caught below, so the property is simply not set.
                int userAge = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(year);
                String group;
                if (userAge < 20) {
                    group = "less than 20";
                } else if (userAge < 30) {
                    group = "20-29";
                } else if (userAge < 40) {
                    group = "30-39";
                } else if (userAge < 50) {
                    group = "40-49";
                } else if (userAge < 60) {
                    group = "50-59";
                } else {
                    group = "60 and above";
                }
                Analytics.setUserProperty(Analytics.PROPERTY_AGE_GROUP, group);
            }
        } catch (Exception e) {
            // Also covers a null date of birth, since isEmpty is called on it inside the try.
            Timber.e(e);
        }
    }

    /**
     * Asks for the user's products. Code 1 with a product whose Bluetooth id matches the stored
     * chair address opens the main screen, while code 1 without a match or code 2 leads to barcode
     * scanning. Other codes make no view call.
     */
    public void getProductList(){
        compositeDisposable.add(
                osimApi.getProductList(AppToken.getInstance().getIdToken(), 4, 1, Profile.getLoginType(MyApplication.getAppContext()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response->{
                    if (response.getMessageCode() == 1){
                        if (isProductExist(response.getProductList())) {
                            authView.startMainActivity();
                        }else authView.startScanBarcodeActivity();
                    }else if (response.getMessageCode() == 2) {
                        authView.startScanBarcodeActivity();
                    }
                }, e-> authView.onError())
        );
    }

    /**
     * Stops at the first product whose Bluetooth id equals the stored chair address and, as a side
     * effect, stores that product's serial number in AppSetting; an empty list returns false.
     */
    private boolean isProductExist(List<ProductList> list){
        boolean isProductExist = false;
        for (ProductList productList:list) {
            if (productList.getBluetoothId().equals(AppSetting.getChairBtAddress(MyApplication.getAppContext()))) {
                AppSetting.setProductSerialNumber(MyApplication.getAppContext(), productList.getProductSerialNumber());
                isProductExist = true;
                break;
            }
        }
        return isProductExist;
    }

    /**
     * Posts the add-product body built by the view, then logs the add-product event and opens the
     * main screen on success.
     */
    private void addProduct(){
        compositeDisposable.add(
                osimApi.addProduct(AppToken.getInstance().getIdToken(), RequestHelper.create(authView.createAddProductRequest()))
                        .subscribeOn(Schedulers.io())
                        .subscribe(response->{
                            Analytics.logEvent(Analytics.EVENT_ADD_PRODUCT, null);
                            authView.startMainActivity();
                        }, e-> authView.onError())
        );
    }

    /**
     * Must come before any request, because every flow calls back into authView.
     */
    public void onAttach(AuthView authView){
        this.authView = authView;
    }

    /**
     * The container stays disposed after this, so this presenter cannot start new requests; a new
     * presenter is needed.
     */
    public void onDetach(){
        compositeDisposable.dispose();
        authView = null;
    }
}
