/*
 * Declares the backend's HTTP endpoints for Retrofit, one method per call, each returning an
 * RxJava Single that emits the parsed response or an error. Every annotation carries an absolute
 * URL, which Retrofit uses in place of the base URL. The two token endpoints take OAuth2 form
 * fields; the rest take JSON bodies built with RequestHelper and, for calls tied to a signed-in
 * user, an Authorization header that OsimApiHelper fills with the Cognito id token rather than the
 * access token.
 */
package com.quaritec.massagechair.feature.network;

import com.quaritec.massagechair.feature.network.response.GeneralResponse;
import com.quaritec.massagechair.feature.network.response.GetProductListResponse;
import com.quaritec.massagechair.feature.network.response.GetProfileResponse;
import com.quaritec.massagechair.feature.network.response.GetProgramListResponse;
import com.quaritec.massagechair.feature.network.response.PromoCode;
import com.quaritec.massagechair.feature.network.response.PurchaseListResponse;
import com.quaritec.massagechair.feature.network.response.Token;

import io.reactivex.Single;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface OsimApi {

    /**
     * Exchanges an OAuth2 authorization code for tokens; the form fields follow the standard
     * authorization-code grant, and redirect_uri must match the one used to obtain the code.
     */
    @FormUrlEncoded
    @POST("https://auth.chair-cloud.example/oauth2/token")
    Single<Token> getToken(@Field("grant_type") String grantType,
                           @Field("client_id") String clientId,
                           @Field("redirect_uri") String redirectUri,
                           @Field("code") String code);

    /**
     * Renews the id and access tokens with the refresh token; used by TokenAuth.
     */
    @FormUrlEncoded
    @POST("https://auth.chair-cloud.example/oauth2/token")
    Single<Token> refreshToken(@Field("grant_type") String grantType,
                               @Field("client_id") String clientId,
                               @Field("refresh_token") String refreshToken);

    /**
     * Signs in with a JSON body and no Authorization header, yet yields the same Token type as the
     * OAuth endpoints.
     */
    @POST("https://prod.api.chair-cloud.example/production-v1-usersignin/usersignin")
    Single<Token> login(@Body RequestBody requestBody);

    /**
     * The idToken parameter goes into the Authorization header while the Facebook access token
     * travels as a query parameter.
     */
    @GET("https://prod.api.chair-cloud.example/production-v1-userdetailfb/getuserdetailsfromcupforfb")
    Single<GetProfileResponse> getFacebookProfile(@Header("Authorization") String idToken,
                                                  @Query("accessToken") String accessToken);

    /**
     * loginType takes the same value OsimApiHelper reads from Profile.getLoginType for its request
     * bodies.
     */
    @GET("https://prod.api.chair-cloud.example/production-v1-getuserprofile/getuserprofile")
    Single<GetProfileResponse> getProfile(@Header("Authorization") String idToken, @Query("loginType") String loginType);

    /**
     * Uses PUT, unlike the other writes, with the changed profile as a JSON body.
     */
    @PUT("https://prod.api.chair-cloud.example/production-v1-updateuserprofile/updateuserprofile")
    Single<GeneralResponse> updateProfile(@Header("Authorization") String idToken, @Body RequestBody requestBody);

    /**
     * appId and productType are ints; the bodies OsimApiHelper builds use 4 and 1 for them.
     */
    @GET("https://prod.api.chair-cloud.example/production-v1-getlistofproduct/getlistofproduct")
    Single<GetProductListResponse> getProductList(@Header("Authorization") String idToken,
                                                  @Query("appId") int appId,
                                                  @Query("productType") int productType,
                                                  @Query("loginType") String loginType);

    /**
     * productVersion is a string; the purchase body in OsimApiHelper sends ulove for it.
     */
    @GET("https://prod.api.chair-cloud.example/production-v1-getprogramlist/getprogramlist")
    Single<GetProgramListResponse> getProgramList(@Header("Authorization") String idToken,
                                                  @Query("appId") int appId,
                                                  @Query("productType") int productType,
                                                  @Query("productVersion") String productVersion,
                                                  @Query("loginType") String loginType,
                                                  @Query("languageCode") String languageCode);

    /**
     * Both device-token calls need the id token header and a JSON body.
     */
    @POST("https://prod.api.chair-cloud.example/production-v1-registerdevicetoken/registerdevicetoken")
    Single<GeneralResponse> registerDeviceToken(@Header("Authorization") String idToken, @Body RequestBody requestBody);

    @POST("https://prod.api.chair-cloud.example/production-v1-disableendpoint/disableendpoint")
    Single<GeneralResponse> disableSnsEndpoint(@Header("Authorization") String idToken, @Body RequestBody requestBody);

    @POST("https://prod.api.chair-cloud.example/production-v1-addproduct/addproduct")
    Single<GeneralResponse> addProduct(@Header("Authorization") String idToken, @Body RequestBody requestBody);

    /**
     * This call and the registration, email, verification, password, sign-out and resend-OTP calls
     * below carry no Authorization header.
     */
    @POST("https://prod.api.chair-cloud.example/production-v1-checkforolduser/checkforolduser")
    Single<GeneralResponse> checkOldUser(@Body RequestBody requestBody);

    @POST("https://prod.api.chair-cloud.example/production-v1-userregister/userregister")
    Single<GeneralResponse> register(@Body RequestBody requestBody);

    @POST("https://prod.api.chair-cloud.example/production-v1-checkexistingemail/checkexistingemail")
    Single<GeneralResponse> checkExistEmail(@Body RequestBody requestBody);

    @POST("https://prod.api.chair-cloud.example/production-v1-confirmuser/confirmuserregistration")
    Single<GeneralResponse> verifyUser(@Body RequestBody requestBody);

    @POST("https://prod.api.chair-cloud.example/production-v1-changepassword/changepassword")
    Single<GeneralResponse> changePassword(@Body RequestBody requestBody);

    @POST("https://prod.api.chair-cloud.example/production-v1-forgotpassword/newforgotpassword")
    Single<GeneralResponse> forgotPassword(@Body RequestBody requestBody);

    @POST("https://prod.api.chair-cloud.example/production-v1-resetpassword/resetpassword")
    Single<GeneralResponse> resetPassword(@Body RequestBody requestBody);

    @POST("https://prod.api.chair-cloud.example/production-v1-usersignout/usersignout")
    Single<GeneralResponse> logout(@Body RequestBody requestBody);

    /**
     * Read-only queries such as this one pass their parameters in the URL query string rather than
     * a body.
     */
    @GET("https://prod.api.chair-cloud.example/production-v1-purchaselist/purchaselist")
    Single<PurchaseListResponse> getPurchaseList(@Header("Authorization") String idToken,
                                                 @Query("appId") int appId,
                                                 @Query("languageCode") String languageCode,
                                                 @Query("loginType") String loginType);

    /**
     * Called by recordTrialStatus and recordDownloadStatus with a body from
     * createVerifyPurchaseRequest, for trials and free downloads as well as purchases.
     */
    @POST("https://prod.api.chair-cloud.example/production-v1-verifypurchase/verifypurchase")
    Single<GeneralResponse> verifyPurchase(@Header("Authorization") String idToken, @Body RequestBody requestBody);

    /**
     * Called by recordProgramUsage with a usageData array whose entry holds one serialized usage
     * record.
     */
    @POST("https://prod.api.chair-cloud.example/production-v1-uploadreading/newuploadreading")
    Single<GeneralResponse> uploadReading(@Header("Authorization") String idToken, @Body RequestBody requestBody);

    @POST("https://prod.api.chair-cloud.example/production-v1-resendotp/resendotp")
    Single<GeneralResponse> resendOtp(@Body RequestBody requestBody);

    /**
     * Checks a promo code through the query string and answers with a PromoCode object rather than
     * a GeneralResponse.
     */
    @GET("https://prod.api.chair-cloud.example/production-v1-promocode/promocode")
    Single<PromoCode> validatePromoCode(@Header("Authorization") String idToken,
                                        @Query("promoCode") String promoCode,
                                        @Query("loginType") String loginType);

}
