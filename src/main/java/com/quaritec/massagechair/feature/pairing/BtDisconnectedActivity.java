package com.quaritec.massagechair.feature.pairing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.common.CommandService;

/**
 * Tells the user the chair link is lost and leads back to pairing. Not a CommonActivity, so the
 * disconnect flag does not send it to itself; stopping CommandService clears that flag, and
 * pairing starts the service afresh.
 */
public class BtDisconnectedActivity extends AppCompatActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, BtDisconnectedActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_disconnected);
        // Stopped on opening rather than on the button, so the flag is cleared even if the user
        // leaves without pairing.
        stopService(CommandService.newIntent(this));
        findViewById(R.id.tv_bt_disconnected_pair_btn).setOnClickListener(v -> {
            startActivity(ChairPairingActivity.newIntent(this));
            // Finished so that going back from pairing does not return to this notice.
            finish();
        });
    }
}
