/*
 * Drives the two home-screen widgets through ShadowAppWidgetManager. A button click is delivered
 * on the main looper, the service intent it starts is captured, and WidgetCommandService is then
 * run by hand with that intent. The TvStandIn records each IRCC code it accepts, so the tests
 * compare its list with IrccTable's entries, or check that no request arrived when no TV is
 * active.
 */
package com.evvetia.tv.remote.control.sonysmart;

import static com.evvetia.tv.remote.control.sonysmart.TvSupport.TV_IP;
import static com.evvetia.tv.remote.control.sonysmart.TvSupport.context;
import static com.evvetia.tv.remote.control.sonysmart.TvSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;

import sprites.IrccTable;
import standin.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private TvStandIn tv;

    /**
     * Frees the TV's ports so the next test can bind them again.
     */
    @After
    public void stopTv() {
        if (tv != null) {
            tv.stop();
        }
    }

    /** Clicks a widget button and runs the service that the receiver started. */
    private static Intent click(View widget, int button) {
        widget.findViewById(button).performClick();
        // Runs the click's broadcast on the main looper, so the started service intent has been
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) context()).getNextStartedService();
        assertNotNull(started);
        // Robolectric does not run a started service by itself; it is created here with the
        // captured intent and given one start command. The intent is returned so that the caller
        // can check its keypress extra.
        Robolectric.buildService(WidgetCommandService.class, started).create().startCommand(0, 1);
        return started;
    }

    @Test
    public void eachWidgetsButtonsSendTheirKeysToTheActiveTv() throws Exception {
        tv = TvSupport.startTv("sony", 4, false);
        TvSupport.saveTv(TV_IP, true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context()));
        View channel = widgets.getViewFor(widgets.createWidget(SonyDpadChannelWidget.class, R.layout.sony_widget_dpad_channel));
        View power = widgets.getViewFor(widgets.createWidget(SonyDpadPowerWidget.class, R.layout.sony_widget_dpad_power));

        assertEquals("button_vol_up", click(channel, R.id.dpad_button_vol_up).getStringExtra("keypress"));
        // The service sends the key over HTTP on another thread, so the test waits for the TV to
        // record it before the second click.
        waitFor(() -> tv.getIrccCodes().size() == 1);
        assertEquals("button_power", click(power, R.id.dpad_button_top_right).getStringExtra("keypress"));
        waitFor(() -> tv.getIrccCodes().size() == 2);

        IrccTable table = new IrccTable();
        // The order matters: the volume-up code comes first, then the power code, each taken from
        // IrccTable.
        assertEquals(Arrays.asList(table.getEntries().get(IrccTable.VOLUME_UP), table.getEntries().get(IrccTable.POWER)),
                tv.getIrccCodes());
    }

    @Test
    public void aKeyWithNoActiveTvSendsNothing() throws Exception {
        tv = TvSupport.startTv("sony", 4, false);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context()));
        click(widgets.getViewFor(widgets.createWidget(SonyDpadChannelWidget.class, R.layout.sony_widget_dpad_channel)),
                R.id.dpad_button_vol_up);
        // There is nothing to wait for, so a fixed pause gives any request time to arrive.
        // getRequests counts every HTTP request, SSDP search and wake packet, so zero means
        // nothing reached the TV.
        Thread.sleep(500);
        assertEquals(0, tv.getRequests().size());
    }
}
