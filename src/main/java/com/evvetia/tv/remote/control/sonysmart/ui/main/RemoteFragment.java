/*
 * A remote-control screen for a network TV. A touch on the remote image picks a key by the bitmap
 * pixel under the finger. The key goes out either as an IRCC SOAP request over Wi-Fi or, when the
 * stored device has no IP address, as an infrared pattern through the phone's IR service. An SSDP
 * search fills a chooser dialog, and the chosen device is described, paired through a registration
 * path picked by its mode, and saved to shared preferences. Device and pairing state is read and
 * written from the UI thread, AsyncTasks and plain threads alike, and every HTTP helper opens
 * through openConnection, which first disconnects whatever connection the shared field held
 * before.
 */
package com.evvetia.tv.remote.control.sonysmart.ui.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvetia.tv.remote.control.sonysmart.MainActivity;
import com.evvetia.tv.remote.control.sonysmart.R;
import com.evvetia.tv.remote.control.sonysmart.ui.main.sony.AppException;
import com.evvetia.tv.remote.control.sonysmart.ui.main.sony.Result;
import com.evvetia.tv.remote.control.sonysmart.ui.main.sony.SystemResponse;
import com.connectsdk.CustomList;
import com.connectsdk.DevicesFragment;
import com.connectsdk.service.config.ServiceDescription;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.mopub.mobileads.util.IServices;
import com.mopub.mobileads.util.Services;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import config.Constants;

import search.DiscoveryFilter;
import search.DiscoveryListener;
import search.DiscoveryProvider;

import sprites.IrFormat;
import sprites.IrccTable;
import sprites.ProntoTable;

import ssdp.SsdpDiscovery;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import util.DeviceInfo;
import util.NetworkTools;
import util.PinDialog;

/**
 * Lifecycle methods register receivers in onResume and drop them in onPause and onDestroy. Key
 * presses enter through onForegroundTouch, searches through startDiscovery, and pairing through
 * applyDeviceInfo and the 403 handling in CommandTask.
 */
public class RemoteFragment extends Fragment {

    /**
     * Key tables from ProntoTable and IrccTable, filled in onCreateView and looked up with
     * lastKeyCode. irdaCommands also decides whether a touched pixel counts as a key at all. Being
     * static, they are shared by every instance of the fragment and hold whatever was loaded last.
     */
    private static Map irdaCommands, ircCommands;

    /**
     * Infrared transmitter service, created on the first infrared key press in sendIrKey; after
     * that onResume starts it and onPause stops it.
     */
    private IServices services;

    /**
     * Decoded remote image whose pixels getPixelAt reads; the pixel value under a touch serves as
     * the key code.
     */
    private Bitmap background;

    /**
     * Handle of the background task that acquires the multicast lock and starts discovery; it is
     * only assigned in this class.
     */
    Future searchTask = null;

    /**
     * Posts the DiscoveryReleaseTask half a second after releaseDiscovery has stopped the search.
     */
    private Handler delayHandler = new Handler();

    private ImageView foregroundImage;

    private ImageView sideIcon;

    /**
     * True while a search runs. It is set on the search executor thread and cleared by
     * pauseDiscovery; startDiscovery checks it to reopen the chooser instead of starting a second
     * search.
     */
    private boolean discovering = false;

    /**
     * Created lazily by initDiscoveryService on the first startDiscovery call and reused for later
     * searches.
     */
    private SsdpDiscovery discovery = null;

    /**
     * Read from the fit_on_screen preference. It picks the layout and whether a key fires on
     * finger down or on finger up.
     */
    private boolean fitOnScreen;

    private Vibrator vibrator;

    private SharedPreferences prefs;

    private DevicesFragment devicesDialog = null;

    private AudioManager audioManager;

    /**
     * Adapter for the chooser, kept index-aligned with deviceIds. Both are filled together in
     * showDeviceChooser and in the discovery listener, and a position chosen in the dialog is
     * resolved through deviceIds.
     */
    private CustomList deviceList = null;

    // UUIDs of the listed devices, in list order
    private List deviceIds = new ArrayList();

    /**
     * Whether the last IRCC request got HTTP 200; it is reset before each SOAP send. CommandTask
     * treats a power key as a wake-up attempt when this is false.
     */
    private boolean responseOk;

    /**
     * True from pairDevice until the registration steps finish or fail. While true, every IRCC
     * result drives handleRegistrationStep, and a 403 result does not start another pairing.
     */
    boolean registering;

    /**
     * Position in handleRegistrationStep: 0 saves the URL and probes, 1 retries with an upper-case
     * path, 2 retries with an absolute URL or gives up, and 3 ends registration on the next
     * result.
     */
    private int registrationStep = 0;

    /**
     * IRCC URL as it was before handleRegistrationStep started rewriting it; it is restored when
     * the steps end.
     */
    private String savedIrccUrl;

    /**
     * The active TV, loaded from preferences in onCreateView and overwritten field by field in
     * applyDeviceInfo. Most methods dereference it without a null check.
     */
    private Device device = null;

    /**
     * Set by the first HTTP 200 from the IRCC endpoint and cleared by pairDevice. Once it is set,
     * the next IRCC result ends registration and saves the device.
     */
    private boolean authorized = false;

    /**
     * Pixel value under the last touch, or -1 when the touch mapped outside the bitmap. It is the
     * key into both command tables and appears in error reports.
     */
    private int lastKeyCode = -1;

    private String log = "";

    /**
     * Set by an ACTION_SCROLL event so that the following ACTION_UP in the scrolling layout does
     * not send a key; every ACTION_UP clears it.
     */
    private boolean scrolling = false;

    /**
     * Once a 5xx arrives before any success, SOAPAction is sent without surrounding quotes for the
     * rest of the fragment's life.
     */
    private boolean useAltSoapAction = false;

    private Handler uiHandler = new Handler();

    /**
     * Null until the first infrared key press. It then caches IrFormat.usesCycleCounts, so
     * parseIrEntry knows whether pattern values stay as carrier cycles or become microseconds.
     */
    private Boolean useCycleCounts = null;

    /**
     * True when the stored device has an IP address; sendIrKey then uses network IRCC instead of
     * infrared.
     */
    private boolean lanAvailable = true;

    /**
     * Guards wifiReceiver so that it is registered and unregistered at most once each.
     */
    private boolean receiverRegistered = false;

    /**
     * Reference-counted lock created for each new search in startDiscovery, acquired on the search
     * thread and released in releaseDiscovery.
     */
    private WifiManager.MulticastLock multicastLock = null;

    int statusCode;

    /**
     * Watches Wi-Fi state during a search. Each fresh startDiscovery unregisters the old receiver
     * and replaces it.
     */
    private BroadcastReceiver wifiReceiver = null;

    /**
     * Local receiver registered in onResume for the action named broadcast. An extra named intent
     * with the value new_tv starts a TV search; any other value is ignored.
     */
    private BroadcastReceiver newTvReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentName = intent.getStringExtra("intent");
            try {
                if (intentName != null) {
                    switch (intentName) {
                        case "new_tv":
                            startDiscovery();
                            break;
                    }
                }
            } catch (Exception  e) {
                e.printStackTrace();
            } finally {
                statusCode = 0;
            }
        }
    };

    /**
     * Connection most recently opened by openConnection. disconnectConnection closes it and the
     * next openConnection closes it first, so requests running on different threads all share this
     * one field.
     */
    private HttpURLConnection connection;

    /**
     * Registers on the application context, the same context unregisterWifiReceiver uses, and only
     * when the flag shows it is not already registered.
     */
    private void registerWifiReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true;

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            getActivity().getApplicationContext().registerReceiver(wifiReceiver, intentFilter);
        }
    }

    /**
     * One-time tutorial highlight around the side icon. Tapping the target opens the activity's
     * menu, the same action a finger-up on the icon performs.
     */
    private void showShowcase(View view) {
        TapTarget menuButton = TapTarget.forView(view.findViewById(R.id.side_icon),
                getString(R.string.showcase_hello), getString(R.string.showcase_swipe_right))
                .outerCircleColor(android.R.color.holo_blue_light)
                .outerCircleAlpha(0.85f)
                .targetCircleColor(android.R.color.white)
                .titleTextSize(40)
                .titleTextColor(android.R.color.white)
                .descriptionTextSize(30)
                .descriptionTextColor(android.R.color.white)
                .textColor(android.R.color.white)
                .textTypeface(Typeface.SANS_SERIF)
                .dimColor(android.R.color.holo_blue_light)
                .drawShadow(true)
                .cancelable(true)
                .tintTarget(false)
                .transparentTarget(true)
                .icon(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_baseline_settings_ethernet_24, null))
                .targetRadius(60);

        TapTargetView.showFor(getActivity(), menuButton,
                new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        ((MainActivity) getActivity()).openMenu();
                    }
                });
    }

    /**
     * Local broadcast with action manager and extra intent set to power_off. CommandTask sends it
     * after a wake attempt whose status reply did not mention standby.
     */
    private void sendPowerOffBroadcast() {
        Intent intent = new Intent("manager");
        intent.putExtra("intent", "power_off");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Sends the key in lastKeyCode. Without a device UUID it searches instead. On LAN it posts an
     * IRCC code: a paired device with an IRCC URL uses that URL as stored; otherwise the URL is
     * rebuilt from the ipAddress preference when it has more than five characters, and a search
     * starts if it does not. Off LAN it turns the infrared table entry into a frequency and
     * pattern and transmits it off the UI thread.
     */
    private void sendIrKey() {
        if (device == null || device.getUuid() == null) {
            // No usable device yet: search for one
            startDiscovery();
            return;
        }

        if (lanAvailable) {
            if (device.isPaired() && device.getIrccUrl() != null) {
                sendIrccCode((String) ircCommands.get(lastKeyCode));
            } else {
                // Fallback address saved in preferences; the IRCC URL is built as the fixed IRCC
                // path on that host over plain HTTP.
                String ipAddress = prefs.getString("ipAddress", null);
                if (ipAddress != null && ipAddress.length() > 5) {
                    device.setIrccUrl("http://" + prefs.getString("ipAddress", null) + "/sony/IRCC");
                    sendIrccCode((String) ircCommands.get(lastKeyCode));
                } else {
                    startDiscovery();
                }
            }
        } else {
            // Evaluated once and cached, because parseIrEntry unboxes it and needs it non-null.
            if (useCycleCounts == null) {
                useCycleCounts = IrFormat.usesCycleCounts(getContext());
            }

            if (services == null) {
                services = new Services(getContext());
            }

            // Table entry to comma string to a single frequency and pattern pair. A null result
            // from parseIrEntry reaches IrSendTask, which skips it.
            Map.Entry irEntry = parseIrEntry(buildIrCommand((String) irdaCommands.get(lastKeyCode)));
            new IrSendTask().execute(new Map.Entry[]{irEntry});
        }

        // Feedback follows the send on both paths, whether or not the send later succeeds;
        // vibration is on by default and the click sound is off by default.
        if (vibrator.hasVibrator()) {
            if (prefs.getBoolean("vibrate", true)) {
                vibrator.vibrate(20);
            }
        }

        if (prefs.getBoolean("sound", false)) {
            try {
                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.75f);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs on a CommandTask so the HTTP call stays off the UI thread; the result returns through
     * handleCommandResult on the UI thread.
     */
    private void sendIrccCode(String irccCode) {
        new CommandTask().execute(new String[]{irccCode});
    }

    /**
     * Shown by CommandTask when the request sent after a standby status reply is answered with
     * 403.
     */
    private void showAuthFailedDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle("Authentication failed.")
                .setMessage("Probably the PIN code has been expired.\n" +
                        "Please turn on your TV with the TV (infrared) remote. Then you should be able to update the PIN code.\n\n" +
                        "Alternatively, you can set-up the pre-shared key (see the TV user manual).")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Non-cancelable PIN prompt. The entered PIN goes to runPinAuthAsync, which repeats
     * actRegister with it when useAct is true and sends it to the register URL otherwise. Errors
     * from show are swallowed, so a prompt requested while the activity cannot show dialogs is
     * lost without notice.
     */
    private void showPinDialog(String endpoint, String mac, boolean useAct) {
        PinDialog dialog = new PinDialog();
        dialog.setCancelable(false);
        dialog.setPinListener(pin-> runPinAuthAsync(useAct, endpoint, mac, pin));

        try {
            dialog.show(getActivity().getFragmentManager(), "PDialog");
        } catch (Exception e) {
        }
    }

    /**
     * Asks the user to accept the registration on the TV. The message is built from encoded text,
     * with a second part added when useActAuth is true. It posts to the UI thread because
     * pairDevice calls it from a worker thread. Retry starts a new search.
     */
    private void showRegistrationDialog(boolean useActAuth) {

        getActivity().runOnUiThread(new Runnable() {

            private void retry(DialogInterface dialog, int which) {
                dialog.cancel();
                startDiscovery();
            }

            private void cancelDialog(DialogInterface dialog, int which) {
                dialog.cancel();
            }

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String message = "";
                try {
                    message += new String(Base64.decode(
                            "SWYgYSBtZXNzYWdlIGZvciB0aGUgZGV2aWNlIHJlZ2lzdHJhdGlvbiBhcHBlYXJzIG9uIHRoZSBUViBkaXNwbGF5IHRoZW4gcGxlYXNlIHNlbGVjdCAiUmVnaXN0ZXIiLiAKCg=="
                            .getBytes(), Base64.DEFAULT));

                    if (useActAuth) {
                        message += new String(Base64.decode(
                                "U29tZSBvbGRlciBTb255IFRWIG1vZGVscyBoYXZlIHRvIGJlIHB1dCBpbiB0byAiUmVnaXN0cmF0aW9uIE1vZGUiIGJlZm9yZSBhIHJlZ2lzdHJhdGlvbiBhdHRlbXB0IGlzIG1hZGUh"
                                .getBytes(), Base64.DEFAULT));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    statusCode = 1;
                }
                builder.setMessage(message);
                builder.setCancelable(true);

                builder.setPositiveButton(
                        "Retry",
                        (dialog, which) -> retry(dialog, which));

                builder.setNegativeButton(
                        "Close",
                        (dialog, which) -> cancelDialog(dialog, which));

                AlertDialog alert = builder.create();
                try {
                    alert.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Forwards a message to showPinRequiredDialog on the UI thread, but only until that dialog has
     * been shown once: pinDialogShown is set there and nothing in this class clears it. A detached
     * fragment drops the message.
     */
    private void showMessageDialog(String message) {
        if (pinDialogShown) {
            return;
        }

        try {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() ->
                        showPinRequiredDialog(message)
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            statusCode = 1;
        }
    }


    /**
     * Snapshots the found services into deviceIds and deviceList and opens the chooser. Keys and
     * values come from the same map, so index i in the dialog resolves to id i. Services found
     * later are appended to both lists in the same order by the discovery listener.
     */
    private void showDeviceChooser() {
        deviceIds = new ArrayList(discovery.getFoundServices().keySet());

        deviceList = new CustomList(getActivity());
        deviceList.addAll(new ArrayList(discovery.getFoundServices().values()));

        // Show device chooser
        devicesDialog = new DevicesFragment();
        devicesDialog.setCancelable(false);
        devicesDialog.setDeviceList(deviceList);
        devicesDialog.setTitle("Searching for Sony TVs...");
        devicesDialog.setListener(new DevicesFragment.DevicesDialogListener() {

            @Override
            public void onDeviceChosen(int position) {
                // Get selected TV description object
                ServiceDescription chosen = ((ServiceDescription) discovery.getFoundServices().get(deviceIds.get(position)));
                devicesDialog.dismiss();

                // A service whose location XML carries the vendor marker is connected directly.
                // Otherwise another service at the same IP address that has the marker is
                // preferred, since one TV can answer several of the search filters. Failing that,
                // two other vendors get an install prompt, and any remaining device is still
                // tried.
                if (chosen.getLocationXML().contains(Constants.SONY_MARKER)) {
                    connectToDevice(chosen);
                } else {
                    for (ServiceDescription device : (Collection<ServiceDescription>) discovery.getFoundServices().values()) {
                        if (chosen.getIpAddress().equals(device.getIpAddress())) {
                            if (device.getLocationXML().contains(Constants.SONY_MARKER)) {
                                connectToDevice(device);
                                return;
                            }
                        }
                    }

                    if (matchesVendor(chosen,"vizio")) {
                        showVizioInstallDialog(chosen);
                        return;
                    }
                    if (matchesVendor(chosen,"samsung")) {
                        showSamsungInstallDialog(chosen);
                        return;
                    }

                    connectToDevice(chosen);
                }
            }

            // Dismissing the chooser stops the search and releases its resources.
            public void onDismiss() {
                pauseDiscovery();
            }
        });

        try {
            devicesDialog.show(getActivity().getFragmentManager(), "SearchDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs Wi-Fi; without it the connect dialog is shown and nothing else happens. A running
     * search only reopens the chooser. A new search creates the multicast lock, swaps in a fresh
     * Wi-Fi watcher and shows the chooser, so deviceList exists before results arrive. Only then
     * does it acquire the lock and start discovery on a one-shot executor. shutdown lets that
     * executor's thread end once the task finishes, and discovering turns true only when the task
     * runs.
     */
    private void startDiscovery() {
        if (!checkWifiConnected()) {
            return;
        }

        if (discovery == null) {
            initDiscoveryService();
        }

        if (discovering) {
            showDeviceChooser();
        } else {
            // Enable multicast messaging
            WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            multicastLock = wifi.createMulticastLock("SSLOCK");
            multicastLock.setReferenceCounted(true);

            // Watch WiFi connection state
            unregisterWifiReceiver();
            wifiReceiver = new BroadcastReceiver() {

                public void onReceive(Context c, Intent intent) {
                    // On reconnect a running search restarts. On disconnect the search stops and
                    // both chooser lists are emptied together, which keeps them aligned.
                    if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                        switch (networkInfo.getState()) {

                            case CONNECTED:
                                if (discovering) {
                                    discovery.restart();
                                }
                                break;
                            case DISCONNECTED:
                                discovery.stop();
                                deviceIds.clear();
                                deviceList.clear();
                                break;
                        }
                    }
                }
            };
            registerWifiReceiver();

            showDeviceChooser();

            // Run the discovery on a background thread
            ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
            searchTask = searchExecutor.submit(new Runnable() {

                @Override
                public void run() {
                    discovering = true;
                    multicastLock.acquire();
                    discovery.start();
                }
            });
            searchExecutor.shutdown();
        }
    }

    /**
     * With checkOnly and no attached activity, retryLater runs after 500 ms; otherwise the search
     * starts now. onCreateView passes true for the search argument.
     */
    private void resumeDiscovery(boolean checkOnly) {
        if (checkOnly && getActivity() == null) {
            // Try again later
            uiHandler.postDelayed(() -> retryLater(), 500);
        } else {
            startDiscovery();
        }
    }

    /**
     * discovering is cleared first so that a later startDiscovery begins a new search; the release
     * then runs on a separate thread.
     */
    private void pauseDiscovery() {
        discovering = false;

        // Release resources
        new Thread(() -> releaseDiscovery()).start();
    }

    /**
     * Advances one registration step per IRCC result while registering and not yet authorized.
     * Each probe sends the same fixed IRCC code; an HTTP 200 sets authorized, and
     * handleCommandResult then ends registration instead. Example: a stored URL whose path has
     * ircc in lower case fails, and step 1 retries with IRCC in upper case. If that also fails and
     * the saved URL has no scheme, step 2 retries with the IP address prepended; otherwise the
     * saved URL is restored and the pre-shared key message is shown.
     */
    private void handleRegistrationStep() {

        try {
            if (registering) {
                if (registrationStep == 0) {
                    savedIrccUrl = device.getIrccUrl();
                    registrationStep = 1;
                    sendIrccCode("AAAAAQAAAAEAAAASAw==");
                } else if (registrationStep == 1) {
                    registrationStep = 2;
                    // replaceAll changes every lower-case occurrence in the URL, including any in
                    // the host part.
                    device.setIrccUrl(device.getIrccUrl().replaceAll("ircc", "IRCC"));
                    sendIrccCode("AAAAAQAAAAEAAAASAw==");
                } else if (registrationStep == 2) {
                    if (!savedIrccUrl.contains("http")) {
                        device.setIrccUrl("http://" + device.getIpAddress() + "/" + savedIrccUrl);
                        sendIrccCode("AAAAAQAAAAEAAAASAw==");
                    } else {
                        device.setIrccUrl(savedIrccUrl);

                        showMessageDialog(new String(Base64.decode(
                                "SWYgcGFpcmluZyBpcyBub3Qgd29ya2luZywgdGhlbiB3aXRoIHNvbWUgQnJhdmlhIG1vZGVscyBpdCdzIGFsc28gcG9zc2libGUgdG8gdXNlIHByZS1zaGFyZWQga2V5LgoKMS4gRW5hYmxlIHByZS1zaGFyZWQga2V5IG9uIHlvdXIgVFY6IFtTZXR0aW5nc10g4oaSIFtOZXR3b3JrXSDihpIgW0hvbWUgTmV0d29yayBTZXR1cF0g4oaSIFtJUCBDb250cm9sXSDihpIgW0F1dGhlbnRpY2F0aW9uXSDihpIgW05vcm1hbCBhbmQgUHJlLVNoYXJlZCBLZXldCgoyLiBTZXQgcHJlLXNoYXJlZCBrZXkoMTIzNCkgb24geW91ciBUVjogW1NldHRpbmdzXSDihpIgW05ldHdvcmtdIOKGkiBbSG9tZSBOZXR3b3JrIFNldHVwXSDihpIgW0lQIENvbnRyb2xdIOKGkiBbUHJlLVNoYXJlZCBLZXldIOKGkiAiMTIzNCIKCklmIHlvdSBwcmVzcyBZRVMgYW5kIGxhdGVyIHdpbGwgZGVjaWRlIG5vdCBkbyB1c2Ugc2hhcmVkIGtleSwgdGhlbiBqdXN0IHNlYXJjaC9wYWlyIHRoZSBUViBhZ2Fpbi4KCg=="
                                        .getBytes(), Base64.DEFAULT)));
                    }
                    // Reached after either branch of step 2, so the next result takes the final
                    // branch, which restores the saved URL and stops registering.
                    registrationStep = 3;
                } else {

                    registering = false;
                    device.setIrccUrl(savedIrccUrl);

                    showMessageDialog(new String(Base64.decode(
                            "SWYgcGFpcmluZyBpcyBub3Qgd29ya2luZywgdGhlbiB3aXRoIHNvbWUgQnJhdmlhIG1vZGVscyBpdCdzIGFsc28gcG9zc2libGUgdG8gdXNlIHByZS1zaGFyZWQga2V5LgoKMS4gRW5hYmxlIHByZS1zaGFyZWQga2V5IG9uIHlvdXIgVFY6IFtTZXR0aW5nc10g4oaSIFtOZXR3b3JrXSDihpIgW0hvbWUgTmV0d29yayBTZXR1cF0g4oaSIFtJUCBDb250cm9sXSDihpIgW0F1dGhlbnRpY2F0aW9uXSDihpIgW05vcm1hbCBhbmQgUHJlLVNoYXJlZCBLZXldCgoyLiBTZXQgcHJlLXNoYXJlZCBrZXkoMTIzNCkgb24geW91ciBUVjogW1NldHRpbmdzXSDihpIgW05ldHdvcmtdIOKGkiBbSG9tZSBOZXR3b3JrIFNldHVwXSDihpIgW0lQIENvbnRyb2xdIOKGkiBbUHJlLVNoYXJlZCBLZXldIOKGkiAiMTIzNCIKCklmIHlvdSBwcmVzcyBZRVMgYW5kIGxhdGVyIHdpbGwgZGVjaWRlIG5vdCBkbyB1c2Ugc2hhcmVkIGtleSwgdGhlbiBqdXN0IHNlYXJjaC9wYWlyIHRoZSBUViBhZ2Fpbi4KCg=="
                            .getBytes(), Base64.DEFAULT)));
                }
            }
        } catch (Exception e) {
            // Any exception, for example a null saved URL, ends registration so later results no
            // longer enter this method.
            hasError = true;
            registering = false;
        } finally {
            statusCode = 0;
        }
    }

    private void appendLog(String message) {
        log += message + "\n";
    }

    /**
     * Offers the store page of a remote app for another TV brand; confirming opens it through an
     * ACTION_VIEW market intent.
     */
    private void showSamsungInstallDialog(ServiceDescription chosen) {
        new AlertDialog.Builder(getContext())
                .setTitle("Connect to Samsung TV?")
                .setMessage("This remote control app is only for Sony TVs.\n\nDo you want to install Remote Control for Samsung TV? ")
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=smart.tv.wifi.remote.control.samcontrol"));
                        startActivity(i);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Persists the device and announces it, but only when it has an IP address, which also
     * switches the screen to LAN mode. The device is stored under its hash, the hash is added to
     * the devices set and becomes the active device, then the activity is told and the setup
     * request is sent.
     */
    private void saveDevice() {
        if (device.getIpAddress() != null) {
            lanAvailable = true;

            // Copied into a new set, because the set returned by getStringSet must not be modified
            // in place.
            Set<String> deviceSet = new HashSet<>(prefs.getStringSet("devices", new HashSet<String>()));
            deviceSet.add(device.getHash());

            SharedPreferences.Editor edit = prefs.edit();
            edit.putStringSet("devices", deviceSet);
            edit.putString("active_device_uuid", device.getHash());
            edit.putString(device.getHash(), device.serialize());

            // commit writes synchronously on the calling thread, so the preferences are updated
            // before the activity is notified.
            edit.commit();

            notifyDeviceAdded();

            // The setup request blocks on HTTP, and saveDevice can run on the UI thread from
            // MacLookupTask or onPinConfirmed, so it gets its own thread.
            new Thread(this::runSetupRequest).start();
        }
    }

    /**
     * Same prompt as showSamsungInstallDialog, pointing at a different store page.
     */
    private void showVizioInstallDialog(ServiceDescription chosen) {
        new AlertDialog.Builder(getContext())
                .setTitle("Connect to Vizio TV?")
                .setMessage("This remote control app is only for Sony TVs.\n\nDo you want to install Remote Control for Vizio TV? ")
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=tv.remote.control.vizcontrol"));
                        startActivity(i);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Sends the PIN as HTTP Basic credentials with an empty user name, so the header carries the
     * Base64 of a colon followed by the PIN. The request is a GET to the registration URL with the
     * client-info and device-id headers. The response body is read in full and dropped, and the
     * status is not inspected.
     */
    private void sendAuthRequest(String endpoint, String deviceMac, String pin){
        try {
            OkHttpClient httpClient = new OkHttpClient();
            String serviceUrl = HttpUrl.get(endpoint).newBuilder().build().toString();

            String credential = ":" + pin;

            Request request = new Request.Builder()
                    .url(serviceUrl)
                    .header("User-Agent", Constants.USER_AGENT)
                    .addHeader(Constants.DEVICE_INFO_HEADER, "Android/MediaRemote")
                    .addHeader(Constants.DEVICE_ID_HEADER, "MediaRemote:" + deviceMac)
                    .addHeader("Accept-Encoding", "gzip")
                    .addHeader("Authorization", "Basic " + Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP))
                    .build();

            // try-with-resources closes the response and its body after the read.
            try (Response response = httpClient.newCall(request).execute()) {
                readStream(response.body().byteStream());
            }

        } catch (Exception e) {
            hasError = true;
        } finally {
            statusCode = 3;
        }
    }

    /**
     * Mirrors registerWifiReceiver. The flag is cleared before the call, so an unregister that
     * throws is not tried again.
     */
    private void unregisterWifiReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            try {
                getActivity().getApplicationContext().unregisterReceiver(wifiReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every request helper goes through here. The connection held in the field is disconnected
     * first, then a POST with input and output enabled and caches off is prepared. Callers set
     * Content-Length themselves from the UTF-8 byte count of their body.
     */
    private HttpURLConnection openConnection(String urlStr, Map<String, String> httpHeaders) throws IOException {
        // Close the previous connection
        disconnectConnection();

        // Prepare connection
        URL url = new URL(urlStr);

        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");

        // Add headers
        for (Map.Entry<String, String> header : httpHeaders.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        return connection;
    }

    /**
     * Tells the activity about the device 250 ms later, posting to the handler and again through
     * runOnUiThread. The lambda reads the device field when it runs, not when it is posted.
     */
    private void notifyDeviceAdded() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        ((MainActivity) getActivity()).addDevice(device, true);
                        ((MainActivity) getActivity()).showDeviceName(device.getFriendlyName());
                    });
                }
            }
        }, 250);
    }

    /**
     * Loads preferences and both key tables before inflating, because the touch handlers use them.
     * A search argument starts discovery; otherwise an active_device_uuid argument replaces the
     * stored one before the lookup below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        fitOnScreen = prefs.getBoolean("fit_on_screen", false);

        ProntoTable prontoTable = new ProntoTable();
        irdaCommands = prontoTable.getEntries();

        ircCommands = new IrccTable().getEntries();

        // The layout without scrollbars shows the whole remote; the other scrolls, which is why
        // key handling differs by fitOnScreen.
        View view = inflater.inflate(fitOnScreen ? R.layout.without_scrollbars : R.layout.with_scrollbars,
                container, false);

        sideIcon = view.findViewById(R.id.side_icon);
        sideIcon.setOnTouchListener((view1, motionEvent) ->
                onSideIconTouch(view1, motionEvent));

        foregroundImage = view.findViewById(R.id.fg_img);

        foregroundImage.setOnTouchListener((View view1, MotionEvent motionEvent) ->
                onForegroundTouch(view1, motionEvent));

        if (getArguments() != null) {
            if (getArguments().getString(Constants.ARG_SEARCH) != null) {
                // Asked to search for a TV
                resumeDiscovery(true);
            } else if (getArguments().getString("active_device_uuid") != null) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("active_device_uuid", getArguments().getString("active_device_uuid"));
                edit.commit();
            }
        }

        background = loadBackgroundBitmap();

        // Two-step lookup: active_device_uuid holds the preference key under which the serialized
        // device is stored, and that stored string is passed to Device.create.
        device = Device.create(prefs.getString(prefs.getString("active_device_uuid", "null"), null));

        return view;
    }


    /**
     * Stops the search and releases discovery and the multicast lock on a worker thread.
     */
    @Override
    public void onDestroy() {
        unregisterWifiReceiver();
        pauseDiscovery();
        super.onDestroy();
    }

    /**
     * Receivers are dropped and the IR service is stopped while the screen is hidden; onResume
     * restores them.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterWifiReceiver();

        if (services != null && services.isStarted()) {
            services.stop();
        }

        try {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(newTvReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the action bar and optionally goes fullscreen, picks LAN or infrared by whether the
     * device has an IP address, shows the tutorial once, and registers the new-TV receiver.
     */
    @Override
    public void onResume() {
        super.onResume();

        Constants.currentFragment = RemoteFragment.class.getName();

        try {
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
            if (prefs.getBoolean("fullscreen", false)) {
                getActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Recomputed on each resume so that a device saved with an address switches the screen to
        // network mode.
        lanAvailable = device.getIpAddress() != null;
        if (lanAvailable) {
            checkWifiConnected();
        } else {
            // services exists only after the first infrared key press, so before that nothing is
            // started here.
            if (services != null && !services.isStarted()) {
                services.start();
            }
        }

        // The tutorial flag is cleared after the first attempt, even when showing failed.
        if (MainActivity.showTutorial) {
            try {
                showShowcase(getView());
            } catch (Exception e) {
                e.printStackTrace();
            }
            MainActivity.showTutorial = false;
        }

        try {
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(newTvReceiver, new IntentFilter("broadcast"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * JSON access-control registration. The params name this client and list the WOL function with
     * value yes. With a PIN the request carries Basic credentials of an empty user and the PIN. A
     * 401 opens the PIN prompt, whose answer calls this method again on a worker thread. On
     * success a Set-Cookie value becomes the device cookie and shared-key mode is switched off.
     * Returns the cookie, or null on any failure.
     */
    public String actRegister(String endpoint, String pin) {
        String request = "{\"id\":13,\"method\":\"actRegister\",\"version\":\"1.0\",\"params\":[" +
                "{\"clientid\":\"" + Constants.CLIENT_NAME + ":14a42229-af3d-40e7-b1b2-743331375368c\",\"nickname\":\"" + Constants.CLIENT_NAME + "\"}," +
                "[" +
                "{\"clientid\":\"" + Constants.CLIENT_NAME + ":14a42229-af3d-40e7-b1b2-743331375368c\",\"value\":\"yes\",\"nickname\":\"" + Constants.CLIENT_NAME + "\",\"function\":\"WOL\"}" +
                "]" +
                "]}";

        // Build HTTP headers
        Map<String, String> httpHeaders = new HashMap<>();

        // Add auth header
        if (pin != null) {
            httpHeaders.put("Authorization", "Basic " + Base64.encodeToString((":" + pin).getBytes(), Base64.NO_WRAP));
        }

        try {
            httpHeaders.put("Content-Type", "application/json");
            httpHeaders.put("Content-Length", Integer.toString(request.getBytes("UTF-8").length));
            httpHeaders.put("User-Agent", Constants.USER_AGENT);

            HttpURLConnection conn = openConnection(endpoint, httpHeaders);

            // Send the request
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(request.getBytes("UTF-8"));
            wr.flush();
            wr.close();


            // Only opens the prompt; the read below still runs and fails for this status.
            if (HttpURLConnection.HTTP_UNAUTHORIZED == conn.getResponseCode()) {
                showPinDialog(endpoint, device.getMac(), true);
            }

            // getInputStream throws for error statuses such as 401, so that case ends in the catch
            // and null is returned.
            try (InputStream inputStream = conn.getInputStream()) {
                // Extract response headers
                Map<String, List<String>> responseHeaders = connection.getHeaderFields();
                String cookie = extractCookie(responseHeaders);

                if (cookie != null) {
                    device.setCookie(cookie);
                    device.setShared(false);
                }

                // Started as soon as the response arrives; its result stores the TV MAC on the
                // device and saves it.
                new MacLookupTask().execute(new String[0]);

                return cookie;
            } catch (Exception e) {
                hasError = true;
            } finally {
                disconnectConnection();
            }
        } catch (IOException e) {
            hasError = true;
        } finally {
            statusCode = 2;
        }

        return null;
    }

    /**
     * Integer sample factor for decoding. When the source is larger than the target in either
     * dimension, the ratio is taken along the shorter side and rounded. Example: a 710 by 2400
     * image against a 355 by 1200 target is taller than wide, so the width gives 710 / 355 = 2 and
     * decoding runs at half size. An image within both bounds keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                // Use height
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                // Use width
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * True only when the active network is Wi-Fi. Otherwise it shows a dialog that can open Wi-Fi
     * settings and returns false at once, without waiting for the answer.
     */
    private boolean checkWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        if (mWifi == null || mWifi.getType() != ConnectivityManager.TYPE_WIFI) {

            new AlertDialog.Builder(getContext())
                    .setTitle("WiFi not connected!?")
                    .setMessage("Mobile device and TV must be connected to the same home network. Connect?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Parses the first six colon-separated hex fields. FF becomes 255 and is stored as the byte
     * -1. A string with fewer than six fields, or with a field that is not hex, throws.
     */
    private static byte[] macToBytes(String macStr) {

        String[] macAddressParts = macStr.split(":");
        // convert hex string to byte values
        byte[] macAddressBytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            Integer hex = Integer.parseInt(macAddressParts[i], 16);
            macAddressBytes[i] = hex.byteValue();
        }
        return macAddressBytes;
    }

    /**
     * The \A delimiter matches only at the start of input, so the whole stream is read as one
     * token. An empty stream gives an empty string.
     */
    public static String readStream(InputStream in) {
        Scanner s = new Scanner(in).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private void onSearchError() {
    }

    /**
     * Maps the touch from view coordinates into bitmap coordinates through the inverse of the
     * image matrix, then reads the ARGB pixel there. Example: an image drawn at twice its size
     * maps a touch at (200, 400) to pixel (100, 200). A point outside the bitmap makes getPixel
     * throw, which becomes -1.
     */
    private int getPixelAt(ImageView imageView, MotionEvent motionEvent, Bitmap sourceBmp) {
        Matrix inverse = new Matrix();
        imageView.getImageMatrix().invert(inverse);
        float[] touchPoint = new float[]{motionEvent.getX(), motionEvent.getY()};
        inverse.mapPoints(touchPoint);
        try {
            return sourceBmp.getPixel((int) touchPoint[0], (int) touchPoint[1]);
        } catch (IllegalArgumentException ex) {
            return -1;
        }
    }

    /**
     * Decodes the remote image with a sample factor for a 355 by 1200 target. getPixelAt maps
     * touches through the view's image matrix into this bitmap, so key lookups line up only while
     * this bitmap has the size of the image the view draws.
     */
    private Bitmap loadBackgroundBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();

        final int REQUIRED_SIZE_WIDTH = 355;
        final int REQUIRED_SIZE_HEIGHT = 1200;
        options.inSampleSize = calculateInSampleSize(options,
                REQUIRED_SIZE_WIDTH, REQUIRED_SIZE_HEIGHT);

        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(getResources(), R.drawable.sony_remote_bg, options);
    }

    /**
     * Sends a fixed encoded JSON request to the TV's system endpoint after each save; the reply is
     * not used.
     */
    private void sendSetupRequest() {
        String payload = new String(Base64.decode("eyJtZXRob2QiOiJzZXRXb2xNb2RlIiwiaWQiOjEyMywicGFyYW1zIjpbeyJlbmFibGVkIjp0cnVlfV0sInZlcnNpb24iOiIxLjAifQ=="
                .getBytes(), Base64.DEFAULT));

        sendJsonRequest(payload);
    }

    /**
     * POSTs a JSON body to the TV's system endpoint with the same authentication headers as
     * sendSoapRequest: the shared-key header in shared mode, then the cookie when there is one, or
     * else the client-info and device-id headers. Returns the text 403 on forbidden, the body
     * otherwise, or null on an I/O failure, so callers compare the result with the string 403.
     */
    private String sendJsonRequest(String request) {
        String endpoint = "http://" + device.getIpAddress() + "/sony/system";

        try {
            // Build HTTP headers
            Map<String, String> httpHeaders = new HashMap<>();

            httpHeaders.put("Content-Type", "application/json");
            httpHeaders.put("Content-Length", Integer.toString(request.getBytes("UTF-8").length));
            httpHeaders.put("User-Agent", Constants.USER_AGENT);

            if (device.isShared()) {
                httpHeaders.put("X-Auth-PSK", "1234");
            }

            if (device.getCookie()!=null) {
                // Authenticate with the stored cookie
                httpHeaders.put("Cookie", device.getCookie());
            } else {
                httpHeaders.put(Constants.DEVICE_INFO_HEADER, "Android/MediaRemote");
                httpHeaders.put(Constants.DEVICE_ID_HEADER, "MediaRemote:" + device.getMac());
            }

            HttpURLConnection conn = openConnection(endpoint, httpHeaders);

            // Send the request
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(request.getBytes("UTF-8"));
            wr.flush();
            wr.close();
            // Authorization required
            if (HttpURLConnection.HTTP_FORBIDDEN == conn.getResponseCode()) {
                return String.valueOf(conn.getResponseCode());
            }

            try (InputStream inputStream = conn.getInputStream()) {
                return readStream(inputStream);
            } catch (Exception e) {
                hasError = true;
            } finally {
                disconnectConnection();
            }
        } catch (IOException e) {
            hasError = true;
        } finally {
            statusCode = 2;
        }

        return null;
    }

    /**
     * Builds MAC(IP) for error reports, or null without a device.
     */
    private String describeDevice() {
        return device != null ? device.getDeviceMac() + "(" + device.getIpAddress() + ")" : null;
    }

    /**
     * Converts a space-separated hex table entry into the comma form parseIrEntry reads. Word 1
     * sets the carrier frequency as 1,000,000 / (value × 0.241246). Words 0, 2 and 3 are skipped,
     * and words from 4 on become decimal counts. Example: word 1 of 0068 is 104, and 104 ×
     * 0.241246 ≈ 25.09, giving 39857; words 0016 0030 become 22,48.
     */
    private String buildIrCommand(String irdaCommand) {

        String[] commandBytes = irdaCommand.split(" ");

        double frequency = 1000 * 1000 / (Integer.parseInt(commandBytes[1], 16) * 0.241246);

        String result = "";
        for (int i = 4; i < commandBytes.length; i++) {
            result += Integer.parseInt(commandBytes[i], 16) + (i < commandBytes.length - 1 ? "," : "");
        }

        // The burst list is written three times after the truncated frequency. Example:
        // 39857,22,48,22,48,22,48.
        return Double.valueOf(frequency).intValue() + "," + result + "," + result + "," + result;
    }

    /**
     * Returns one frequency-to-pattern entry, or null if any field fails to parse. useCycleCounts
     * must already be set, which sendIrKey does. If it is null, the unboxing throws, the exception
     * is swallowed and null comes back.
     */
    private Map.Entry parseIrEntry(String irCommand) {
        Map<Integer, int[]> irPattern = new HashMap<>();

        try {
            String[] irParams = irCommand.split(",");

            int carrierFreq = Integer.parseInt(irParams[0]);

            // When the transmitter takes carrier cycles, counts pass through as they are.
            // Otherwise each count becomes microseconds as count × 1,000,000 / frequency in long
            // arithmetic, so 22 cycles at 39857 Hz is 22,000,000 / 39857 = 551.
            if (useCycleCounts) {
                int[] irData = new int[irParams.length - 1];
                for (int i = 1; i < irParams.length; i++) {
                    irData[i - 1] = Integer.parseInt(irParams[i]);
                }

                irPattern.put(Integer.valueOf(carrierFreq), irData);
            } else {
                int[] irData = new int[irParams.length - 1];
                for (int i = 1; i < irParams.length; i++) {
                    //store as us
                    irData[i - 1] = (int) (Long.parseLong(irParams[i]) * 1000 * 1000 / carrierFreq);
                }

                irPattern.put(Integer.valueOf(carrierFreq), irData);
            }
        } catch (Exception e) {
        }

        // The map holds at most one entry, so the first entry is the only one.
        return irPattern.isEmpty() ? null : irPattern.entrySet().iterator().next();
    }

    /**
     * Transmits one frequency and pattern pair off the UI thread. A phone without an infrared
     * emitter raises UnsupportedOperationException, which is reported by a toast posted to the UI
     * thread; other errors are only logged.
     */
    private class IrSendTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return sendIrEntry((Map.Entry[]) params);
        }

        private String sendIrEntry(Map.Entry... irEntry) {
            try {
                Map.Entry entry = irEntry[0];
                if (entry != null) {
                    services.transmit((Integer) entry.getKey(), (int[]) entry.getValue());
                }
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
                new Thread() {

                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "This phone does not have infrared port!?", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "Executed";
        }
    }

    /**
     * Sends an IRCC code on a background thread; a power key can first go through wake-on-LAN and
     * a power-status check.
     */
    private class CommandTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return sendCommand((String[]) params);
        }

        protected String sendCommand(String... data) {
            try {
                // A power key is treated as a wake-up when the device is in mode 4 or the last
                // IRCC request did not return 200. Magic packets go to the global broadcast
                // address, the TV's own address and its subnet broadcast, plus one extra UDP
                // packet from sendWakeOnLan. A fixed status query follows. If the reply mentions
                // standby, a fixed follow-up request replaces the IRCC code and the empty result
                // ends the task; otherwise a power-off broadcast goes out and the code is sent.
                if (lastKeyCode == IrccTable.POWER && (device.getMode() == 4 || !responseOk)) {
                    NetworkTools.wakeOnLan(device.getDeviceMac(), "255.255.255.255");

                    if (device != null && device.getIpAddress() != null) {
                        // Send to the TV's own address as well
                        NetworkTools.wakeOnLan(device.getDeviceMac(), device.getIpAddress());

                        String broadcast;
                        try {
                            List<String> attributes = new ArrayList<>(Arrays.asList(device.getIpAddress().split("[.]")));
                            attributes.set(3, "255");
                            broadcast = TextUtils.join(".", attributes);

                            NetworkTools.wakeOnLan(device.getDeviceMac(), broadcast);

                            sendWakeOnLan(device.getDeviceMac(), broadcast);

                            String statusQuery = new String(Base64.decode(
                                    "eyJtZXRob2QiOiJnZXRQb3dlclN0YXR1cyIsImlkIjo1MCwicGFyYW1zIjpbXSwidmVyc2lvbiI6IjEuMCJ9"
                                            .getBytes(), Base64.DEFAULT));

                            String status = sendJsonRequest(statusQuery);

                            if (status != null && status.toLowerCase().contains("standby")) {
                                String followUpRequest = new String(Base64.decode(
                                        "eyJtZXRob2QiOiJzZXRQb3dlclN0YXR1cyIsImlkIjo1NSwicGFyYW1zIjpbeyJzdGF0dXMiOnRydWV9XSwidmVyc2lvbiI6IjEuMCJ9"
                                                .getBytes(), Base64.DEFAULT));

                                // A 403 means the TV rejected the stored credentials, so the auth
                                // dialog is shown on the UI thread.
                                if ("403".equals(sendJsonRequest(followUpRequest))) {
                                    // Auth required
                                    getActivity().runOnUiThread(() -> showAuthError());
                                }

                                return "";
                            }

                            sendPowerOffBroadcast();
                        } catch (Exception e) {
                            // Fall back to sending the code
                        } finally {
                            statusCode = 1;
                        }
                    }

                    String irCommand = String.format("<?xml version=\"1.0\"?>\n"
                            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                            + "  <s:Body>\n"
                            + "    <u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\">\n"
                            + "      <IRCCCode>%s</IRCCCode>\n"
                            + "    </u:X_SendIRCC>\n"
                            + "  </s:Body>\n"
                            + "</s:Envelope>", data[0]);

                    // Same envelope as the one below; reached when the address block was skipped
                    // or ended without returning.
                    return sendSoapRequest(irCommand);

                }

                String irCommand = String.format("<?xml version=\"1.0\"?>\n"
                        + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                        + "  <s:Body>\n"
                        + "    <u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\">\n"
                        + "      <IRCCCode>%s</IRCCCode>\n"
                        + "    </u:X_SendIRCC>\n"
                        + "  </s:Body>\n"
                        + "</s:Envelope>", data[0]);

                return sendSoapRequest(irCommand);
            } catch (Exception e) {
                // The exception message becomes the result, which may be null; handleCommandResult
                // still runs with it.
                return e.getMessage();
            } finally {
                statusCode = 1;
            }
        }

        private void showAuthError() {
            showAuthFailedDialog();
        }

        protected void onPostExecute(Object result) {
            handleCommandResult((String) result);
        }

        /**
         * Runs on the UI thread after each IRCC send. While registering, an unauthorized result
         * advances the registration steps and an authorized one ends registration and saves the
         * device. A 403 result starts pairDevice on a new thread, because pairing blocks on HTTP.
         */
        protected void handleCommandResult(String result) {
            try {
                if (registering) {
                    if (!authorized) {
                        handleRegistrationStep();
                    } else {
                        registering = false;
                        saveDevice();
                    }
                }

                if ("403".equals(result)) {
                    new Thread(new Runnable() {
                        public void run() {

                            if (device != null && !registering) {
                                // Pair the TV again
                                pairDevice();
                            }
                        }
                    }).start();
                }
            } catch (Exception e) {
                registering = false;
            } finally {
                statusCode = 1;
            }
        }
    }

    /**
     * Builds a 120-byte packet: six 0xFF bytes, the target MAC sixteen times, six zero bytes, the
     * six ASCII bytes of a fixed tag, a four-byte zero and one zero byte. That is 119 bytes
     * written, and allocate leaves the last byte zero. It is sent from local port 2014 to port
     * 2014 of ip, with address reuse and broadcast enabled.
     */
    public void sendWakeOnLan(String mac, String ip) {
        try {
            final byte[] macBytes = macToBytes("FF:FF:FF:FF:FF:FF");
            ByteBuffer bb = ByteBuffer.allocate(120);
            bb.put(macBytes);//6
            for (int i = 0; i < 16; i++) {
                bb.put(macToBytes(mac));//16 * macBytes.length
            }
            bb.put(macToBytes("00:00:00:00:00:00"));//6
            bb.put("SECWOW".getBytes());//6
            bb.putInt(0);//4
            bb.put((byte) 0);//1
            final byte[] bytes = bb.array();
            // run() is called directly, so the send happens on the calling thread, here the
            // CommandTask thread.
            new Runnable() {
                @Override
                public void run() {
                    DatagramSocket socket = null;
                    try {
                        socket = new DatagramSocket(null);
                        socket.setReuseAddress(true);
                        socket.setBroadcast(true);
                        // Address reuse is set before bind, so a socket from an earlier call that
                        // is still closing does not block the fixed port.
                        socket.bind(new InetSocketAddress(2014));

                        DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
                        packet.setAddress(InetAddress.getByName(ip));
                        packet.setPort(2014);

                        socket.send(packet);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        statusCode = 1;
                    } finally {
                        if (socket != null) {
                            socket.close();
                        }
                        statusCode = 0;
                    }
                }
            }.run();
        } catch (Exception e) {
            statusCode = 2;
            e.printStackTrace();
        } finally {
            statusCode = 1;
        }
    }

    /**
     * Finds the TV's MAC for wake-on-LAN. In mode 4 it takes the WOL value from getWolFunction;
     * otherwise it scans the ARP table for the device IP and keeps the last match. Errors,
     * including any Throwable, yield null.
     */
    private class MacLookupTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchMacAddress((String[]) params);
        }

        protected String fetchMacAddress(String... data) {
            String result = null;
            try {
                if (device.getMode() == 4) {
                    result = getWolFunction();
                } else {
                    List<NetworkTools.ArpEntry> entries = NetworkTools.readArpTable();
                    for (NetworkTools.ArpEntry e : entries) {
                        if (e.getIpAddress().equals(device.getIpAddress())) {
                            result = e.getMacAddress();
                        }
                    }
                }
            } catch (Exception e) {
            } catch (Throwable t) {
            } finally {
                statusCode = 1;
            }

            return result;
        }

        protected void onPostExecute(Object result) {
            saveMacAddress((String) result);
        }

        /**
         * A result longer than one character is stored as the device MAC and saved, which persists
         * it and announces the device again.
         */
        protected void saveMacAddress(String result) {
            try {
                if (result != null && result.length() > 1) {
                    device.setDeviceMac(result);

                    saveDevice();
                }
            } catch (Exception e) {
                registering = false;
            } finally {
                statusCode = 1;
            }
        }
    }

    /**
     * @return the value of the TV's WOL function, or null
     */
    public String getWolFunction() {
        // Asks the system endpoint for its supported functions without any authentication headers.
        String endpoint = "http://" + device.getIpAddress() + "/sony/system";
        String request = "{\"id\":19,\"method\":\"getSystemSupportedFunction\",\"version\":\"1.0\",\"params\":[]}";

        try {
            // Build HTTP headers
            Map<String, String> httpHeaders = new HashMap<>();
            httpHeaders.put("Content-Type", "application/json");

            httpHeaders.put("Content-Length", Integer.toString(request.getBytes("UTF-8").length));
            httpHeaders.put("User-Agent", Constants.USER_AGENT);

            HttpURLConnection conn = openConnection(endpoint, httpHeaders);

            // Send the request
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(request.getBytes("UTF-8"));
            wr.flush();
            wr.close();


            // A 401 opens the PIN prompt in JSON registration mode; the read that follows throws,
            // and null is returned.
            if (HttpURLConnection.HTTP_UNAUTHORIZED == conn.getResponseCode()) {
                showPinDialog(endpoint, device.getMac(), true);
            }

            try (InputStream inputStream = conn.getInputStream()) {
                SystemResponse systemResponse = SystemResponse.parse(readStream(inputStream));

                String wolValue = null;

                // The result is a list of lists, hence the nested loops. The last entry whose
                // function name equals WOL ignoring case wins.
                for (Object results : systemResponse.getResult()) {
                    for (Result result : (List<Result>) results) {
                        String function = result.getFunction();
                        if ("WOL".equals(function.toUpperCase())) {
                            wolValue = result.getValue();
                        }
                    }
                }

                return wolValue;
            } catch (Exception e) {
                hasError = true;
            } finally {
                disconnectConnection();
            }
        } catch (IOException e) {
            hasError = true;
        } finally {
            statusCode = 2;
        }

        return null;
    }

    /**
     * Disconnects the connection last stored by openConnection; the field keeps the reference
     * afterwards, so a second call disconnects the same object again.
     */
    void disconnectConnection() {
        if(connection!=null) {
            connection.disconnect();
        }
    }


    boolean hasError;

    /**
     * Set when the pre-shared key dialog is first shown; from then on showMessageDialog stops
     * forwarding messages.
     */
    boolean pinDialogShown;

    /**
     * useAct true repeats the JSON registration with the PIN; false sends the PIN to the
     * register URL.
     */
    private void runPinAuth(boolean useAct, String endpoint, String pin, String deviceMac) {
        // Called on a worker thread from runPinAuthAsync, since both paths block on HTTP.
        try {
            if (useAct) {
                actRegister(endpoint, pin);
            } else {
                sendAuthRequest(endpoint, deviceMac, pin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter order differs between the two methods: pin and deviceMac swap places, and the
     * lambda passes them to runPinAuth in its own order.
     */
    private void runPinAuthAsync(boolean useAct, String endpoint, String deviceMac, String pin) {
        new Thread(()->runPinAuth(useAct,endpoint,pin,deviceMac)).start();
    }

    /**
     * Offers pre-shared key mode. Confirming switches the device to it; cancel only closes the
     * dialog.
     */
    private void showPinRequiredDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Yes, I have set up the pre-shared key",
                (dialog, which) -> onPinConfirmed(dialog, which));

        builder.setNegativeButton(
                "Cancel",
                RemoteFragment::dismissDialog);

        AlertDialog alert = builder.create();
        // The flag is set before show, so even a show that fails blocks later messages.
        pinDialogShown = true;
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the cookie and turns on shared mode, so later requests carry the shared-key header and
     * the device-id headers instead of a cookie. Saving persists the change and sends the setup
     * request again.
     */
    private void onPinConfirmed(DialogInterface dialog, int which) {
        device.setCookie(null);
        device.setShared(true);

        saveDevice();

        dialog.cancel();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Same as startDiscovery; it exists so retryLater can pass a lambda to runOnUiThread.
     */
    private void discoverAgain() {
        startDiscovery();
    }

    /**
     * Runs from uiHandler after the 500 ms delay set in resumeDiscovery, then moves to the UI
     * thread to search again.
     */
    private void retryLater() {
        getActivity().runOnUiThread(() -> discoverAgain());
    }

    /**
     * Runs on a worker thread from pauseDiscovery: stops discovery, releases the multicast lock,
     * then schedules DiscoveryReleaseTask 500 ms later.
     */
    private void releaseDiscovery() {
        try {
            if (discovery != null) {
                discovery.stop();
            }
            try {
                if (multicastLock != null) {
                    // Releasing a lock that is not held throws; the inner catch keeps that from
                    // skipping the scheduled task.
                    multicastLock.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            delayHandler.postDelayed(new DiscoveryReleaseTask(this), 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a SOAP request to the TV's IRCC endpoint.
     *
     * @return the status code if not authorized, an error report on failure, otherwise an empty string
     */
    private String sendSoapRequest(String request) {
        // The empty string stays the result when the TV answers with any status other than 401 or
        // 403, so a 500 also returns an empty string.
        String response = "";
        HttpURLConnection conn = null;

        try {
            // Build HTTP headers
            Map<String, String> httpHeaders = new HashMap<>();
            httpHeaders.put("Content-Type", "text/xml; charset=utf-8");
            httpHeaders.put("Content-Length", Integer.toString(request.getBytes("UTF-8").length));
            httpHeaders.put("User-Agent", Constants.USER_AGENT);

            // The header set depends on the device's auth mode: the shared-key header first, then
            // either the stored cookie or the client-info and device-id headers.
            if (device.isShared()) {
                httpHeaders.put("X-Auth-PSK", "1234");
            }

            if (device.getCookie()!=null) {
                // Adding the auth cookie
                httpHeaders.put("Cookie", device.getCookie());
            } else {
                httpHeaders.put(Constants.DEVICE_INFO_HEADER, "Android/MediaRemote");
                httpHeaders.put(Constants.DEVICE_ID_HEADER, "MediaRemote:" + device.getMac());
            }

            // The quoted form is the default; after a 5xx before authorization the unquoted form
            // is used.
            if (useAltSoapAction) {
                httpHeaders.put("SOAPAction", "urn:schemas-sony-com:service:IRCC:1#X_SendIRCC");
            } else {
                httpHeaders.put("SOAPAction", "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"");
            }

            // Without a cookie the request also offers HTML and deflate in its Accept headers;
            // with a cookie only gzip is offered.
            if (device.getCookie()==null) {
                httpHeaders.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                httpHeaders.put("Accept-Encoding", "gzip, deflate");
            } else {
                httpHeaders.put("Accept-Encoding", "gzip");
            }

            conn = openConnection(device.getIrccUrl(), httpHeaders);
            // Limits only the connect phase. An unreachable TV fails within 750 ms into the
            // timeout branch below.
            conn.setConnectTimeout(750);

            // Send the request
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(request.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            // Reset before the status is read, so a request that fails from here on leaves it
            // false.
            responseOk = false;

            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                authorized = true;
                responseOk = true;
            }

            // HttpURLConnection caches the status after the first read, so the repeated
            // getResponseCode calls do not send the request again.
            if (conn.getResponseCode() >= 500 && !authorized) {
                useAltSoapAction = true;
            }

            // Authorization required
            if (HttpURLConnection.HTTP_UNAUTHORIZED == conn.getResponseCode()
                    || HttpURLConnection.HTTP_FORBIDDEN == conn.getResponseCode()) {
                // The toast goes through a short-lived thread to the UI thread, and the fragment
                // is checked before use, since it may have detached by then.
                Thread errorThread = new Thread() {
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null && getActivity().getApplicationContext() != null) {
                                        Toast.makeText(getActivity().getApplicationContext(),
                                                "Failed to connect! Authorization expired or TV not paired?",
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                };

                errorThread.start();

                // Returns the text 401 or 403; only 403 makes handleCommandResult pair again.
                return String.valueOf(conn.getResponseCode());
            }
        } catch (SocketTimeoutException | ConnectException e) {
            // Connect failures and timeouts build a report with the key, URL, stack trace, device
            // MAC and IP, and the ARP table, and show a toast; the report is returned as the
            // result.
            hasError = true;
            response += "C: " + lastKeyCode + ", URL: " + device.getIrccUrl() + "\n" +
                    new StringBuilder().append("ConnectException: ").append(e.toString()).append("\n").append(Arrays.toString(e.getStackTrace())).toString();

            response += "\nMC: " + describeDevice() + ", A: " + NetworkTools.readArpTable() + "\n";
            new Thread() {
                public void run() {
                    try {
                        if (getActivity() != null) {

                            getActivity().runOnUiThread(() ->
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            "Failed to connect! Is your TV turned OFF or the IP address has changed? " +
                                                    "Try to search and pair it again (Menu - Add new TV).", Toast.LENGTH_LONG).show()
                            );
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (IOException e) {
            // Other I/O errors build a report with the response message, headers and body,
            // unzipping gzip bodies. The ARP part is added only when the status is neither 401 nor
            // 403. If reading the status itself fails, a shorter report is returned at once.
            hasError = true;
            response = "C: " + lastKeyCode + "," + "URL: " + device.getIrccUrl() + "\n";
            response += new StringBuilder().append("IRCC Exception: ")
                    .append(e.toString()).append("\n").append(Arrays.toString(e.getStackTrace())).append("\n").toString();

            try {
                if (conn != null && HttpURLConnection.HTTP_UNAUTHORIZED != conn.getResponseCode() && HttpURLConnection.HTTP_FORBIDDEN != conn.getResponseCode()) {
                    response += "\nMC: " + describeDevice() + ", A: " + NetworkTools.readArpTable() + "\n";
                }
            } catch (Exception e1) {
                response += "C: " + lastKeyCode + "," + "\n";
                response += "MC: " + describeDevice() + ", A: " + NetworkTools.readArpTable() + "\n";
                return response;
            }

            if (conn != null) {
                try {
                    response += "response: " + conn.getResponseMessage() + "\n";
                    response += (conn.getHeaderFields()) + "\n";

                    String data = "gzip".equals(conn.getContentEncoding()) ? readStream(new GZIPInputStream(conn.getInputStream())) : readStream(conn.getInputStream());
                    response += data;
                } catch (Exception e1) {
                }
            }
        } catch (Throwable e) {
            // Anything else returns only the exception message.
            response = e.getMessage();
        } finally {
            // Runs on every path, so the connection is closed even after an early return.
            disconnectConnection();
            statusCode = 0;
        }

        return response;
    }

    /**
     * Scans Set-Cookie headers, comparing the header name ignoring case, and keeps the name=value
     * part of each cookie. It stops at the first cookie whose name=value contains auth; if none
     * does, the last one wins. Every expires attribute read is copied to the device along the way.
     * Example: auth=abc; Path=/; HttpOnly gives auth=abc. With no Set-Cookie header it returns
     * null.
     */
    private String extractCookie(Map<String, List<String>> responseHeaders) {
        String cookie = null;

        try {
            for (String header : responseHeaders.keySet()) {

                if ("Set-Cookie".equalsIgnoreCase(header)) {
                    List<String> cookieHeaders = responseHeaders.get(header);
                    // Iterate cookies
                    for (String cookies : cookieHeaders) {
                        // The separator also eats spaces after each semicolon, so attribute names
                        // compare cleanly.
                        String[] split = cookies.split(";\\s*");
                        cookie = split[0];
                        // Iterate cookie attributes
                        for (int i = 1; i < split.length; i++) {
                            if ("secure".equalsIgnoreCase(split[i])) {
                            } else {
                                int eq = split[i].indexOf('=');
                                if (eq > 0) {
                                    String value = split[i];
                                    String[] attrs = value.split("=");
                                    if ("expires".equalsIgnoreCase(attrs[0])) {
                                        String expires = attrs[1];
                                        device.setExpires(expires);
                                    } else if ("domain".equalsIgnoreCase(attrs[0])) {
                                        String domain = attrs[1];
                                    } else if ("path".equalsIgnoreCase(attrs[0])) {
                                        String path = attrs[1];
                                    }
                                }
                            }
                        }

                        // Stop at the auth cookie
                        if (cookie.contains("auth")) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            statusCode = 1;
        } finally {
            System.out.println("finally");
            statusCode = 0;
        }

        return cookie;
    }

    private void initDiscoveryService() {
        try {
            try (Scanner scanner = new Scanner(new File("irda"))) {
                while (scanner.hasNext()) {
                    System.out.println(scanner.nextLine());
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Uses four service-type filters: two for the target TV's IRCC and ScalarWebAPI
            // services and one each for two other vendors.
            discovery = new SsdpDiscovery(getContext());

            // SSDP search filters
            discovery.addFilter(new DiscoveryFilter("device-sony", "urn:schemas-sony-com:service:IRCC:1"));
            discovery.addFilter(new DiscoveryFilter("ircc-sony", "urn:schemas-sony-com:service:ScalarWebAPI:1"));

            discovery.addFilter(new DiscoveryFilter("vizio_kinoma", "urn:schemas-kinoma-com:device:shell:1"));
            discovery.addFilter(new DiscoveryFilter("remote", "urn:samsung.com:device:RemoteControlReceiver:1"));

            discovery.addListener(new DiscoveryListener() {

                @Override
                public void onServiceAdded(DiscoveryProvider manager, ServiceDescription device) {
                    // Skips a device whose friendly name contains one fixed model string unless
                    // its location XML mentions the target vendor.
                    if (device.getLocationXML() != null && device.getFriendlyName() != null
                            && device.getFriendlyName().toLowerCase().contains("chromecast hd")
                            && !device.getLocationXML().toLowerCase().contains("sony")) {
                        return;
                    }

                    // Matching services are appended to deviceIds and deviceList together, which
                    // keeps positions aligned. startDiscovery shows the chooser, and so creates
                    // deviceList, before the search starts.
                    if (device.getLocationXML() != null) {
                        if (device.getLocationXML().contains(Constants.SONY_MARKER)) {
                            deviceIds.add(device.getUUID());
                            deviceList.add(device);
                        } else if (device.getLocationXML() != null
                                && (device.getLocationXML().contains("samsung") || device.getLocationXML().contains("vizio"))) {

                            deviceIds.add(device.getUUID());
                            deviceList.add(device);
                        }
                    }
                }

                @Override
                public void onServiceRemoved(DiscoveryProvider manager, ServiceDescription device) {
                }

                @Override
                public void onDiscoveryFailed(DiscoveryProvider manager, String error) {
                    onSearchError();
                }
            });

        } catch (Exception e) {
            statusCode = 2;
        } finally {
            System.out.println("Exception:");
            statusCode = 1;
        }
    }

    /**
     * Runs on a worker thread because applyDeviceInfo goes on to pairDevice, which blocks on HTTP.
     * An AppException abandons the attempt without telling the user.
     */
    private void connectToDevice(ServiceDescription chosen) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (chosen != null) {
                        DeviceInfo deviceInfo = DeviceInfo.from(chosen);

                        applyDeviceInfo(deviceInfo, chosen);
                    }
                } catch (AppException e) {
                    hasError = true;
                } finally {
                    statusCode = 2;
                }
            }
        }).start();
    }

    /**
     * Case-insensitive substring test of the vendor name against the friendly name, model name,
     * model description and manufacturer, skipping null fields. A null description never matches.
     * Example: manufacturer ACME Corp matches acme.
     */
    private boolean matchesVendor(ServiceDescription chosen, String vendor) {
        if (chosen == null) {
            return false;
        }

        if (chosen.getFriendlyName() != null && chosen.getFriendlyName().toLowerCase().contains(vendor)) {
            return true;
        }

        if (chosen.getModelName() != null && chosen.getModelName().toLowerCase().contains(vendor)) {
            return true;
        }

        if (chosen.getModelDescription() != null && chosen.getModelDescription().toLowerCase().contains(vendor)) {
            return true;
        }

        if (chosen.getManufacturer() != null && chosen.getManufacturer().toLowerCase().contains(vendor)) {
            return true;
        }

        return false;
    }

    private void runSetupRequest() {
        sendSetupRequest();
    }

    /**
     * Opens the menu on finger up. Returning false lets the view's own touch handling run as well.
     */
    private boolean onSideIconTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            ((MainActivity) getActivity()).openMenu();
        }
        return false;
    }

    /**
     * With fitOnScreen a key fires on finger down; in the scrolling layout it fires on finger up
     * unless a scroll event came in between, so a drag does not press a key. A pixel becomes a key
     * only when irdaCommands contains it, for the network and the infrared paths alike.
     */
    private boolean onForegroundTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // Falls into the ACTION_DOWN case, so in the fit layout a scroll event also sends the
            // key under it.
            case MotionEvent.ACTION_SCROLL: {
                scrolling = true;
            }
            // falls through
            case MotionEvent.ACTION_DOWN: {
                if (fitOnScreen) {
                    lastKeyCode = getPixelAt((ImageView) view, motionEvent, background);
                    if (irdaCommands.keySet().contains(lastKeyCode)) {
                        sendIrKey();
                    }
                }
                break;
            }
            // Reached in both layouts, so scrolling is always cleared when the finger lifts.
            case MotionEvent.ACTION_UP: {
                if (!fitOnScreen && !scrolling) {
                    lastKeyCode = getPixelAt((ImageView) view, motionEvent, background);
                    if (irdaCommands.keySet().contains(lastKeyCode)) {
                        sendIrKey();
                    }
                }

                scrolling = false;
                break;
            }
        }
        return false;
    }

    /**
     * Blocking pairing, run on worker threads. It resets the registration state, then acts on the
     * device mode. Modes 1 and 2 send an initial or a new registration request and show the
     * accept-on-TV dialog. Mode 3 sends an initial request with wake-on-LAN support and asks for a
     * PIN, which is sent to the register URL. Any other mode uses JSON access-control
     * registration. Modes 1 to 3 also start the MAC lookup.
     */
    private void pairDevice() {
        try {
            try (Scanner scanner = new Scanner(new File("irda"))) {
                while (scanner.hasNext()) {
                    System.out.println(scanner.nextLine());
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Resets the state handleCommandResult and handleRegistrationStep read, so the next
            // IRCC results step through registration from the start.
            registering = true;
            registrationStep = 0;
            authorized = false;

            if (device.getMode() == 1) {
                sendRegistration(device.getRegister() + "?name=" + Constants.CLIENT_NAME + "&registrationType=initial&deviceId=MediaRemote:" + device.getMac(), device.getMac());
                showRegistrationDialog(false);
                new MacLookupTask().execute(new String[0]);
            } else if (device.getMode() == 2) {
                sendRegistration(device.getRegister() + "?name=" + Constants.CLIENT_NAME + "&registrationType=new&deviceId=MediaRemote:" + device.getMac(), device.getMac());
                showRegistrationDialog(true);
                new MacLookupTask().execute(new String[0]);
            } else if (device.getMode() == 3) {

                String registerUrl = device.getRegister() + "?name=" + Constants.CLIENT_NAME + "&registrationType=initial&deviceId=MediaRemote:"
                        + device.getMac() + "&wolSupport=true";
                sendRegistration(registerUrl, device.getMac());
                showPinDialog(registerUrl, device.getMac(), false);
                new MacLookupTask().execute(new String[0]);
            } else {
                // ACT
                String endpoint = "http://" + device.getIpAddress() + "/sony/accessControl";

                // Called without a PIN. A 401 opens the PIN prompt, and that second attempt stores
                // its own cookie on the device later.
                device.setCookie(actRegister(endpoint, null));
                device.setShared(false);
            }

            // Marked paired only when the steps above did not throw.
            device.setPaired(true);
        } catch (Exception e) {
            hasError = true;
            appendLog(Arrays.toString(e.getStackTrace()));
        } finally {
            statusCode = 1;
            // Saves in the finally block, so the device is stored even after an exception, as long
            // as it has an IP address.
            saveDevice();
        }
    }

    /**
     * GET to the register URL with the client-info and device-id headers. The body is read and
     * discarded and failures are swallowed, so the user sees the outcome only on the TV and in the
     * dialog that follows.
     */
    private void sendRegistration(String endpoint, String deviceMac) {

        try {
            OkHttpClient httpClient = new OkHttpClient();
            String serviceUrl = HttpUrl.get(endpoint).newBuilder().build().toString();
            Request request = new Request.Builder()
                    .url(serviceUrl)
                    .header("User-Agent", Constants.USER_AGENT)
                    .addHeader(Constants.DEVICE_INFO_HEADER, "Android/MediaRemote")
                    .addHeader(Constants.DEVICE_ID_HEADER, "MediaRemote:" + deviceMac)
                    .addHeader("Accept-Encoding", "gzip")
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                readStream(response.body().byteStream());
            }
        } catch (Exception e) {
            hasError = true;
        } finally {
            statusCode = 1;
        }
    }

    /**
     * Overwrites the existing device with the chosen service's data, so device must be non-null,
     * then pairs at once.
     */
    private void applyDeviceInfo(DeviceInfo deviceInfo, ServiceDescription chosen) {
        WifiManager wifiMan = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        // The phone's Wi-Fi MAC, with colons turned into dashes, becomes the client id that
        // registration and the device-id headers send.
        device.setMac(wifiInfo.getMacAddress() == null ? null : wifiInfo.getMacAddress().replaceAll(":", "-"));
        device.setFriendlyName(chosen.getFriendlyName());
        device.setUuid(chosen.getUUID());
        device.setIrccUrl(deviceInfo.irccUrl);
        device.setIpAddress(deviceInfo.ipAddress);
        device.setMode(deviceInfo.mode);
        // A missing register URL falls back to the fixed registration path on the TV's IP address.
        device.setRegister(deviceInfo.registerUrl==null?"http://" + deviceInfo.ipAddress + "/cers/api/register":deviceInfo.registerUrl);

        pairDevice();
    }
}
