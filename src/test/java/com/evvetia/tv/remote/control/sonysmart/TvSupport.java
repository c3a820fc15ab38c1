/*
 * Helpers shared by the Robolectric tests. They start a TvStandIn on the loopback address TV_IP,
 * fake the Wi-Fi state through the shadow ConnectivityManager, and write a Device into the default
 * shared preferences as the active TV. They also tap the remote image at key-map pixels and pump
 * the main looper until a condition holds. Tests call startTv, setWifi and saveTv before building
 * the activity, so that it sees the TV, the network and the saved device; they then tap and use
 * waitFor on what the TV recorded.
 */
package com.evvetia.tv.remote.control.sonysmart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvetia.tv.remote.control.sonysmart.ui.main.Device;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.TvStandIn;

/** Test helpers: the TV stand-in, a saved TV, Wi-Fi, taps on the remote image, waiting. */
public final class TvSupport {

    /**
     * TvStandIn binds to this address and saveTv stores it, so the app's requests for the saved TV
     * reach the server that startTv opened.
     */
    public static final String TV_IP = "127.0.0.2";

    private TvSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static TvStandIn startTv(String maker, int mode, boolean standby) throws Exception {
        // Binds HTTP on port 80, SSDP on 1900 and UDP port 9 on TV_IP, and throws if a port is
        // still held. Each test therefore has to stop the TV it started before the next one runs.
        TvStandIn tv = new TvStandIn(TV_IP, 80, 1900, maker, mode, standby);
        tv.start();
        return tv;
    }

    public static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info reads as no connection; the non-null case is a connected
        // Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Saves a TV as the active one, as RemoteFragment.saveDevice does. */
    public static Device saveTv(String ipAddress, boolean paired) {
        Device device = new Device();
        device.setUuid("uuid-" + ipAddress);
        device.setFriendlyName("TV " + ipAddress);
        device.setIpAddress(ipAddress);
        // With a null address the device gets no IRCC URL; the infrared tests save such a device.
        if (ipAddress != null) {
            device.setIrccUrl("http://" + ipAddress + "/sony/IRCC");
        }
        // Mode 4 is the same mode number that the tests using a saved TV pass to startTv.
        device.setMode(4);
        // TvStandIn reports this same MAC, so the power test can expect a wake packet addressed to
        // it.
        device.setDeviceMac("02:00:00:00:00:02");
        device.setPaired(paired);
        device.setShared(paired); // the pre-shared key
        // The set from getStringSet is copied before adding, because Android does not allow the
        // returned instance to be modified.
        Set<String> devices = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context())
                .getStringSet("devices", new HashSet<>()));
        // The hash serves as the entry in the devices set, as the value of active_device_uuid and
        // as the key under which the serialized device is stored.
        devices.add(device.getHash());
        // commit writes synchronously, so an activity built right after this call already reads
        // the new values.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean("tutorial_shown", true)
                .putStringSet("devices", devices)
                .putString("active_device_uuid", device.getHash())
                .putString(device.getHash(), device.serialize())
                .commit();
        return device;
    }

    /** Taps the remote image at a pixel of the key-map bitmap. */
    public static void tapKey(ImageView remote, float bitmapX, float bitmapY) {
        float[] point = {bitmapX, bitmapY};
        // Maps bitmap pixels to view coordinates through the image's matrix, so a key is hit
        // whatever scaling the layout applied. With an identity matrix, (40, 120) stays (40, 120).
        remote.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        // Both events share one down time and end in a complete tap, with the up event 50 ms later
        // at the same point.
        remote.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        remote.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
    }

    /** Runs the main looper (its clock too) until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, because the TV answers on real threads that
        // Robolectric's clock does not drive.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // idleFor advances the looper's clock by 20 ms and runs the tasks due by then. The
            // sleep then gives the TV's HTTP and UDP threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A last idle runs whatever the final answer posted before the condition is checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The first view of this type below root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // A depth-first search that checks root before its children and returns the first match in
        // child order.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
