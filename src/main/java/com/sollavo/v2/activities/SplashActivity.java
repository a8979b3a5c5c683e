package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the main screen, passing on the params of a tapped push notification.
 */
public class SplashActivity extends Activity {

    public static final String NOTIFICATION_PARAMS = "com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, TabsBaseActivity.class);
        // Params are forwarded only when the notification supplied them, so a normal launch
        // reaches the main screen with no extra.
        String params = getIntent().getStringExtra(NOTIFICATION_PARAMS);
        if (params != null) {
            intent.putExtra(NOTIFICATION_PARAMS, params);
        }
        startActivity(intent);
        // Finishing here keeps the launcher out of the back stack, so Back from the main screen
        // never returns to it.
        finish();
    }
}
