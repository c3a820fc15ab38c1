/*
 * Receives widget button broadcasts and forwards the "keypress" extra to WidgetCommandService. If
 * starting the service throws, it opens WidgetLaunchActivity with the same keypress instead.
 */
package com.evvetia.tv.remote.control.sonysmart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

public class WidgetCommandReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing extra yields null, which is passed unchanged to the service or the activity.
        String keypress = intent.getStringExtra("keypress");
        Intent serviceIntent = new Intent(context, WidgetCommandService.class);
        serviceIntent.putExtra("keypress", keypress);
        serviceIntent.setAction(UUID.randomUUID().toString());
        try {
            context.startService(serviceIntent);
        } catch (RuntimeException e) {
            Log.w("WIDGET", "Direct widget service start was blocked", e);
            Intent launchIntent = new Intent(context, WidgetLaunchActivity.class);
            launchIntent.putExtra("keypress", keypress);
            launchIntent.setAction(UUID.randomUUID().toString());
            // NEW_TASK is required because a receiver's context has no activity task. CLEAR_TASK
            // and EXCLUDE_FROM_RECENTS keep this launch out of any existing task and out of the
            // recents list.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(launchIntent);
        }
    }
}
