/*
 * Holds the network addresses as string constants that other code reads directly: server endpoints
 * are built by appending a two-part path to BASE_URL, and the last four constants serve an OAuth2
 * authorization-code sign-in. As interface fields these are implicitly public static final
 * compile-time constants, so their values are copied into each class that uses them, and changing
 * one means rebuilding those classes.
 */
package com.quaritec.massagechair.feature.network;

/**
 * This interface contains all the API endpoints
 */
public interface Urls {

    // Prod URLs
    String BASE_URL = "https://api.massage-cloud.example/production-v1-";

    /**
     * BASE_URL ends in a hyphen, not a slash, so each path is joined straight onto it.
     */
    String LOGIN = BASE_URL + "usersignin/usersignin";
    String LOGOUT = BASE_URL + "usersignout/usersignout";
    String REGISTER = BASE_URL + "userregister/userregister";
    String VERIFY_USER = BASE_URL + "confirmuser/confirmuserregistration";
    String RESEND_OTP = BASE_URL + "resendotp/resendotp";
    String FORGOT_PASSWORD = BASE_URL + "forgotpassword/newforgotpassword";
    String RESET_PASSWORD = BASE_URL + "resetpassword/resetpassword";
    String CHANGE_PASSWORD = BASE_URL + "changepassword/changepassword";
    String GET_PROFILE = BASE_URL + "getuserprofile/getuserprofile";
    String UPDATE_PROFILE = BASE_URL + "updateuserprofile/updateuserprofile";
    String CHECK_EXIST_EMAIL = BASE_URL + "checkexistingemail/checkexistingemail";
    String DISABLE_SNS_ENDPOINT = BASE_URL + "disableendpoint/disableendpoint";
    String REGISTER_DEVICE_TOKEN = BASE_URL + "registerdevicetoken/registerdevicetoken";

    String RETRIEVE_READING = BASE_URL + "retrievereading/newretrievereading";
    String UPLOAD_READING = BASE_URL + "uploadreading/newuploadreading";

    String ADD_PRODUCT = BASE_URL + "addproduct/addproduct";
    String REMOVE_PRODUCT = BASE_URL + "removeproduct/removeproduct";
    String GET_PRODUCT_LIST = BASE_URL + "getlistofproduct/getlistofproduct";

    String GET_PROGRAM_LIST = BASE_URL + "getprogramlist/getprogramlist";
    String GET_PURCHASE_LIST = BASE_URL + "purchaselist/purchaselist";
    String VALIDATE_PROMO_CODE = BASE_URL + "promocode/promocode";
    String VERIFY_PURCHASE = BASE_URL + "verifypurchase/verifypurchase";

    String GET_FACEBOOK_PROFILE = BASE_URL + "userdetailfb/getuserdetailsfromcupforfb";
    String CHECK_OLD_USER = BASE_URL + "checkforolduser/checkforolduser";

    /**
     * These match the strings of DISABLE_SNS_ENDPOINT and REGISTER_DEVICE_TOKEN but are built
     * separately, so editing one pair leaves the other unchanged.
     */
    String DISABLE_FIREBASE_SNS_ENDPOINT = BASE_URL + "disableendpoint/disableendpoint";
    String REGISTER_FIREBASE_DEVICE_TOKEN = BASE_URL + "registerdevicetoken/registerdevicetoken";
    String DISABLE_BAIDU_SNS_ENDPOINT = BASE_URL + "disablebaiduendpoint/disablebaiduendpoint";
    String REGISTER_BAIDU_DEVICE_TOKEN = BASE_URL + "registerbaidupushtoken/registerbaidupushtoken";

    /**
     * The redirect_uri value here is REDIRECT_URI percent-encoded, and client_id repeats
     * COGNITO_CLIENT_ID as literal text, so both must be kept in step by hand.
     */
    String COGNITO_FACEBOOK = "https://auth.massage-cloud.example/oauth2/authorize?redirect_uri=com.quaritec.ulove.ui%3A%2F%2Floginpage&response_type=code&client_id=YOUR_COGNITO_CLIENT_ID&identity_provider=Facebook";
    String REDIRECT_URI = "com.quaritec.ulove.ui://loginpage";
    String COGNITO_CLIENT_ID = "YOUR_COGNITO_CLIENT_ID";
    /**
     * Because the authorize address asks for response_type=code, the code returned to REDIRECT_URI
     * is exchanged here.
     */
    String GET_TOKEN = "https://auth.massage-cloud.example/oauth2/token";
}
