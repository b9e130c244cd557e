/*
 * Signs in, opens the scan screen, and feeds it a scanner result through the activity-result path
 * instead of a camera. A chair code adds a product carrying the chair's Bluetooth address and
 * opens the main screen. A code of another shape gives a toast and adds nothing.
 */
package com.quaritec.massagechair.feature.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.Intents;
import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.MainActivity;
import com.quaritec.massagechair.feature.authentication.AuthTestBase;
import com.quaritec.massagechair.util.AppSetting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScanBarCodeActivityTest extends AuthTestBase {

    /** Opens the screen signed in, starts the scanner and hands back what the camera read. */
    private ScanBarCodeActivity scan(String contents) {
        backend.addUser("ann@chair.test", "Passw0rd", "Ann", "Lee");
        signIn("ann@chair.test");
        // The chair address set here is the value expected later as the product's bluetoothId.
        AppSetting.setChairBtAddress(app(), CHAIR);
        ScanBarCodeActivity activity = Robolectric.buildActivity(ScanBarCodeActivity.class).setup().get();
        click(activity, R.id.next);
        // Clicking next starts the scanner for a result. Its intent is taken from the shadow and
        // answered with RESULT_OK and the scanned text in Intents.Scan.RESULT, which is how the
        // zxing scanner returns a read.
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
        return activity;
    }

    @Test
    public void chairCodeAddsProductAndOpensMain() {
        scan("OS868-SN868X-0042");
        awaitStarted(MainActivity.class);
        assertEquals(CHAIR, backend.user("ann@chair.test").products.get(0).get("bluetoothId").getAsString());
        // The whole scanned string, dashes included, is kept as the product serial number.
        assertEquals("OS868-SN868X-0042", AppSetting.getProductSerialNumber(app()));
    }

    @Test
    public void otherCodeIsRefused() {
        // A plain digit string without the chair code's form is refused with a toast, and the
        // user's product list stays empty.
        scan("4006381333931");
        await(() -> app().getString(R.string.enter_valid_bar_code).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend.user("ann@chair.test").products.isEmpty());
    }
}
