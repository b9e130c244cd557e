/*
 * Base activity that reacts to a lost Bluetooth link. While resumed, it listens for a local
 * "BT_DISCONNECTED" broadcast. On resume it also checks CommandService's flag, so a disconnect
 * that happened while the activity was paused is still handled.
 */
package com.quaritec.massagechair.feature.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quaritec.massagechair.feature.pairing.BtDisconnectedActivity;
import com.quaritec.massagechair.util.Analytics;

public class CommonActivity extends AppCompatActivity {

    private  final BroadcastReceiver btDiconnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BT_DISCONNECTED")) {
                handleBtDisconnection();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is not registered while the activity is paused, so this flag check is the
        // only way to catch a disconnect from that time.
        if (CommandService.getIsBtDisconnected()) {
            handleBtDisconnection();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(btDiconnectionReceiver, new IntentFilter("BT_DISCONNECTED"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(btDiconnectionReceiver);
    }

    /**
     * Logs an analytics event, then starts BtDisconnectedActivity with CLEAR_TASK and NEW_TASK.
     * This removes every activity in the task, so back never returns here, and finish() ends this
     * one as well.
     */
    public void handleBtDisconnection(){
        Analytics.logEvent(Analytics.EVENT_BLE_DISCONNECT, null);
        Intent disconnectedIntent = BtDisconnectedActivity.newIntent(this);
        disconnectedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(disconnectedIntent);
        finish();
    }
}
