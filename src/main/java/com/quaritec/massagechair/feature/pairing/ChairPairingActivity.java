package com.quaritec.massagechair.feature.pairing;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.MainActivity;
import com.quaritec.massagechair.feature.authentication.AuthenticationActivity;
import com.quaritec.massagechair.feature.common.BaseActivity;
import com.quaritec.massagechair.feature.common.BtCmdHandler;
import com.quaritec.massagechair.feature.common.CommandService;
import com.quaritec.massagechair.feature.dialog.PairingAcknowledgementDialog;
import com.quaritec.massagechair.feature.dialog.PairingDialog;
import com.quaritec.massagechair.feature.dialog.PairingUnsuccessfulDialog;
import com.quaritec.massagechair.util.Analytics;

/**
 * Pairing screen. It starts CommandService, which scans for a saved chair; with none found the
 * user picks one in DeviceListActivity. The service's events drive the pairing dialogs.
 */
public class ChairPairingActivity extends BaseActivity {

    /**
     * Both request codes must differ, because onActivityResult tells the two results apart only by
     * them.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_SELECT_DEVICE = 2;
    /**
     * A chair that has not answered the pair request by then counts as not paired.
     */
    static final long PAIRING_TIMEOUT_MS = 30000;

    private PairingDialog pairingDialog;
    private PairingUnsuccessfulDialog pairingUnsuccessfulDialog;
    private PairingAcknowledgementDialog pairingAcknowledgementDialog;
    private final Handler timerHandler = new Handler();
    /**
     * Runs on the main thread, because timerHandler is created along with the activity.
     */
    private final Runnable pairingTimeout = () -> {
        Analytics.logEvent(Analytics.EVENT_BLE_PAIR_TIMEOUT, null);
        mService.onTimerFinish();
    };
    private boolean isLinkStarted;
    /**
     * Set while a pairing attempt runs. The service reports every dropped link as unsuccessful,
     * so the ones after the dialog was answered are not shown again.
     */
    private boolean isPairing;
    /**
     * Disconnect reports still to come when the service held a link as this screen opened:
     * initBtAdapter then only drops it, so the scan starts once that drop has come back, from the
     * link and, while it still runs, from the service's worker.
     */
    private int heldLinkDrops;

    public static Intent newIntent(Context context) {
        return new Intent(context, ChairPairingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chair_pairing);
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        // Started as well as bound, so the link outlives the screens that bind it.
        startService(CommandService.newIntent(this));
    }

    @Override
    public void handleServiceConnected(IBinder service) {
        super.handleServiceConnected(service);
        // Only the first connection to the service starts the link; later reconnections leave it
        // as it is.
        if (!isLinkStarted) {
            isLinkStarted = true;
            mService.initUartService();
            if (mService.mService != null && mService.mService.getState() > 0) {
                // A worker that has ended already reported the link as disconnected.
                heldLinkDrops = CommandService.getIsBtDisconnected() ? 1 : 2;
            }
            // With heldLinkDrops set, this call only drops the held link, and the scan starts from
            // handleBtDisconnection.
            mService.initBtAdapter();
        }
    }

    @Override
    public void initBtCmdHandler() {
        btCmdHandler = new BtCmdHandler() {
            @Override
            public void handleBtDisabled() {
                // A refusal comes back as a cancelled result and closes the screen.
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            }

            @Override
            public void handleDeviceScanning() {
                // Stops a late scan result from opening the device list over a closing screen.
                if (!isFinishing()) {
                    startActivityForResult(DeviceListActivity.newIntent(ChairPairingActivity.this), REQUEST_SELECT_DEVICE);
                }
            }

            @Override
            public void handlePairingProgress() {
                showPairingDialog();
            }

            @Override
            public void handlePairingUnsuccessful() {
                showPairingUnsuccessfulDialog();
            }

            @Override
            public void showAcknowledgementDialog() {
                if (!isFinishing()) {
                    // One dialog instance is reused, so repeated calls only show it again.
                    if (pairingAcknowledgementDialog == null) {
                        pairingAcknowledgementDialog = new PairingAcknowledgementDialog(ChairPairingActivity.this);
                        pairingAcknowledgementDialog.findViewById(R.id.tv_pairing_acknowledgement_ok_btn)
                                .setOnClickListener(v -> pairingAcknowledgementDialog.dismiss());
                    }
                    pairingAcknowledgementDialog.show();
                }
            }

            @Override
            public void authenticate() {
                // Both outcomes go through onPaired, which clears the timeout and the dialog
                // before leaving.
                onPaired(AuthenticationActivity.newIntent(ChairPairingActivity.this, true));
            }

            @Override
            public void handleLoggedInUser() {
                onPaired(MainActivity.newIntent(ChairPairingActivity.this));
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result from either request closes the screen. Data is only read on
        // RESULT_OK, and an unknown request code with RESULT_OK does nothing.
        if (resultCode != Activity.RESULT_OK) {
            finish();
        } else if (requestCode == REQUEST_ENABLE_BT) {
            mService.initBtAdapter();
        } else if (requestCode == REQUEST_SELECT_DEVICE) {
            // DeviceListActivity returns the address as a String under EXTRA_DEVICE.
            mService.onPairingProgress(data.getStringExtra(BluetoothDevice.EXTRA_DEVICE), data.getIntExtra("RSSI", 0));
            // If the service then reports progress, showPairingDialog runs again and restarts the
            // 30 s timeout.
            showPairingDialog();
        }
    }

    /**
     * This is the screen that pairs again, so a dropped link shows the unsuccessful dialog here
     * instead of leaving for BtDisconnectedActivity; the drop of a held link starts the scan.
     */
    @Override
    public void handleBtDisconnection() {
        // Only expected drops count down, and the one that reaches zero starts the scan. For
        // example, 2 becomes 1 and then 0, which calls initBtAdapter. Other drops do nothing here.
        if (heldLinkDrops > 0 && --heldLinkDrops == 0) {
            mService.initBtAdapter();
        }
    }

    private void showPairingDialog() {
        if (isFinishing()) {
            return;
        }
        Analytics.logEvent(Analytics.EVENT_BLE_READY_TO_PAIR, null);
        // Set before showing, so an unsuccessful report during this attempt is displayed.
        isPairing = true;
        if (pairingDialog == null) {
            pairingDialog = new PairingDialog(this);
        }
        pairingDialog.show();
        // Removed before posting, so repeated calls keep one pending timeout, counted from the
        // latest call.
        timerHandler.removeCallbacks(pairingTimeout);
        timerHandler.postDelayed(pairingTimeout, PAIRING_TIMEOUT_MS);
    }

    private void showPairingUnsuccessfulDialog() {
        // Reports when no attempt is running are ignored.
        if (isFinishing() || !isPairing) {
            return;
        }
        Analytics.logEvent(Analytics.EVENT_BLE_FAILED_TO_PAIR, null);
        // Cleared first, so further drop reports for the same attempt are not shown again.
        isPairing = false;
        dismissPairingDialog();
        // The buttons are wired only when the dialog is first built. Try again keeps the screen
        // open; cancel and later tell the service and then finish.
        if (pairingUnsuccessfulDialog == null) {
            pairingUnsuccessfulDialog = new PairingUnsuccessfulDialog(this);
            pairingUnsuccessfulDialog.findViewById(R.id.tv_pairing_unsuccessful_try_again_btn).setOnClickListener(v -> {
                pairingUnsuccessfulDialog.dismiss();
                mService.onPairingUnsuccessfulTryAgain();
                mService.check_all_ble();
            });
            pairingUnsuccessfulDialog.findViewById(R.id.tv_pairing_unsuccessful_cancel_btn).setOnClickListener(v -> {
                pairingUnsuccessfulDialog.dismiss();
                mService.onPairingUnsuccessfulCancel();
                finish();
            });
            pairingUnsuccessfulDialog.findViewById(R.id.tv_pairing_unsuccessful_later_btn).setOnClickListener(v -> {
                pairingUnsuccessfulDialog.dismiss();
                mService.onPairingLater();
                finish();
            });
        }
        pairingUnsuccessfulDialog.show();
    }

    private void onPaired(Intent next) {
        if (isFinishing()) {
            return;
        }
        Analytics.logEvent(Analytics.EVENT_BLE_PAIR_SUCCESS, null);
        // Cleared so drops after success do not bring up the unsuccessful dialog.
        isPairing = false;
        dismissPairingDialog();
        startActivity(next);
        finish();
    }

    private void dismissPairingDialog() {
        // Removed first, so the timeout cannot reach the service after the dialog is gone.
        timerHandler.removeCallbacks(pairingTimeout);
        if (pairingDialog != null) {
            pairingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the open dialogs and cancels the pending timeout, which would otherwise
        // outlive the activity and leak its windows.
        dismissPairingDialog();
        if (pairingUnsuccessfulDialog != null) {
            pairingUnsuccessfulDialog.dismiss();
        }
        if (pairingAcknowledgementDialog != null) {
            pairingAcknowledgementDialog.dismiss();
        }
    }
}
