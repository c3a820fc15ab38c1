/*
 * Maps a widget button name to a key constant and sends that key to the TV saved as active.
 * onStartCommand runs sendKey on a new thread and then stops itself by start id;
 * WidgetLaunchActivity calls sendKey directly. sendKey loads the device from preferences. It then
 * either posts the key's IRCC code in a SOAP envelope to the device's IRCC URL, or converts the
 * key's Pronto code into a timing pattern for the phone's IR emitter.
 */
package com.evvetia.tv.remote.control.sonysmart;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvetia.tv.remote.control.sonysmart.ui.main.Device;
import com.mopub.mobileads.util.Services;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import config.Constants;
import sprites.IrFormat;
import sprites.IrccTable;
import sprites.ProntoTable;

/**
 * Sends a widget button's key ("keypress" extra) to the active TV, as the remote screen does:
 * its IRCC code over the network to a TV with an IP address, its infrared code otherwise.
 */
public class WidgetCommandService extends Service {

    /**
     * A button name missing from this map makes sendKey return false.
     */
    private static final Map<String, Integer> KEYS = new HashMap<>();

    static {
        KEYS.put("button_power", IrccTable.POWER);
        KEYS.put("button_vol_up", IrccTable.VOLUME_UP);
        KEYS.put("button_vol_down", IrccTable.VOLUME_DOWN);
        KEYS.put("button_ch_up", IrccTable.CHANNEL_UP);
        KEYS.put("button_ch_down", IrccTable.CHANNEL_DOWN);
        KEYS.put("button_dpad_up", IrccTable.UP);
        KEYS.put("button_dpad_down", IrccTable.DOWN);
        KEYS.put("button_dpad_left", IrccTable.LEFT);
        KEYS.put("button_dpad_right", IrccTable.RIGHT);
        KEYS.put("button_dpad_center", IrccTable.CENTER);
        KEYS.put("button_home", IrccTable.HOME);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String keypress = intent == null ? null : intent.getStringExtra("keypress");
        Context context = getApplicationContext();
        // The network request blocks, and Android forbids network calls on the main thread, so the
        // work runs here.
        new Thread(() -> {
            sendKey(context, keypress);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * Sends the key to the active TV. Returns false when nothing was sent: an unknown key, no
     * active TV, or a failed request.
     */
    static boolean sendKey(Context context, String keypress) {
        Integer key = KEYS.get(keypress);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // active_device_uuid holds the device's hash, which keys its serialized text; a missing
        // entry gives an empty device whose UUID is null.
        Device device = Device.create(prefs.getString(prefs.getString("active_device_uuid", "null"), null));
        if (key == null || device.getUuid() == null) {
            return false;
        }
        try {
            if (device.getIpAddress() != null) {
                return sendIrcc(device, new IrccTable().getEntries().get(key));
            }
            sendInfrared(context, new ProntoTable().getEntries().get(key));
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w("WIDGET", "Key " + keypress + " was not sent", e);
            return false;
        }
    }

    private static boolean sendIrcc(Device device, String irccCode) throws IOException {
        if (device.getIrccUrl() == null) {
            return false;
        }
        byte[] body = ("<?xml version=\"1.0\"?>\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                + "  <s:Body>\n"
                + "    <u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\">\n"
                + "      <IRCCCode>" + irccCode + "</IRCCCode>\n"
                + "    </u:X_SendIRCC>\n"
                + "  </s:Body>\n"
                + "</s:Envelope>").getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(device.getIrccUrl()).openConnection();
        try {
            connection.setConnectTimeout(750);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"");
            connection.setRequestProperty("User-Agent", Constants.USER_AGENT);
            if (device.isShared()) {
                connection.setRequestProperty("X-Auth-PSK", "1234");
            }
            // A saved cookie is sent in place of the device-info and device-id headers, which
            // otherwise identify this phone by the MAC saved with the device.
            if (device.getCookie() != null) {
                connection.setRequestProperty("Cookie", device.getCookie());
            } else {
                connection.setRequestProperty(Constants.DEVICE_INFO_HEADER, "Android/MediaRemote");
                connection.setRequestProperty(Constants.DEVICE_ID_HEADER, "MediaRemote:" + device.getMac());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Only a 200 reply counts as sent, and disconnect runs either way.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            connection.disconnect();
        }
    }

    /** Transmits a Pronto hex code three times at its carrier frequency. */
    private static void sendInfrared(Context context, String pronto) {
        String[] words = pronto.split(" ");
        // Word 1 is the carrier period in units of 0.241246 µs: for 006D, 109 × 0.241246 ≈ 26.296
        // µs, and 1000000 / 26.296 truncates to 38028 Hz.
        int frequency = (int) (1000 * 1000 / (Integer.parseInt(words[1], 16) * 0.241246));
        boolean cycleCounts = IrFormat.usesCycleCounts(context);
        // Words 0 to 3 are the header; each later word is an on or off duration in carrier cycles,
        // and the sequence is repeated three times.
        int length = words.length - 4;
        int[] pattern = new int[length * 3];
        for (int i = 0; i < pattern.length; i++) {
            long cycles = Integer.parseInt(words[4 + i % length], 16);
            // For microseconds the value is cycles × 1000000 / frequency, computed in long: at
            // 38028 Hz, 96 cycles give 2524.
            pattern[i] = (int) (cycleCounts ? cycles : cycles * 1000 * 1000 / frequency);
        }
        new Services(context).transmit(frequency, pattern);
    }
}
