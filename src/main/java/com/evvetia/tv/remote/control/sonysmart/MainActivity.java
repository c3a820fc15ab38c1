/*
 * Hosts the remote fragment and a drawer menu built from the TVs saved in the default preferences.
 * onCreate sets the first-run tutorial flag and loads each saved device through the hash keys in
 * the devices set. On first creation it shows a RemoteFragment, which is told to search when no TV
 * is saved. Menu rows match the devices list by index, plus one extra row at the end. Picking a TV
 * shows a new remote for its hash, and picking the extra row broadcasts a request for a new TV.
 */
package com.evvetia.tv.remote.control.sonysmart;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvetia.tv.remote.control.sonysmart.ui.main.Device;
import com.evvetia.tv.remote.control.sonysmart.ui.main.RemoteFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import config.Constants;

/**
 * The launcher: hosts the remote screen, with a side menu of the saved TVs and "Add new TV".
 */
public class MainActivity extends AppCompatActivity {

    /** Set on the very first start only; RemoteFragment shows the tutorial and clears it. */
    public static boolean showTutorial = false;

    /**
     * Kept in menu order: row i of menuAdapter is devices.get(i), and the row after the last
     * device is the add entry.
     */
    private final List<Device> devices = new ArrayList<>();
    private ArrayAdapter<String> menuAdapter;
    private DrawerLayout drawer;
    private TextView deviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawer = findViewById(R.id.drawer);
        deviceName = findViewById(R.id.device_name);

        menuAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView menuList = findViewById(R.id.menu_list);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener((parent, view, position, id) -> onMenuItem(position));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("tutorial_shown", false)) {
            showTutorial = true;
            prefs.edit().putBoolean("tutorial_shown", true).apply();
        }

        // The saved TVs, as RemoteFragment.saveDevice stores them
        String active = prefs.getString("active_device_uuid", null);
        // Each hash in the set is a key whose value is one device's serialized text; the menu
        // order follows the Set's iteration order.
        for (String hash : prefs.getStringSet("devices", new HashSet<>())) {
            addDevice(Device.create(prefs.getString(hash, null)), hash.equals(active));
        }
        refreshMenu();

        // On recreation the fragment manager restores the remote already on screen, so a new one
        // is added only on first creation.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            if (devices.isEmpty()) {
                args.putString(Constants.ARG_SEARCH, "true");
            }
            showRemote(args);
        }
    }

    public void openMenu() {
        drawer.openDrawer(Gravity.START);
    }

    /**
     * Puts a TV in the menu, or replaces the entry stored under the same hash.
     */
    public void addDevice(Device device, boolean active) {
        // Removing the old entry and appending the new one moves an updated TV to the end of the
        // menu.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getHash().equals(device.getHash())) {
                devices.remove(i);
                break;
            }
        }
        devices.add(device);
        if (active) {
            showDeviceName(device.getFriendlyName());
        }
        refreshMenu();
    }

    public void showDeviceName(String name) {
        deviceName.setText(name);
    }

    private void refreshMenu() {
        menuAdapter.clear();
        for (Device device : devices) {
            menuAdapter.add(device.getFriendlyName());
        }
        menuAdapter.add(getString(R.string.menu_add_tv));
    }

    private void onMenuItem(int position) {
        drawer.closeDrawers();
        // A position past the last device can only be the add entry that refreshMenu appends.
        if (position >= devices.size()) {
            // "Add new TV": the remote on screen searches
            Intent intent = new Intent("broadcast");
            intent.putExtra("intent", "new_tv");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return;
        }
        Device device = devices.get(position);
        showDeviceName(device.getFriendlyName());
        Bundle args = new Bundle();
        // The remote receives the device's hash, which is the key its serialized text is saved
        // under.
        args.putString("active_device_uuid", device.getHash());
        showRemote(args);
    }

    private void showRemote(Bundle args) {
        RemoteFragment fragment = new RemoteFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commitNow();
    }
}
