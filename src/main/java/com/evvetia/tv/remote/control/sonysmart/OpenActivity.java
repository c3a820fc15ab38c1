package com.evvetia.tv.remote.control.sonysmart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the watch: brings up the app on the phone.
 */
public class OpenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
