/*
 * End-to-end Robolectric tests of MainActivity against a TvStandIn on TV_IP. Taps on the remote
 * image must reach the TV as IRCC codes. Adding a TV must discover it, pair it and save it for
 * each registration mode. The Wi-Fi, other-maker, power and infrared cases must show the right
 * dialog, toast, wake packet or emitter pattern. Each test prepares the TV, the Wi-Fi state and
 * the saved preferences before it builds the activity, and stopTv frees the TV's ports afterwards.
 */
package com.evvetia.tv.remote.control.sonysmart.ui.main;

import static com.evvetia.tv.remote.control.sonysmart.TvSupport.TV_IP;
import static com.evvetia.tv.remote.control.sonysmart.TvSupport.saveTv;
import static com.evvetia.tv.remote.control.sonysmart.TvSupport.setWifi;
import static com.evvetia.tv.remote.control.sonysmart.TvSupport.startTv;
import static com.evvetia.tv.remote.control.sonysmart.TvSupport.tapKey;
import static com.evvetia.tv.remote.control.sonysmart.TvSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvetia.tv.remote.control.sonysmart.MainActivity;
import com.evvetia.tv.remote.control.sonysmart.IrEmitterShadow;
import com.evvetia.tv.remote.control.sonysmart.R;
import com.evvetia.tv.remote.control.sonysmart.TvSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import sprites.IrccTable;
import standin.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteFragmentTest {

    private TvStandIn tv;

    @After
    public void stopTv() {
        if (tv != null) {
            // Without this, the next startTv would fail to bind the same ports.
            tv.stop();
        }
    }

    private ImageView openRemote() {
        // setup runs the activity through create, start and resume so the fragment's views exist;
        // fg_img is the image that tapKey aims at.
        return Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.fg_img);
    }

    @Test
    public void tapsOnKeysSendTheirIrccCodesAndATapOutsideSendsNothing() throws Exception {
        tv = startTv("sony", 4, false);
        setWifi(true);
        saveTv(TV_IP, true);
        ImageView remote = openRemote();

        // Coordinates are pixels of the key-map bitmap, not of the screen; tapKey maps them
        // through the image matrix.
        tapKey(remote, 40, 120); // volume up
        waitFor(() -> tv.getIrccCodes().size() == 1);
        tapKey(remote, 120, 120); // d-pad up
        waitFor(() -> tv.getIrccCodes().size() == 2);
        // This tap is shown to send nothing by the final list, which holds exactly three codes
        // with volume up last.
        tapKey(remote, 120, 40); // no key there
        tapKey(remote, 40, 120);
        waitFor(() -> tv.getIrccCodes().size() == 3);

        IrccTable table = new IrccTable();
        String volumeUp = table.getEntries().get(IrccTable.VOLUME_UP);
        assertEquals(Arrays.asList(volumeUp, table.getEntries().get(IrccTable.UP), volumeUp), tv.getIrccCodes());
    }

    private static AlertDialog latestDialog() {
        // Robolectric's latest dialog, or null when none has been shown yet.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void enterPin(AlertDialog pinDialog, String pin) {
        // The PIN field is the first EditText found in the dialog's window.
        TvSupport.find(pinDialog.getWindow().getDecorView(), EditText.class).setText(pin);
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The chooser's list, once the stand-in TV is in it. */
    private static ListView chooserWithTv() throws Exception {
        // The chooser counts as ready once the latest dialog has a list and that list holds
        // exactly one row.
        waitFor(() -> latestDialog() != null && latestDialog().getListView() != null
                && latestDialog().getListView().getAdapter().getCount() == 1);
        return latestDialog().getListView();
    }

    @Test
    public void addNewTvFindsTheTvAndPairsItWithThePinItShows() throws Exception {
        tv = startTv("sony", 4, false);
        setWifi(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = activity.findViewById(R.id.menu_list);
        // "Add new TV" is the menu's last row; with no TV saved the search has started already
        menu.performItemClick(null, menu.getCount() - 1, 0);
        ListView chooser = chooserWithTv();
        // Picks the TV's row, which starts pairing with it.
        chooser.performItemClick(chooser.getChildAt(0), 0, 0);

        // A showing dialog without a list view is taken to be the PIN dialog rather than the
        // chooser.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().getListView() == null);
        AlertDialog pinDialog = latestDialog();
        // A wrong PIN goes in first: any value that differs from the TV's PIN, 1111 when the TV's
        // PIN is 0000. The TV answers 401, and the app has to open a new dialog.
        enterPin(pinDialog, "0000".equals(tv.getPin()) ? "1111" : "0000");
        // Waits for a different dialog instance to be showing, so the correct PIN is not typed
        // into the dialog that was just dismissed.
        waitFor(() -> latestDialog() != pinDialog && latestDialog().isShowing());
        // With the right PIN as Basic auth, actRegister succeeds and the TV sets an auth cookie.
        enterPin(latestDialog(), tv.getPin());
        // The TV answers this call with its MAC under the WOL function.
        waitFor(() -> tv.getRequests().contains("system getSystemSupportedFunction"));
        waitFor(() -> "02:00:00:00:00:02".equals(savedTv(activity).getDeviceMac())); // the TV's answer, for wake-on-LAN

        // The name comes from the friendlyName in the TV's description XML, shown once the device
        // has been saved.
        waitFor(() -> "BRAVIA stand-in".equals(((TextView) activity.findViewById(R.id.device_name)).getText().toString()));
        Device saved = savedTv(activity);
        assertEquals("BRAVIA stand-in", menu.getAdapter().getItem(0));
        assertEquals(TV_IP, saved.getIpAddress());
        assertTrue(saved.isPaired());
        // The cookie is the one from the TV's Set-Cookie header after actRegister.
        assertTrue(saved.getCookie().startsWith("auth="));
        tapKey(activity.findViewById(R.id.fg_img), 200, 120); // channel up, with the cookie
        // The TV records an IRCC code only from an authorized request, one that carries a cookie
        // it issued, the PSK or a device id it registered.
        waitFor(() -> tv.getIrccCodes().size() == 1);
    }

    private static Device savedTv(MainActivity activity) {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Reads the active TV's key first, then the serialized device stored under that key.
        return Device.create(prefs.getString(prefs.getString("active_device_uuid", null), null));
    }

    @Test
    public void anOlderTvInPinModeRegistersThroughItsRegisterUrl() throws Exception {
        // In mode 3 the description points to the CERS action list, and the register URL requires
        // the PIN as Basic auth.
        tv = startTv("sony", 3, false);
        setWifi(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView chooser = chooserWithTv();
        chooser.performItemClick(chooser.getChildAt(0), 0, 0);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().getListView() == null);
        enterPin(latestDialog(), tv.getPin());
        // Two register calls are expected: the first without the PIN gets 401 and makes the TV
        // show its PIN, and the second carries it.
        waitFor(() -> tv.getRequests().stream().filter("GET /cers/api/register"::equals).count() == 2);
        // The mode saved with the device is the one the action list announced.
        waitFor(() -> savedTv(activity).getMode() == 3);

        tapKey(activity.findViewById(R.id.fg_img), 200, 120); // channel up, with the registered device id
        waitFor(() -> tv.getIrccCodes().size() == 1);
    }

    @Test
    public void aTvInRegistrationModeTwoRegistersThroughItsRegisterUrl() throws Exception {
        // In mode 2 the register URL needs no PIN, so no PIN dialog is handled before the saved
        // mode is checked.
        tv = startTv("sony", 2, false);
        setWifi(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView chooser = chooserWithTv();
        chooser.performItemClick(chooser.getChildAt(0), 0, 0);
        waitFor(() -> savedTv(activity).getMode() == 2);

        tapKey(activity.findViewById(R.id.fg_img), 200, 120); // channel up, with the registered device id
        waitFor(() -> tv.getIrccCodes().size() == 1);
    }

    @Test
    public void aWifiDropWhileTheChooserIsOpenEmptiesItsList() throws Exception {
        tv = startTv("sony", 4, false);
        setWifi(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        ListView chooser = chooserWithTv();
        // Sends the Wi-Fi state-change broadcast with a DISCONNECTED network info, while the
        // chooser already lists the TV.
        TvSupport.context().sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        false, NetworkInfo.State.DISCONNECTED)));
        // Delivers the broadcast before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, chooser.getAdapter().getCount()); // no row is left to tap without its TV
    }

    @Test
    public void anotherMakersTvGetsTheInstallPrompt() throws Exception {
        // As a Samsung TV it answers only the Samsung search target and serves a Samsung
        // description.
        tv = startTv("samsung", 4, false);
        setWifi(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        ListView chooser = chooserWithTv();
        chooser.performItemClick(chooser.getChildAt(0), 0, 0);
        waitFor(() -> latestDialog().isShowing() && latestDialog().getListView() == null);
        assertEquals("Connect to Samsung TV?", ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(latestDialog())).getTitle().toString());
    }

    @Test
    public void withoutWifiTheWifiDialogShowsAndNoSearchStarts() throws Exception {
        tv = startTv("sony", 4, false);
        setWifi(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        // A fixed pause gives any search time to start; none should have.
        Thread.sleep(500);
        assertEquals("WiFi not connected!?", ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(latestDialog())).getTitle().toString());
        // getRequests also records the SSDP searches it answers, so an empty list means no search
        // reached the TV.
        assertTrue(tv.getRequests().isEmpty());
    }

    @Test
    public void powerWakesATvInStandbyAndTurnsItOn() throws Exception {
        // The TV starts in standby, and only setPowerStatus changes that.
        tv = startTv("sony", 4, true);
        setWifi(true);
        saveTv(TV_IP, true);
        tapKey(openRemote(), 200, 40); // power
        waitFor(() -> tv.getRequests().contains("system setPowerStatus"));
        // A wake packet addressed to the saved device's MAC arrives before setPowerStatus, which
        // the test has already waited for.
        assertTrue(tv.getRequests().contains("wake 02:00:00:00:00:02"));
        // setPowerStatus with status true clears standby on the TV.
        assertFalse(tv.isStandby());
        // Power travels as a system call, not as an IRCC code.
        assertTrue(tv.getIrccCodes().isEmpty());
    }

    @Test
    @Config(shadows = IrEmitterShadow.class)
    public void withoutAnIpAddressKeysGoOutThroughTheIrEmitter() throws Exception {
        // The shadow's fields are static, so each infrared test sets hasEmitter itself.
        IrEmitterShadow.hasEmitter = true;
        // A device with no IP address and no IRCC URL makes keys go to the infrared path.
        saveTv(null, false);
        ImageView remote = openRemote();
        tapKey(remote, 200, 40); // power
        waitFor(() -> IrEmitterShadow.patterns.size() == 1);
        tapKey(remote, 40, 120); // volume up
        waitFor(() -> IrEmitterShadow.patterns.size() == 2);

        // Sony's 40 kHz carrier; the code three times, in microseconds: the 2.4 ms header first
        assertEquals(Integer.valueOf(40244), IrEmitterShadow.frequencies.get(0));
        int[] power = IrEmitterShadow.patterns.get(0);
        // 26 timings per repeat, with the code sent three times.
        assertEquals(3 * 26, power.length);
        // The header lasts 96 carrier cycles: 96 * 1000000 / 40244 = 2385 µs in integer division,
        // about 2.4 ms.
        assertEquals(96 * 1000000 / 40244, power[0]);
        // Index 26 starts the second repeat, which begins with the same header.
        assertEquals(power[0], power[26]);
        // Only checks that the two codes are sent as separate array objects.
        assertNotSame(power, IrEmitterShadow.patterns.get(1));
    }

    @Test
    @Config(shadows = IrEmitterShadow.class)
    public void withoutAnEmitterTheToastSaysSo() throws Exception {
        // With no emitter the key must produce a toast instead of an infrared pattern.
        IrEmitterShadow.hasEmitter = false;
        saveTv(null, false);
        tapKey(openRemote(), 200, 40);
        // The toast is shown on the main looper, which waitFor runs.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This phone does not have infrared port!?", ShadowToast.getTextOfLatestToast());
    }
}
