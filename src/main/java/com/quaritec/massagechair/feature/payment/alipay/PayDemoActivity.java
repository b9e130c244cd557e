package com.quaritec.massagechair.feature.payment.alipay;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.quaritec.massagechair.R;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Pays the amount PaymentActivity passes in through Alipay's SDK and answers RESULT_OK only when
 * the SDK reports success, so PaymentActivity records a purchase only after a real payment.
 */
public class PayDemoActivity extends AppCompatActivity {

    private static final String APP_ID = "YOUR_ALIPAY_APP_ID";
    private static final String SDK_PAY_SUCCESS = "9000";

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_demo);
        ((TextView) findViewById(R.id.tv_pay_product_name)).setText(getIntent().getStringExtra("productName"));
        ((TextView) findViewById(R.id.tv_pay_total_payment)).setText("USD$" + getIntent().getStringExtra("totalpayment"));
        findViewById(R.id.tv_pay_btn).setOnClickListener(v -> pay());
    }

    /**
     * payV2 blocks until Alipay answers, so it runs on an io thread.
     */
    private void pay() {
        String orderInfo = createOrderInfo();
        // The SDK call runs on an io thread because it blocks until Alipay answers. The activity
        // handles the result on the main thread, where setResult and finish belong.
        compositeDisposable.add(Single.fromCallable(() -> new PayTask(this).payV2(orderInfo, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    Timber.d("alipay result: " + result);
                    // Only a resultStatus of "9000" counts as paid. Any other status, including a
                    // missing key, answers RESULT_CANCELED.
                    setResult(SDK_PAY_SUCCESS.equals(result.get("resultStatus")) ? RESULT_OK : RESULT_CANCELED);
                    finish();
                }, throwable -> {
                    Timber.e(throwable);
                    setResult(RESULT_CANCELED);
                    finish();
                }));
    }

    /**
     * Alipay's app-pay order string: the fixed fields plus biz_content with the amount and the
     * program name.
     */
    private String createOrderInfo() {
        JsonObject bizContent = new JsonObject();
        bizContent.addProperty("out_trade_no", String.valueOf(System.currentTimeMillis()));
        bizContent.addProperty("total_amount", getIntent().getStringExtra("totalpayment"));
        bizContent.addProperty("subject", getIntent().getStringExtra("productName"));
        bizContent.addProperty("product_code", "QUICK_MSECURITY_PAY");
        // Uri.encode percent-encodes the JSON, so its quotes and braces, and any '&' or '=' in the
        // product name, cannot split the key=value pairs of the order string.
        return "app_id=" + APP_ID + "&method=alipay.trade.app.pay&charset=utf-8&version=1.0"
                + "&biz_content=" + Uri.encode(bizContent.toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing drops a result that arrives after the screen is gone, so setResult and finish
        // are never called on a destroyed activity.
        compositeDisposable.dispose();
    }
}
