/*
 * Displays a single notification message taken from the launching intent's "message" extra and
 * keeps it across recreation through the saved instance state.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.os.Bundle;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;

public class NotificationMessageActivity extends BaseMRActivity {

    TextView messageText;

    String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_mess_activity);
        setTitle(R.string.actionbar_title_notifications);
        messageText = (TextView) findViewById(R.id.message_txt);
        // On recreation the saved copy is used instead of the intent, matching what
        // onSaveInstanceState stored.
        if (savedInstanceState == null) message = getIntent().getStringExtra("message");
        else message = savedInstanceState.getString("message");
        messageText.setText(message);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("message", message);
        super.onSaveInstanceState(outState);
    }
}
