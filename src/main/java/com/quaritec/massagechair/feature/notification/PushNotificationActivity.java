package com.quaritec.massagechair.feature.notification;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quaritec.massagechair.R;

/**
 * Shows a message handed over in the "MESSAGE" extra, such as the permission warning, until the
 * user closes it.
 */
public class PushNotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_notification);
        TextView message = findViewById(R.id.tv_push_message);
        // A missing extra leaves the text empty instead of failing, since setText treats null as
        // empty.
        message.setText(getIntent().getStringExtra("MESSAGE"));
        findViewById(R.id.tv_push_ok).setOnClickListener(v -> finish());
    }
}
