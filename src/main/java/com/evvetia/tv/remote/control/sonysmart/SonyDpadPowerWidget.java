/*
 * A second D-pad widget that reuses SonyDpadChannelWidget.addKeyButton for its buttons. It places
 * power and home in the two right-hand corner slots, where the channel widget has channel up and
 * down.
 */
package com.evvetia.tv.remote.control.sonysmart;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class SonyDpadPowerWidget extends AppWidgetProvider {

    /**
     * Request codes 200 to 208 avoid the channel widget's 100 to 108. Because PendingIntent
     * matching ignores extras, any overlap would let one widget's keypress replace the other's.
     */
    static void addPowerButtons(Context context, RemoteViews remoteViews) {
        SonyDpadChannelWidget.addKeyButton(context, remoteViews, "button_vol_up", R.id.dpad_button_vol_up, 200);
        SonyDpadChannelWidget.addKeyButton(context, remoteViews, "button_dpad_up", R.id.dpad_button_up, 201);
        SonyDpadChannelWidget.addKeyButton(context, remoteViews, "button_power", R.id.dpad_button_top_right, 202);
        SonyDpadChannelWidget.addKeyButton(context, remoteViews, "button_dpad_left", R.id.dpad_button_left, 203);
        SonyDpadChannelWidget.addKeyButton(context, remoteViews, "button_dpad_center", R.id.dpad_button_center, 204);
        SonyDpadChannelWidget.addKeyButton(context, remoteViews, "button_dpad_right", R.id.dpad_button_right, 205);
        SonyDpadChannelWidget.addKeyButton(context, remoteViews, "button_vol_down", R.id.dpad_button_vol_down, 206);
        SonyDpadChannelWidget.addKeyButton(context, remoteViews, "button_dpad_down", R.id.dpad_button_down, 207);
        SonyDpadChannelWidget.addKeyButton(context, remoteViews, "button_home", R.id.dpad_button_bottom_right, 208);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Builds and pushes the layout once per widget ID, so every instance shows the same
        // buttons.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.sony_widget_dpad_power);
            addPowerButtons(context, remoteViews);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
