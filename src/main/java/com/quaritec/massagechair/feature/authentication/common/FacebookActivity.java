/*
 * Base activity for sign-in screens that share a loading dialog, error messages and navigation,
 * and that can run Facebook sign-in through a provider page shown in a WebView dialog. It creates
 * an AuthPresenter in onCreate and attaches itself as the AuthView, then implements those
 * callbacks by closing the loading dialog and opening the next screen. An authorization code
 * reaches the presenter either from the WebView's redirect or from a deep link read in onResume.
 * onDestroy closes the dialogs, destroys the WebView and detaches the presenter.
 */
package com.quaritec.massagechair.feature.authentication.common;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.MainActivity;
import com.quaritec.massagechair.feature.authentication.editprofile.UpdateProfileActivity;
import com.quaritec.massagechair.feature.authentication.otp.EnterOtpActivity;
import com.quaritec.massagechair.feature.barcode.ScanBarCodeActivity;
import com.quaritec.massagechair.feature.common.CommonActivity;
import com.quaritec.massagechair.feature.dialog.FailedGeneralDialog;
import com.quaritec.massagechair.feature.dialog.LoadingDialog;
import com.quaritec.massagechair.feature.network.OsimApi;
import com.quaritec.massagechair.feature.network.RetrofitInstance;
import com.quaritec.massagechair.feature.network.response.UserProfile;
import com.quaritec.massagechair.util.AppLanguage;
import com.quaritec.massagechair.util.AppSetting;

import io.reactivex.disposables.CompositeDisposable;

import timber.log.Timber;

public abstract class FacebookActivity extends CommonActivity implements AuthView {

    protected LoadingDialog loadingDialog;
    private String productSerialNumber;
    /**
     * Holders for Facebook profile values; the text ones start empty rather than null, while
     * str_fb_social_id starts null.
     */
    protected String str_fb_email = "", str_fb_social_id, str_fb_gender = "", str_fb_first_name = "", str_fb_last_name = "";
    protected AuthPresenter authPresenter;
    protected WebView mWebview;
    protected Dialog facebookDialog;
    /**
     * Shared by all instances and created when the class first loads.
     */
    protected static OsimApi osimApi = RetrofitInstance.getRetrofitInstance().create(OsimApi.class);
    protected CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done in onCreate so the presenter exists by the time onResume may hand it a code.
        initPresenter();
    }

    private void initPresenter() {
        authPresenter = new AuthPresenter();
        authPresenter.onAttach(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handles a sign-in that comes back by deep link; text after "#_=_" is dropped from the
        // code. The link is cleared once read, as its code can be exchanged only once.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            String dataString = getIntent().getDataString();
            getIntent().setData(null);
            if (dataString != null) {
                // For a link ending in "?code=abc#_=_", the second part is "abc#_=_" and the cut
                // below leaves "abc". A link without "code=" yields one part and is ignored.
                String codeParts[] = dataString.split("code=");
                if (codeParts.length > 1) {
                    String code = codeParts[1].split("#_=_")[0];
                    if (!code.isEmpty()) {
                        authPresenter.getToken(code);
                    }
                }
            }
        }
    }

    /**
     * The WebView must be built before the dialog is shown, because showFacebookDialog sets
     * mWebview as the dialog's content.
     */
    protected void launchFacebookAuth(){
        initWebview();
        showFacebookDialog();
    }

    /**
     * Any earlier WebView is destroyed first, so only one is alive at a time; JavaScript is
     * enabled for the provider's sign-in page.
     */
    private void initWebview() {
        if (mWebview != null)
            mWebview.destroy();
        mWebview  = new WebView(this);
        mWebview.getSettings().setJavaScriptEnabled(true);
        // Both overloads route to handleUri, covering the string-based callback and the
        // request-based one.
        mWebview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(request.getUrl());
            }

            // Returning true keeps the WebView from loading the app's redirect address. The code
            // goes to the presenter, then the dialog closes and the WebView is released. Any other
            // address returns false and loads normally.
            private boolean handleUri(Uri uri) {
                Timber.d(uri.getHost());
                if (uri.toString().contains("com.quaritec.ulove.ui://loginpage?code=")){
                    // query is "code=<value>", skip the "code=" prefix
                    String code = uri.getEncodedQuery().substring(5);
                    authPresenter.getToken(code);
                    dismissFacebookDialog();
                    mWebview.destroy();
                    mWebview = null;
                    return true;
                }
                 return false;
            }
        });

        // Stored cookies are cleared before loading, so the provider page starts without a
        // remembered session.
        CookieManager.getInstance().removeAllCookie();

        mWebview.loadUrl("https://login.example/oauth2/authorize?redirect_uri=com.quaritec.ulove.ui%3A%2F%2Floginpage&response_type=code&client_id=YOUR_COGNITO_CLIENT_ID&identity_provider=Facebook");
    }

    /**
     * The dialog object is reused across attempts, but each time its content is reset to the
     * newest WebView and stretched to full screen.
     */
    private void showFacebookDialog() {
        if (facebookDialog == null)
            facebookDialog = new Dialog(this);
        facebookDialog.setContentView(mWebview);
        facebookDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        facebookDialog.show();
    }

    private void dismissFacebookDialog(){
        if (facebookDialog != null)
            facebookDialog.dismiss();
    }

    protected void showLoadingDialog(){
        if (loadingDialog == null){
            loadingDialog = new LoadingDialog(this);
        }

        loadingDialog.show();
    }

    protected void dismissLoadingDialog(){
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    protected void showConnectionError() {
        Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Navigation callbacks close the loading dialog that onBegin opened as they leave this screen.
     */
    @Override
    public void startMainActivity() {
        dismissLoadingDialog();
        startActivity(MainActivity.newIntent(this));
    }

    @Override
    public void startScanBarcodeActivity() {
        Intent intent = ScanBarCodeActivity.newIntent(this);
        startActivity(intent);
        dismissLoadingDialog();
    }

    private void startUpdateProfileActivity(UserProfile userProfile){
        startActivity(UpdateProfileActivity.newIntent(this, userProfile));
        dismissLoadingDialog();
    }

    @Override
    public void onBegin() {
        showLoadingDialog();
    }

    @Override
    public void onError() {
        // Shows a generic connection toast, used both for request failures and for message codes
        // the presenter treats as errors.
        dismissLoadingDialog();
        showConnectionError();
    }

    @Override
    public void onFacebookIncomplete(UserProfile profile) {
        dismissLoadingDialog();

        startUpdateProfileActivity(profile);
    }

    @Override
    public void onFacebookLoginFailed() {
        dismissLoadingDialog();
        Toast.makeText(this, "Failed to login to facebook", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void startEnterOtpActivity(String actionType, int messageId, String email) {
        startActivity(EnterOtpActivity.newIntent(this,actionType, getString(messageId), email));
        dismissLoadingDialog();
    }

    @Override
    public void startEnterOtpActivity(String actionType, int messageId, String email, String password) {
        Timber.d("facebookactivity startEnterOtpActivity");
        startActivity(EnterOtpActivity.newIntent(this,actionType, getString(messageId), email, password));
        dismissLoadingDialog();
    }

    /**
     * Wrong credentials are shown in a dialog built from two string resources rather than a toast.
     */
    @Override
    public void onLoginFailed() {
        String errorMessage = getString(R.string.the_email_or);
        new FailedGeneralDialog(this).show(errorMessage, getString(R.string.pass_u_entered));
        dismissLoadingDialog();
    }

    /**
     * Builds the add-product body from the stored chair Bluetooth address and the recorded login
     * type; the serial number is added only when it has been set.
     */
    @Override
    public JsonObject createAddProductRequest() {
        JsonObject jsonRequest =  new JsonObject();
        jsonRequest.addProperty("bluetoothId", AppSetting.getChairBtAddress(this));
        if (productSerialNumber != null)
            jsonRequest.addProperty("productSerialNumber", productSerialNumber);
        jsonRequest.addProperty("productType", 1);
        jsonRequest.addProperty("languageCode", AppLanguage.getLanguageCode());
        jsonRequest.addProperty("appId", 4);
        jsonRequest.addProperty("loginType", Profile.getLoginType(this));
        return jsonRequest;
    }

    /**
     * Detaching the presenter disposes its pending requests, so none of them call back into this
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoadingDialog();
        dismissFacebookDialog();
        if (mWebview != null)
            mWebview.destroy();
        mWebview = null;
        authPresenter.onDetach();
        compositeDisposable.dispose();
    }
}
