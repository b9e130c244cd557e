/*
 * Confirms the purchase of a massage program, optionally applies a promo code, takes payment
 * through PayPal or Alipay, then records the purchase on the server. The program arrives as an
 * intent extra built by newIntent, and price starts at its listed price, lowered by a valid promo
 * code. The OK button works in two steps: while the promo layout is visible it switches to the
 * payment options and shows a confirmation text, or records a free download when the price is not
 * above zero; the next press calls payment(). The payment screen's result arrives in
 * onActivityResult, which calls recordPaymentStatus; a success reply from the server ends the
 * activity with RESULT_OK. The fields price, discount and str_promo_code are read only when the
 * purchase is recorded, so they must hold the final promo outcome by then.
 */
package com.quaritec.massagechair.feature.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.authentication.common.Profile;
import com.quaritec.massagechair.feature.authentication.common.TokenAuth;
import com.quaritec.massagechair.feature.dialog.FailedGeneralDialog;
import com.quaritec.massagechair.feature.dialog.LoadingDialog;
import com.quaritec.massagechair.feature.network.OsimApi;
import com.quaritec.massagechair.feature.network.OsimApiHelper;
import com.quaritec.massagechair.feature.network.RequestHelper;
import com.quaritec.massagechair.feature.network.RetrofitInstance;
import com.quaritec.massagechair.feature.network.response.Program;
import com.quaritec.massagechair.feature.network.response.PromoCode;
import com.quaritec.massagechair.feature.payment.alipay.PayDemoActivity;
import com.quaritec.massagechair.util.AppLanguage;
import com.quaritec.massagechair.util.AppSetting;
import com.quaritec.massagechair.util.StringUtil;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PaymentActivity extends AppCompatActivity {

    public static final int PAYMENT_REQUEST = 200;

    private static final String INDICATOR_AMOUNT = "Amount";
    private static final String INDICATOR_PERCENT = "Percentage";

    /**
     * Distinguish the two payment screens' results in onActivityResult.
     */
    private static final int REQUEST_CODE_PAYMENT_PAYPAL = 201;
    private static final int REQUEST_CODE_PAYMENT_ALIPAY = 202;

    private static final String PAYPAL = "Paypal";
    private static final String ALIPAY = "Alipay";

    /**
     * Built once per process and handed to PayPalService in payment(). The constants it reads are
     * declared further down, but as compile-time constants their values are already available
     * here.
     */
    private static PayPalConfiguration config = new PayPalConfiguration()
            .environment(PaymentActivity.CONFIG_ENVIRONMENT)
            .clientId(PaymentActivity.CONFIG_CLIENT_ID)
            .merchantName("Example Merchant")
            .merchantPrivacyPolicyUri(Uri.parse("https://www.example.com/privacy"))
            .merchantUserAgreementUri(Uri.parse("https://www.example.com/legal"));

    private TextView tv_confirm_send_program_title;

    private FrameLayout fl_purchase_confirm_promo_code_lout;
    private EditText et_promo_code_amount;
    private TextView tv_purchase_promo_code_discount;
    private TextView tv_promo_code_total;
    private TextView tv_promo_code_apply_bt;
    private TextView tv_promo_code_subtotal;
    private LinearLayout ll_paypal_alipay_lout;

    private Program program;
    /**
     * Stays null until a valid code is applied, and is sent to the server as it is.
     */
    private String discount;
    /**
     * Set only after the server accepts a code; it stays empty otherwise, and recordPaymentStatus
     * sends a single space in that case.
     */
    private String str_promo_code = "";
    /**
     * PayPal unless the Alipay radio button is checked.
     */
    private String paymentMode = PAYPAL;
    /**
     * Amount to charge in USD, starting at the listed price and reduced by a promo code, never
     * below zero.
     */
    private double price;

    private static final String CONFIG_ENVIRONMENT = "live";
    private static final String CONFIG_CLIENT_ID = "YOUR_PAYPAL_CLIENT_ID";

    protected CompositeDisposable compositeDisposable = new CompositeDisposable();
    private LoadingDialog loadingDialog;

    /**
     * Shared service used by recordPaymentStatus; applyPromoCode creates its own instance.
     */
    protected static OsimApi osimApi = RetrofitInstance.getRetrofitInstance().create(OsimApi.class);

    private static final String INTENT_EXTRA_NAME = "program";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        program = (Program) getIntent().getSerializableExtra(INTENT_EXTRA_NAME);
        price = Double.valueOf(program.getPrice());
        initView();
    }

    private void initView() {
        tv_confirm_send_program_title = findViewById(R.id.tv_confirm_send_program_title);
        // The Chinese title leaves out the space before the program name that the other language
        // puts in.
        if (AppLanguage.isChinese()) {
            tv_confirm_send_program_title.setText(getResources().getString(R.string.confirm_in_app) +
                    "\n" + getResources().getString(R.string.purchase) + program.getProgramName() + " \n" +
                    getResources().getString(R.string.massage_program));
        } else {
            tv_confirm_send_program_title.setText(getResources().getString(R.string.confirm_in_app) + "\n" +
                    getResources().getString(R.string.purchase) + " " + program.getProgramName() + " \n" +
                    getResources().getString(R.string.massage_program));
        }

        // Promo code payment view
        fl_purchase_confirm_promo_code_lout = findViewById(R.id.fl_purchase_confirm_promo_code_lout);
        et_promo_code_amount = findViewById(R.id.et_promo_code_amount);
        tv_purchase_promo_code_discount = findViewById(R.id.tv_purchase_promo_code_discount);
        tv_promo_code_total = findViewById(R.id.tv_promo_code_total);
        // Total and subtotal both start at the undiscounted price; only the total changes when a
        // code is applied.
        tv_promo_code_total.setText("USD$" + StringUtil.roundHalfUp(price));
        tv_promo_code_apply_bt = findViewById(R.id.tv_promo_code_apply_bt);
        tv_promo_code_apply_bt.setOnClickListener(view -> applyPromoCode());
        tv_promo_code_subtotal = findViewById(R.id.tv_promo_code_subtotal);
        tv_promo_code_subtotal.setText( "USD$" + StringUtil.roundHalfUp(price));
        ll_paypal_alipay_lout = findViewById(R.id.ll_paypal_alipay_lout);

        // Paypal and Alipay payment option
        RadioGroup rg_alipay_paypal = findViewById(R.id.rg_alipay_paypal);
        // Any other checked id leaves paymentMode unchanged.
        rg_alipay_paypal.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.rb_purchase_confirm_paypal:
                    paymentMode = PAYPAL;
                    break;
                case R.id.rb_purchase_confirm_alipay:
                    paymentMode = ALIPAY;
                    break;
            }
        });

        // For languages other than Chinese, replaces the title set above with a version that keeps
        // the program name and massage_program on one line.
        if (!AppLanguage.isChinese()) {
            tv_confirm_send_program_title.setText(getString(R.string.confirm_in_app) + "\n"
                    + getString(R.string.purchase) + " "
                    + program.getProgramName() + " "
                    + getString(R.string.massage_program));
        }

        // Finishes without setting a result, so the caller receives RESULT_CANCELED.
        findViewById(R.id.tv_notnow).setOnClickListener(view -> finish());

        findViewById(R.id.tv_ok_btn).setOnClickListener(view -> {
            // The promo layout's visibility marks the step: visible means the first press, gone
            // means payment options are already shown.
            if (fl_purchase_confirm_promo_code_lout.getVisibility() == View.VISIBLE) {
                // E.g. a price of 10 with a 100 percent code reaches 0, so no payment screen opens
                // and a free download is recorded instead.
                if (price > 0) {
                    fl_purchase_confirm_promo_code_lout.setVisibility(View.GONE);
                    ll_paypal_alipay_lout.setVisibility(View.VISIBLE);
                    String confirm_msg = "";
                    if (AppLanguage.isChinese()) {
                        // Shows the price fixed to two decimals with HALF_EVEN, e.g. 12.5 shows as
                        // 12.50.
                        confirm_msg = getString(R.string.confirm_in_app) + "\n"
                                + getString(R.string.do_you_want_buy) + "USD$"
                                + new BigDecimal(Double.parseDouble(String.valueOf(this.price))).setScale(2, RoundingMode.HALF_EVEN) + "的" + program.getProgramName() + getResources().getString(R.string.massage_program) + "?";
                    } else {
                        confirm_msg = getResources().getString(R.string.confirm_in_app) + "\n"
                                + getResources().getString(R.string.do_you_want_buy) + " "
                                + program.getProgramName() + " "
                                + getResources().getString(R.string.massage_program)
                                + "\n for USD$" + new BigDecimal(Double.parseDouble(String.valueOf(this.price)))
                                .setScale(2, RoundingMode.HALF_EVEN) + "?";
                    }

                    tv_confirm_send_program_title.setText(confirm_msg);
                } else {
                    recordFreeProgramDownload();
                }
            } else {
                // Second press: payment options are showing, so payment starts with the selected
                // method.
                payment();
            }
        });
    }

    private void applyPromoCode() {
        showLoadingDialog();

        String promoCodeEntered = et_promo_code_amount.getText().toString().trim();
        OsimApi osimApi = RetrofitInstance.getRetrofitInstance().create(OsimApi.class);
        // Fetches an auth token, then validates the code with it. Results are handled on the main
        // thread, and the loading dialog closes after either success or error.
        compositeDisposable.add(
                TokenAuth.auth(this)
                        .flatMap(token ->
                                osimApi.validatePromoCode(token.getIdToken(),
                                        promoCodeEntered, Profile.getLoginType(this)).toObservable())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doAfterTerminate(this::dismissLoadingDialog)
                        .subscribe(promoCode -> {
                                    // A code counts only when message code is 1 and the valid flag
                                    // is set.
                                    if (promoCode.getMessageCode() != 1 || !promoCode.getValid()) {
                                        onInvalidPromoCode();
                                    } else {
                                        // Kept only once accepted, so a rejected entry is never
                                        // sent with the purchase.
                                        this.str_promo_code = promoCodeEntered;
                                        onValidPromoCode(promoCode);
                                    }
                                },
                                throwable -> {
                                    Timber.e(throwable);
                                    Toast.makeText(this, R.string.request_failed, Toast.LENGTH_SHORT).show();
                                }));
    }

    private void onValidPromoCode(PromoCode promoCode) {
        if (promoCode.getPercentAmountIndicator().equals(INDICATOR_AMOUNT)) {
            // Fixed discount, e.g. price 10 with value "3" gives 7, while value "15" gives -5,
            // which is clamped to 0.
            Double double_price = price - Double.valueOf(promoCode.getValue());
            if (double_price < 0)
                double_price = 0.0;
            price = double_price;
            // Records the code's full value even when it exceeds the price.
            discount = promoCode.getValue();
            tv_purchase_promo_code_discount.setText("$" + promoCode.getValue());
            tv_promo_code_total.setText("$" + String.format("%.2f", price));
        } else if (promoCode.getPercentAmountIndicator().equals(INDICATOR_PERCENT)) {
            // Percentage discount, e.g. price 20 at value "15" gives 3.0 off, so the discount
            // shows "$3.0" and the total shows "$17.00".
            Double percentage_value = (price * Double.valueOf(promoCode.getValue())) / 100;
            Double double_price = price - percentage_value;

            // Rounding from the string form makes BigDecimal work on the double's short decimal
            // text rather than its exact binary expansion.
            Double double_percentage_value = new BigDecimal(String.valueOf(percentage_value))
                    .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            Double double_price_display = new BigDecimal(String.valueOf(double_price))
                    .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

            if (double_price_display < 0)
                double_price_display = 0.00;

            // The rounded amount becomes the price, so payment and the server record use the
            // two-decimal value.
            price = double_price_display;
            discount = Double.toString(double_percentage_value);
            tv_purchase_promo_code_discount.setText("$" + double_percentage_value);
            tv_promo_code_total.setText("$" + String.format("%.2f", double_price_display));
        }

        // Disables the button and the field so a code can be applied only once; a second apply
        // would discount the already reduced price again.
        tv_promo_code_apply_bt.setOnClickListener(null);
        tv_promo_code_apply_bt.setTextColor(getResources().getColor(R.color.black));
        tv_promo_code_apply_bt.setText(getResources().getString(R.string.applied));
        et_promo_code_amount.setEnabled(false);
    }

    private void onInvalidPromoCode() {
        // Clears the entry and shows the error as a hint; the apply button stays active, so the
        // user can try another code.
        et_promo_code_amount.setText("");
        et_promo_code_amount.setHint(getResources().getString(R.string.invalid_promo_code));
        et_promo_code_amount.setHintTextColor(getResources().getColor(R.color.error_yellow_clr));
    }

    protected void payment() {
        switch (paymentMode) {
            case PAYPAL:
                // The PayPal service is started with the configuration before its payment screen
                // opens, and onDestroy stops it.
                Intent intent = new Intent(this, PayPalService.class);
                intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
                startService(intent);
                payWithPayPal();
                break;
            case ALIPAY:
                String datas =
                        "lang=" + AppLanguage.getLanguageCode() + "&uid=" + Profile.getUserId(PaymentActivity.this) +
                        "&prog_id=" + program.getProgramId() + "&email=" + Profile.getEmail(this) +
                        "&name=" + Profile.getUserName(PaymentActivity.this) +
                        "&product_serial_no=" + Profile.getBarCode(PaymentActivity.this) +
                        "&chair_id=" + AppSetting.getChairBtAddress(PaymentActivity.this) +
                        "&price=" + price + "&promocode=" + str_promo_code;
                datas = datas.replace(" ", "");

                // The Alipay screen receives the rounded total and the program name; its result
                // returns under REQUEST_CODE_PAYMENT_ALIPAY.
                Intent alipayIntent = new Intent(PaymentActivity.this, PayDemoActivity.class);
                alipayIntent.putExtra("totalpayment", StringUtil.roundHalfUp(price));
                alipayIntent.putExtra("productName", program.getProgramName());
                startActivityForResult(alipayIntent, REQUEST_CODE_PAYMENT_ALIPAY);
                break;
        }
    }

    private void payWithPayPal() {
        // A sale intent asks PayPal to capture the payment immediately.
        PayPalPayment thingToBuy = getThingToBuy(PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(this, com.paypal.android.sdk.payments.PaymentActivity.class);
        intent.putExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT, thingToBuy);
        startActivityForResult(intent, REQUEST_CODE_PAYMENT_PAYPAL);
    }

    private PayPalPayment getThingToBuy(String paymentIntent) {
        // Falls back to the program's listed price when the current price is zero

        BigDecimal decimalThingToBuy = null;
        if (price == -0) {
            decimalThingToBuy = new BigDecimal(String.valueOf(program.getPrice())
                    .replace("$", ""))
                    .setScale(2, RoundingMode.HALF_EVEN);
        } else {
            // E.g. price 17.0 becomes the string "17.0", then 17.00 after scaling.
            decimalThingToBuy = new BigDecimal(String.valueOf(price)
                    .replace("$", ""))
                    .setScale(2, RoundingMode.HALF_EVEN);
        }

        // The amount is always charged in USD, labelled with the program name.
        return new PayPalPayment(
                decimalThingToBuy, "USD", program.getProgramName(),
                paymentIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PAYMENT_PAYPAL) {
            if (resultCode == Activity.RESULT_OK) {
                // after the user has successfully made the payment, send the payment
                // confirmation to the server to record the purchase
                PaymentConfirmation confirm = data
                        .getParcelableExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        // The confirmation is serialised and parsed again to read its nested
                        // response object.
                        JSONObject jsonObject = new JSONObject(confirm.toJSONObject().toString(4));
                        // Get json response
                        String paymentId = jsonObject.getJSONObject("response").getString("id");
                        String payment_state = jsonObject.getJSONObject("response").getString("state");

                        // The amount sent is the current price as a string, e.g. "17.0"; discount
                        // is null when no code was applied.
                        recordPaymentStatus(program.getProgramId(), program.getPrice(),
                                discount, Double.toString(price), "Paypal", paymentId, str_promo_code);
                    } catch (JSONException e) {
                        Timber.e("an extremely unlikely failure occurred: " + e.getMessage());
                    }
                }
            } else if (resultCode == com.paypal.android.sdk.payments.PaymentActivity.RESULT_EXTRAS_INVALID) {
                Timber.d("An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            } else
                finish();
        } else if (requestCode == REQUEST_CODE_PAYMENT_ALIPAY) {
            if (resultCode == RESULT_OK) {
                recordPaymentStatus(program.getProgramId(), program.getPrice(), discount,
                        Double.toString(price), ALIPAY, String.valueOf(System.currentTimeMillis() / 1000), str_promo_code);
            } else
                finish();
        }
    }

    private void informPaymentSuccess() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void recordFreeProgramDownload() {
        // A free program is recorded with the discount equal to the full listed price, a payment
        // amount of "0.00" and a single space as the payment type.
        recordPaymentStatus(program.getProgramId(), program.getPrice(),
                program.getPrice(), "0.00", " ",
                String.valueOf(System.currentTimeMillis() / 1000), str_promo_code);
    }

    private void recordPaymentStatus(String programId, String price, String discount, String payment_amount, String payment_type, String receipt_no, String promoCode) {
        // Replaces the layout with an empty view, so no purchase buttons remain while the record
        // is being sent.
        setContentView(new View(this));
        showLoadingDialog();
        // An empty code is sent as a single space.
        promoCode = promoCode.isEmpty() ? " " : promoCode;

        JsonObject requestBody =
                OsimApiHelper.createVerifyPurchaseRequest(programId, true, true, true,
                        price, discount, payment_amount, payment_type, receipt_no, promoCode);

        compositeDisposable.add(TokenAuth.auth(PaymentActivity.this)
                .flatMap(token -> osimApi.verifyPurchase(
                        token.getIdToken(), RequestHelper.create(requestBody)).toObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(this::dismissLoadingDialog)
                .subscribe(
                        response -> {
                            // Message code 1 means the purchase was recorded; any other code logs
                            // the receipt and closes without RESULT_OK.
                            if (response.getMessageCode() == 1) {
                                informPaymentSuccess();
                            } else {
                                Timber.e(new Exception("Payment failed, receipt number: " + receipt_no));
                                finish();
                            }

                        },
                        throwable -> {
                            Timber.e(throwable);
                            // The payment is already made, so a record that did not reach the
                            // server is sent again, with the same receipt, once the user has
                            // seen the failure.
                            FailedGeneralDialog failedGeneralDialog = new FailedGeneralDialog(this);
                            // Every failed attempt opens a new dialog, so retries continue until a
                            // request gets a reply.
                            failedGeneralDialog.setOnDismissListener(dialog -> recordPaymentStatus(programId, price,
                                    discount, payment_amount, payment_type, receipt_no, str_promo_code));
                            failedGeneralDialog.show(getString(R.string.request_failed), getString(R.string.ensure_network_conn));
                        }
                ));

        Bundle params = new Bundle();
        params.putString("item_id", programId);
        params.putString("item_category", "download_program");
        params.putString("value", payment_amount);
        params.putString("currency", "USD");
    }

    /**
     * Back presses do nothing, so the screen closes only through Not now or after payment
     * handling.
     */
    @Override
    public void onBackPressed() {

    }

    private void showLoadingDialog() {
        // Created on first use and reused afterwards.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }

        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Packs the program as a Serializable extra under the key onCreate reads.
     */
    public static Intent newIntent(Context context, Program program) {
        return new Intent(context, PaymentActivity.class)
                .putExtra(INTENT_EXTRA_NAME, program);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels pending token, promo and purchase requests, so their callbacks cannot
        // touch a destroyed activity.
        compositeDisposable.dispose();
        dismissLoadingDialog();
        // Stops the PayPal service started in payment(); stopping a service that was never started
        // has no effect.
        stopService(new Intent(this, PayPalService.class));
    }
}
