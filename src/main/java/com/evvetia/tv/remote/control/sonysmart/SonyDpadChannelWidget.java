/*
 * A home-screen widget that lays out a D-pad with volume and channel keys. Each button gets a
 * broadcast PendingIntent aimed at WidgetCommandReceiver, with the key name carried in a
 * "keypress" extra. onUpdate builds that layout for every widget ID and pushes it to
 * AppWidgetManager.
 */
package com.evvetia.tv.remote.control.sonysmart;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class SonyDpadChannelWidget extends AppWidgetProvider {
    /**
     * Each call needs its own requestCode. The intents differ only in extras, which PendingIntent
     * matching ignores, so reusing a code with FLAG_UPDATE_CURRENT would overwrite an earlier
     * button's keypress with this one.
     */
    static void addKeyButton(Context context, RemoteViews remoteViews, String keypress, int id, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("keypress", keypress);
        intent.setComponent(new ComponentName(context, WidgetCommandReceiver.class));
        remoteViews.setOnClickPendingIntent(id, PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Codes 100 to 108 stay apart from the power widget's 200 to 208, so buttons in the two
     * widgets never resolve to the same PendingIntent.
     */
    static void addChannelButtons(Context context, RemoteViews remoteViews) {
        addKeyButton(context, remoteViews, "button_vol_up", R.id.dpad_button_vol_up, 100);
        addKeyButton(context, remoteViews, "button_dpad_up", R.id.dpad_button_up, 101);
        addKeyButton(context, remoteViews, "button_ch_up", R.id.dpad_button_top_right, 102);
        addKeyButton(context, remoteViews, "button_dpad_left", R.id.dpad_button_left, 103);
        addKeyButton(context, remoteViews, "button_dpad_center", R.id.dpad_button_center, 104);
        addKeyButton(context, remoteViews, "button_dpad_right", R.id.dpad_button_right, 105);
        addKeyButton(context, remoteViews, "button_vol_down", R.id.dpad_button_vol_down, 106);
        addKeyButton(context, remoteViews, "button_dpad_down", R.id.dpad_button_down, 107);
        addKeyButton(context, remoteViews, "button_ch_down", R.id.dpad_button_bottom_right, 108);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget ID gets a freshly built RemoteViews. An empty array updates nothing.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.sony_widget_dpad_channel);
            addChannelButtons(context, remoteViews);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
