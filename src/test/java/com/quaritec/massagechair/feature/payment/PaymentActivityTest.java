/*
 * Covers PaymentActivity on top of StoreTestBase's signed-in user and backend. open builds the
 * screen for a Program with a given id and price. applyPromo types a code, clicks apply and waits
 * until the field is locked when the code is accepted, or shows the invalid hint when it is
 * refused. A purchase is checked by what the backend recorded, read through purchases(), and by
 * the activity finishing with RESULT_OK. Gateway results are fed back with receiveResult, and the
 * PayPal confirmation is built by reflection.
 */
package com.quaritec.massagechair.feature.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.dialog.FailedGeneralDialog;
import com.quaritec.massagechair.feature.download.StoreTestBase;
import com.quaritec.massagechair.feature.network.response.Program;
import com.quaritec.massagechair.feature.payment.alipay.PayDemoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;

/**
 * Buying a program: promo codes of both kinds and an invalid one, a price brought to zero, and
 * PayPal and Alipay, which leave the purchase unpaid until the test itself delivers a paid result.
 */
public class PaymentActivityTest extends StoreTestBase {

    private PaymentActivity open(String programId, String price) {
        Program program = new Program();
        program.setProgramId(programId);
        // Only P-02 gets its own name, and any other id is given the other one.
        program.setProgramName(programId.equals("P-02") ? "Deep Tissue" : "Night Calm");
        program.setPrice(price);
        // newIntent carries the program into the screen, which setup then creates, starts and
        // resumes.
        return Robolectric.buildActivity(PaymentActivity.class, PaymentActivity.newIntent(app, program)).setup().get();
    }

    private void applyPromo(PaymentActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.et_promo_code_amount)).setText(code);
        click(activity, R.id.tv_promo_code_apply_bt);
        EditText field = activity.findViewById(R.id.et_promo_code_amount);
        // These are the two outcomes of a promo check: an accepted code disables the field, while
        // a refused one leaves it enabled with the invalid hint.
        await(() -> !field.isEnabled() || activity.getString(R.string.invalid_promo_code).equals(String.valueOf(field.getHint())));
    }

    private JsonObject awaitPurchase() {
        // Exactly one record is expected, so a second record arriving first would keep the size
        // from equalling 1 until the wait times out.
        await(() -> purchases().size() == 1);
        return purchases().get(0);
    }

    @Test
    public void promoCodesLowerThePriceByAmountOrPercentAndAnInvalidOneWarns() {
        PaymentActivity amount = open("P-02", "4.99");
        // The starting total is the program price with a USD$ prefix.
        assertEquals("USD$4.99", text(amount, R.id.tv_promo_code_total));
        applyPromo(amount, "SAVE2");
        // SAVE2 takes 2.00 off 4.99, leaving 2.99, and the discount is shown as $2.00.
        assertEquals("$2.00", text(amount, R.id.tv_purchase_promo_code_discount));
        assertEquals("$2.99", text(amount, R.id.tv_promo_code_total));
        assertFalse(amount.findViewById(R.id.et_promo_code_amount).isEnabled());

        PaymentActivity percent = open("P-02", "4.99");
        applyPromo(percent, "HALF");
        // HALF halves 4.99 to 2.495, and the total is shown to two places as $2.50.
        assertEquals("$2.50", text(percent, R.id.tv_promo_code_total));
        assertEquals(percent.getString(R.string.applied), text(percent, R.id.tv_promo_code_apply_bt));

        PaymentActivity invalid = open("P-02", "4.99");
        applyPromo(invalid, "EXPIRED");
        EditText code = invalid.findViewById(R.id.et_promo_code_amount);
        // A refused code empties the field and shows the warning as its hint, leaving the price
        // unchanged.
        assertEquals("", code.getText().toString());
        assertEquals(invalid.getString(R.string.invalid_promo_code), code.getHint().toString());
        assertEquals("USD$4.99", text(invalid, R.id.tv_promo_code_total));
        assertTrue(code.isEnabled());
    }

    @Test
    public void promoThatBringsThePriceToZeroRecordsAFreePurchase() {
        PaymentActivity activity = open("P-03", "1.50");
        // SAVE2 is more than the 1.50 price, and the total stops at $0.00 rather than going below
        // zero.
        applyPromo(activity, "SAVE2");
        assertEquals("$0.00", text(activity, R.id.tv_promo_code_total));
        // At zero, OK records the purchase without starting any payment screen.
        click(activity, R.id.tv_ok_btn);

        JsonObject purchase = awaitPurchase();
        assertEquals("P-03", purchase.get("programId").getAsString());
        assertEquals("0.00", purchase.get("totalPrice").getAsString());
        assertEquals("SAVE2", purchase.get("promoCode").getAsString());
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void payPalLeavesItUnpaidUntilItsConfirmationArrives() throws Exception {
        PaymentActivity activity = open("P-02", "4.99");
        // The first OK shows the gateway choice, and the second, with the default choice left,
        // starts PayPal.
        click(activity, R.id.tv_ok_btn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_paypal_alipay_lout).getVisibility());
        click(activity, R.id.tv_ok_btn);

        // The PayPal service is started along with its payment screen.
        assertEquals(PayPalService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent payPal = shadowOf(activity).getNextStartedActivityForResult().intent;
        PayPalPayment payment = payPal.getParcelableExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT);
        // The payment amount is the full price of 4.99, since no promo was applied.
        assertEquals("4.99", payment.toJSONObject().get("amount").toString());
        assertTrue("unpaid: nothing recorded", purchases().isEmpty());
        assertFalse(activity.isFinishing());

        // A paid result is delivered by hand, with a confirmation carrying the proof built below.
        shadowOf(activity).receiveResult(payPal, Activity.RESULT_OK, new Intent().putExtra(
                com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation(payment)));
        JsonObject purchase = awaitPurchase();
        assertEquals("Paypal", purchase.get("paymentGatewayType").getAsString());
        // The receipt number comes from the proof's second argument, PAY-1.
        assertEquals("PAY-1", purchase.get("receiptNumber").getAsString());
        assertTrue(purchase.get("purchased").getAsBoolean());
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void alipayAnswersUnpaidHereAndAPaidResultRecordsThePurchase() {
        PaymentActivity activity = open("P-02", "4.99");
        click(activity, R.id.tv_ok_btn);
        // Choosing the Alipay radio button before the second OK starts PayDemoActivity instead of
        // PayPal.
        click(activity, R.id.rb_purchase_confirm_alipay);
        click(activity, R.id.tv_ok_btn);

        Intent alipay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PayDemoActivity.class.getName(), alipay.getComponent().getClassName());
        PayDemoActivity pay = Robolectric.buildActivity(PayDemoActivity.class, alipay).setup().get();
        assertEquals("Deep Tissue", text(pay, R.id.tv_pay_product_name));
        assertEquals("USD$4.99", text(pay, R.id.tv_pay_total_payment));
        // Pay on PayDemoActivity finishes it with RESULT_CANCELED and records nothing.
        click(pay, R.id.tv_pay_btn);
        await(pay::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertTrue(purchases().isEmpty());

        // A RESULT_OK with no data intent is enough for the purchase to be recorded as Alipay.
        shadowOf(activity).receiveResult(alipay, Activity.RESULT_OK, null);
        JsonObject purchase = awaitPurchase();
        assertEquals("Alipay", purchase.get("paymentGatewayType").getAsString());
        assertEquals("4.99", purchase.get("price").getAsString());
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aPaidPurchaseThatCannotBeRecordedIsSentAgainAfterTheFailureShows() {
        PaymentActivity activity = open("P-02", "4.99");
        click(activity, R.id.tv_ok_btn);
        click(activity, R.id.rb_purchase_confirm_alipay);
        click(activity, R.id.tv_ok_btn);
        Intent alipay = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Port 1 on the loopback address refuses connections, so recording the purchase fails.
        System.setProperty("api.url", "http://127.0.0.1:1");
        shadowOf(activity).receiveResult(alipay, Activity.RESULT_OK, null);
        await(() -> ShadowDialog.getLatestDialog() instanceof FailedGeneralDialog);
        // After the failure the screen stays open behind FailedGeneralDialog.
        assertFalse(activity.isFinishing());

        // The URL is restored before OK is pressed, so the resend reaches the backend.
        System.setProperty("api.url", backend.url());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_login_unsuccessful_ok_bt).performClick();
        // OK on the failure dialog sends the same purchase again, which is then recorded.
        assertEquals("Alipay", awaitPurchase().get("paymentGatewayType").getAsString());
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** PayPal's confirmation as its SDK builds it after a payment (its constructors are not public). */
    private static PaymentConfirmation confirmation(PayPalPayment payment) throws Exception {
        // The private constructor taking five strings is made accessible, and the second string
        // passed to it, PAY-1, is the value the recorded receipt number is checked against.
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(
                String.class, String.class, String.class, String.class, String.class);
        proof.setAccessible(true);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(
                String.class, PayPalPayment.class, ProofOfPayment.class);
        confirmation.setAccessible(true);
        return confirmation.newInstance("live", payment,
                proof.newInstance("approved", "PAY-1", "2024-01-01T10:00:00Z", "sale", "TX-1"));
    }
}
