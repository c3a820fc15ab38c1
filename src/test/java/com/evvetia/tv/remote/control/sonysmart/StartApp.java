/*
 * The loop alternates 100 ms of main-looper time with 100 ms of real sleep. Work on other threads
 * thus gets real time to finish, and whatever it posts to the main thread then runs. Afterwards
 * the test prints the active TV's name and, when the latest dialog is a showing list dialog, every
 * row of it.
 */
package com.evvetia.tv.remote.control.sonysmart;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.connectsdk.service.config.ServiceDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Starts the app under Robolectric as the phone would start MainActivity, on Wi-Fi, runs it for
 * -Dstart.seconds (10) and prints what it shows. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TvSupport.setWifi(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Long.getLong reads the start.seconds system property, 10 when unset, which gives a
        // deadline 10000 ms away.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 10) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("[app] remote shown, active TV: "
                + ((TextView) activity.findViewById(R.id.device_name)).getText());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getListView() != null) {
            ListAdapter rows = dialog.getListView().getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                // Each row is cast to ServiceDescription, so the chooser's adapter must hold
                // those; any other item type throws ClassCastException.
                System.out.println("[app] TV chooser row: " + ((ServiceDescription) rows.getItem(i)).getFriendlyName());
            }
        }
    }
}
