/*
 * Lets the user scan the chair's serial-number barcode and registers that product with the server.
 * Next opens the ZXing scanner, and its result comes back through onActivityResult. There, a value
 * containing "SN868X" is sent to the add-product endpoint with the id token, the chair's Bluetooth
 * address, the language code and the login type. On success the serial is saved and MainActivity
 * replaces this screen; on failure a connection-error toast appears. Back, from the button or the
 * system key, restarts ChairPairingActivity with AuthenticationActivity above it. The
 * CompositeDisposable and the lazily built loading dialog are released in onDestroy.
 */
package com.quaritec.massagechair.feature.barcode;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.MainActivity;
import com.quaritec.massagechair.feature.authentication.AuthenticationActivity;
import com.quaritec.massagechair.feature.authentication.common.Profile;
import com.quaritec.massagechair.feature.dialog.LoadingDialog;
import com.quaritec.massagechair.feature.network.OsimApi;
import com.quaritec.massagechair.feature.network.RequestHelper;
import com.quaritec.massagechair.feature.network.RetrofitInstance;
import com.quaritec.massagechair.feature.pairing.ChairPairingActivity;
import com.quaritec.massagechair.util.AppLanguage;
import com.quaritec.massagechair.util.AppSetting;
import com.quaritec.massagechair.util.AppToken;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class ScanBarCodeActivity extends AppCompatActivity {

    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private OsimApi osimApi = RetrofitInstance.getRetrofitInstance().create(OsimApi.class);
    /**
     * Created on first show and reused after that. It stays null until then, which is why the
     * dismiss paths check for null.
     */
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_bar_code);
        findViewById(R.id.back_btn).setOnClickListener(v -> backToAuthenticationActivity());
        findViewById(R.id.next).setOnClickListener(v -> launchBarcodeScanner());
    }

    private void launchBarcodeScanner() {
        IntentIntegrator integrator = new IntentIntegrator(ScanBarCodeActivity.this);
        // Restricting the scan to one-dimensional formats means QR and other 2D codes are not
        // read.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.initiateScan();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, ScanBarCodeActivity.class);
    }

    private void addProduct(String barcode) {
        // The id token goes in as its own argument, apart from the JSON body. The loading dialog
        // appears on subscribe and is dismissed after the call ends, on success or error.
        compositeDisposable.add(osimApi.addProduct(AppToken.getInstance().getIdToken(),
                RequestHelper.create(createAddProductRequest(barcode)))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoadingDialog())
                .doAfterTerminate(this::dismissLoadingDialog)
                .subscribe(generalResponse -> {
                            // The serial is stored only once the server has accepted the product.
                            AppSetting.setProductSerialNumber(this, barcode);
                            startActivity(MainActivity.newIntent(ScanBarCodeActivity.this));
                            finish();
                        },
                        throwable -> {
                            Timber.e(throwable);
                            // This runs on the io thread, and a toast needs the main thread.
                            runOnUiThread(() -> Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show());
                        }));
    }

    private boolean isValidBarcode(String barcode) {
        // Matches the marker anywhere in the text, and the match is case-sensitive. For example,
        // "XSN868X12" passes, while "SN868" and "sn868x1" fail.
        return barcode.contains("SN868X");
    }

    private JsonObject createAddProductRequest(String barcode) {
        JsonObject request = new JsonObject();
        // The Bluetooth address is read from settings when the request is built. productType 1 and
        // appId 4 are fixed for every request.
        request.addProperty("bluetoothId", AppSetting.getChairBtAddress(this));
        request.addProperty("productSerialNumber", barcode);
        request.addProperty("productType", 1);
        request.addProperty("languageCode", AppLanguage.getLanguageCode());
        request.addProperty("appId", 4);
        request.addProperty("loginType", Profile.getLoginType(this));
        return request;
    }

    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(ScanBarCodeActivity.this);
        }
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            String barcodeResult = result.getContents();
            // A cancelled scan returns null contents, so it gets the same invalid-barcode toast as
            // a code without the marker.
            if (barcodeResult != null && isValidBarcode(barcodeResult)) {
                addProduct(barcodeResult);
            } else {
                Toast.makeText(this, getString(R.string.enter_valid_bar_code), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        backToAuthenticationActivity();
    }

    private void backToAuthenticationActivity() {
        // startActivities builds a stack with the pairing screen below the authentication screen.
        // CLEAR_TOP with SINGLE_TOP reuses an existing pairing instance and drops anything above
        // it.
        Intent[] startActivities = new Intent[]{
                ChairPairingActivity.newIntent(this).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                AuthenticationActivity.newIntent(this, false).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)};

        startActivities(startActivities);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels a pending add-product call, so its callbacks do not run on a destroyed
        // activity. The dialog is dismissed so it is not left on a dead window.
        compositeDisposable.dispose();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
