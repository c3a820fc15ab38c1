package com.evvetia.tv.remote.control.sonysmart;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Started by WidgetCommandReceiver where the service start is blocked: delivers the same key and
 * finishes.
 */
public class WidgetLaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String keypress = getIntent().getStringExtra("keypress");
        Context context = getApplicationContext();
        new Thread(() -> WidgetCommandService.sendKey(context, keypress)).start();
        finish();
    }
}
