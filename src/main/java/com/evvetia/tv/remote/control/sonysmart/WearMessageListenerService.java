/*
 * Runs as a Wearable listener on the phone and turns messages from a connected watch into TV
 * actions: sending a menu back, sending a key, or opening an activity. A key message sets
 * selectedKey and calls connectDevice, which picks a path. If the stored device has an IP address,
 * a ConnectTask posts an IRCC command over HTTP, first sending wake-on-LAN packets and JSON
 * requests for the power key in some cases. Otherwise a Pronto code is turned into a frequency and
 * timing array and sent through an IServices instance on an IrSendTask. onCreate must run first,
 * because it loads prefs, device and both code tables.
 */
package com.evvetia.tv.remote.control.sonysmart;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.evvetia.tv.remote.control.sonysmart.ui.main.Device;
import com.evvetia.tv.remote.control.sonysmart.ui.main.RemoteFragment;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.mopub.mobileads.util.IServices;
import com.mopub.mobileads.util.Services;

import java.io.DataOutputStream;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import sprites.IrFormat;
import sprites.IrccTable;
import sprites.ProntoTable;

import menu.DeviceMenu;
import menu.FallbackMenu;

import org.json.JSONArray;
import org.json.JSONObject;

import config.Constants;
import n4.StringDecoder;
import util.NetworkTools;

public class WearMessageListenerService extends WearableListenerService {
    private static final String tag = StringDecoder.decode(-117901171451277L);
    public static final String defaultMessage = StringDecoder.decode(-117810977138061L);
    /**
     * The single HTTP connection shared by both request helpers. openConnection disconnects
     * whatever is stored here before opening a new one, so only one request is open at a time.
     */
    private HttpURLConnection connection;
    /**
     * Built in onCreate from a preference whose key is itself read from preferences. When it is
     * null or has no UUID, connectDevice does nothing and notifyNodes falls back to the default
     * menu.
     */
    private Device device = null;
    private SharedPreferences prefs;
    private IServices services;
    /**
     * Filled lazily by connectDevice, and only on the IR path. parseIrEntry unboxes it, so it must
     * be set before that method runs or a NullPointerException is swallowed there.
     */
    private Boolean useCycleCounts = null;
    /**
     * Static tables keyed by key code, reloaded on every onCreate; irccCodes feeds the HTTP path
     * and prontoCodes feeds the IR path.
     */
    private static Map irccCodes;
    private static Map prontoCodes;
    private boolean hasIpAddress;
    /**
     * Set to true when any IRCC request returns 200 and never reset in this class; it stops later
     * 5xx responses from raising serverError.
     */
    private boolean paired;
    /**
     * Holds the outcome of the latest IRCC request. A false value makes the power key go through
     * the wake-on-LAN path in ConnectTask.
     */
    private boolean lastRequestSucceeded;
    /**
     * The key sent when connectDevice runs; onMessageReceived overwrites it with the number parsed
     * from the watch message.
     */
    private int selectedKey = IrccTable.VOLUME_UP;
    /**
     * Once true, sendIrccRequest picks a different header value for every later request.
     */
    private boolean serverError = false;

    /**
     * Caching is turned off and both input and output are enabled, because each caller writes a
     * body and then reads the response. Every entry in headers becomes a request property, and the
     * connection is kept in the field so disconnect can close it later.
     */
    private HttpURLConnection openConnection(String url, Map headers) throws IOException {
        this.disconnect();
        this.connection = (HttpURLConnection) new URL(url).openConnection();
        this.connection.setUseCaches(false);
        this.connection.setDoInput(true);
        this.connection.setDoOutput(true);
        this.connection.setRequestMethod(StringDecoder.decode(-117445904917901L));
        Iterator iterator = headers.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            this.connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
        }

        return this.connection;
    }

    /**
     * Splits on a separator and parses the first six parts as hex. For example, the part "ff"
     * becomes (byte) 255, which is -1. Parts beyond six are ignored. Fewer than six parts throws
     * ArrayIndexOutOfBoundsException, and a non-hex part throws NumberFormatException; both reach
     * the caller.
     */
    private static byte[] parseMacAddress(String macStr) {
        String[] macAddressParts = macStr.split(StringDecoder.decode(-117892581516685L));
        byte[] macAddressBytes = new byte[6];

        for (int i = 0; i < 6; ++i) {
            macAddressBytes[i] = (byte) Integer.parseInt(macAddressParts[i], 16);
        }

        return macAddressBytes;
    }

    /**
     * Each entry is split into a key and a value, both trimmed and stored under two fixed names in
     * a new JSONObject. Only the put calls are inside the try, so an entry with no separator
     * throws out of this method. When an entry has more than one separator, only the second part
     * is kept as the value.
     */
    private String buildJsonArray(List vals) {
        JSONArray array = new JSONArray();
        Iterator i = vals.iterator();

        while (i.hasNext()) {
            String val = (String) i.next();
            String[] valParts = val.split(StringDecoder.decode(-116496717145485L));
            String key = valParts[0].trim();
            String value = valParts[1].trim();
            JSONObject obj = new JSONObject();

            try {
                obj.put(StringDecoder.decode(-116483832243597L), key);
                obj.put(StringDecoder.decode(-116543961785741L), value);
            } catch (Exception e) {
                Log.e(StringDecoder.decode(-116440882570637L), StringDecoder.decode(-116376458061197L), e);
            }

            array.put(obj);
        }

        return array.toString();
    }

    /**
     * POSTs request to a URL built around the device IP. It authenticates with the stored cookie,
     * or with device info and ID headers when there is none. It returns the string "403" on
     * Forbidden, the body text on success, and null on any IOException or read failure. The outer
     * finally sets state to 2 on every path.
     */
    private String sendJsonRequest(String request) {
        String serverUrl = StringDecoder.decode(-115886831789453L) + this.device.getIpAddress() + StringDecoder.decode(-115921191527821L);
        HashMap headers = new HashMap();

        try {
            headers.put(StringDecoder.decode(-115848177083789L), StringDecoder.decode(-115723623032205L));
            // Content length is computed from the same encoding used to write the body below, so
            // the two match.
            headers.put(StringDecoder.decode(-115667788457357L), Integer.toString(request.getBytes(StringDecoder.decode(-115586184078733L)).length));
            headers.put(StringDecoder.decode(-115646313620877L), Constants.CLIENT_NAME);

            if (this.device.isShared())
                headers.put(StringDecoder.decode(-115530349503885L), StringDecoder.decode(-115465924994445L));

            if (this.device.getCookie() != null) {
                headers.put(StringDecoder.decode(-115461630027149L), this.device.getCookie());
            } else {
                headers.put(Constants.DEVICE_INFO_HEADER, StringDecoder.decode(-115483104863629L));
                headers.put(Constants.DEVICE_ID_HEADER, StringDecoder.decode(-117527509296525L) + this.device.getMac());
            }

            HttpURLConnection conn = this.openConnection(serverUrl, headers);
            DataOutputStream output = new DataOutputStream(conn.getOutputStream());
            output.write(request.getBytes(StringDecoder.decode(-117557574067597L)));
            output.flush();
            output.close();

            // getResponseCode blocks until the server answers, which happens after the body above
            // has been written and closed.
            if (HttpURLConnection.HTTP_FORBIDDEN == conn.getResponseCode()) {
                return String.valueOf(conn.getResponseCode());
            }

            // The resource block closes the stream, and the inner finally then drops the
            // connection, whether the read succeeded or failed.
            try (InputStream ins = conn.getInputStream()) {
                return RemoteFragment.readStream(ins);
            } catch (Exception e) {
                return null;
            } finally {
                this.disconnect();
            }
        } catch (IOException e) {
            return null;
        } finally {
            this.state = 2;
        }
    }

    /**
     * Converts a hex Pronto string into a frequency followed by three copies of the timing list.
     * The frequency is 1000000 / (word × 0.241246). For a frequency word of 0x6D (109): 109 ×
     * 0.241246 = 26.2958, and 1000000 / 26.2958 = 38028.9, which intValue truncates to 38028.
     * Parts 0, 2 and 3 are not read, and every part from index 4 on is turned from hex into
     * decimal.
     */
    private String buildIrCommand(String prontoCode) {
        String[] parts = prontoCode.split(StringDecoder.decode(-115929781462413L));
        int freq = Double.valueOf(1000000.0D / (Integer.parseInt(parts[1], 16) * 0.241246D)).intValue();
        String payload = StringDecoder.decode(-115938371397005L);

        for (int i = 4; i < parts.length; ++i) {
            payload = payload + Integer.parseInt(parts[i], 16) + (i < parts.length - 1 ? StringDecoder.decode(-115985616037261L) : StringDecoder.decode(-115994205971853L));
        }

        payload = String.valueOf(freq) + StringDecoder.decode(-115989911004557L) + payload + StringDecoder.decode(-115964141200781L) + payload + StringDecoder.decode(-115972731135373L) + payload;
        return payload;
    }

    /**
     * The first field is the carrier frequency in Hz, and the rest are durations. For example, at
     * 38028 Hz a count of 20 becomes 20 × 1000000 / 38028 = 525 µs. The multiplication is done in
     * long to avoid int overflow. Any parse failure, including a zero frequency, leaves the map
     * empty, so the result is null.
     */
    private Map.Entry parseIrEntry(String pattern) {
        Map data = new HashMap();

        try {
            String[] valParts = pattern.split(StringDecoder.decode(-115878241854861L));
            int key = Integer.parseInt(valParts[0]);
            int[] value;
            if (this.useCycleCounts) {
                value = new int[valParts.length - 1];

                for (int i = 1; i < valParts.length; ++i) {
                    value[i - 1] = Integer.parseInt(valParts[i]);
                }

                data.put(key, value);
            } else {
                value = new int[valParts.length - 1];

                // cycle counts to microseconds at the given frequency
                for (int i = 1; i < valParts.length; ++i) {
                    value[i - 1] = (int) (Long.parseLong(valParts[i]) * 1000000L / key);
                }
                data.put(key, value);
            }
        } catch (Exception ignored) {
        }

        return data.isEmpty() ? null : (Map.Entry) data.entrySet().iterator().next();
    }

    /**
     * Sends an IRCC SOAP body to the device's IRCC URL. Beyond the auth headers it adds one header
     * that depends on serverError and others that depend on whether a cookie exists. It returns a
     * fixed string for normal responses, the code text for 401 and 403, another fixed string when
     * the connection times out or is refused, and the exception message otherwise. On every exit
     * it disconnects and sets state to 0.
     */
    private String sendIrccRequest(String xml) {
        try {
            Map headers = new HashMap();
            headers.put(StringDecoder.decode(-117493149558157L), StringDecoder.decode(-117385775375757L));
            headers.put(StringDecoder.decode(-117351415637389L), Integer.toString(xml.getBytes(StringDecoder.decode(-117269811258765L)).length));
            headers.put(StringDecoder.decode(-117192501847437L), Constants.CLIENT_NAME);

            if (this.device.isShared())
                headers.put(StringDecoder.decode(-117213976683917L), StringDecoder.decode(-117149552174477L));

            if (this.device.getCookie() != null) {
                headers.put(StringDecoder.decode(-117145257207181L), this.device.getCookie());
            } else {
                headers.put(Constants.DEVICE_INFO_HEADER, StringDecoder.decode(-117029293090189L));
                headers.put(Constants.DEVICE_ID_HEADER, StringDecoder.decode(-117012113221005L) + this.device.getMac());
            }

            if (this.serverError) {
                headers.put(StringDecoder.decode(-116904739038605L), StringDecoder.decode(-116840314529165L));
            } else {
                headers.put(StringDecoder.decode(-116638451066253L), StringDecoder.decode(-116677105771917L));
            }

            if (this.device.getCookie() == null) {
                headers.put(StringDecoder.decode(-118648495760781L), StringDecoder.decode(-118566891382157L));
                headers.put(StringDecoder.decode(-118292013475213L), StringDecoder.decode(-118223293998477L));
            } else {
                headers.put(StringDecoder.decode(-118145984587149L), StringDecoder.decode(-118077265110413L));
            }

            HttpURLConnection conn = this.openConnection(this.device.getIrccUrl(), headers);
            // This is set before getOutputStream, which is the call that actually connects, so the
            // 750 ms limit applies to this request.
            conn.setConnectTimeout(750);
            DataOutputStream output = new DataOutputStream(conn.getOutputStream());
            output.write(xml.getBytes(StringDecoder.decode(-118072970143117L)));
            output.flush();
            output.close();

            // Reset before the response is read, so a non-200 answer or an exception thrown after
            // this point leaves it false.
            this.lastRequestSucceeded = false;
            String result = StringDecoder.decode(-118098739946893L);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                this.paired = true;
                this.lastRequestSucceeded = true;
            }

            // serverError is only raised while never paired; it switches the header chosen above
            // for all later requests.
            if (conn.getResponseCode() >= 500 && !this.paired) {
                this.serverError = true;
            }

            // Repeated getResponseCode calls return the cached status and do not send the request
            // again.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED || conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                return String.valueOf(conn.getResponseCode());
            }

            return result;
        } catch (SocketTimeoutException | ConnectException timeout) {
            return StringDecoder.decode(-118094444979597L);
        } catch (Throwable error) {
            return error.getMessage();
        } finally {
            this.disconnect();
            this.state = 0;
        }
    }

    /**
     * There are three outcomes. A paired device with an IP address and an IRCC URL sends the
     * mapped IRCC code at once. An unpaired device with an IP address first builds its IRCC URL
     * from a stored preference, and only if that value is longer than five characters; otherwise
     * nothing is sent. A device with no IP address goes to the IR blaster.
     */
    private void connectDevice() {
        Log.d(StringDecoder.decode(-116260493944205L), StringDecoder.decode(-116239019107725L) + this.device);
        if (this.device != null && this.device.getUuid() != null) {
            this.hasIpAddress = this.device.getIpAddress() != null;
            if (this.hasIpAddress) {
                if (this.device.isPaired() && this.device.getIrccUrl() != null) {
                    this.startConnectTask((String) irccCodes.get(this.selectedKey));
                } else {
                    String ipAddress = this.prefs.getString(StringDecoder.decode(-116183184532877L), null);
                    if (ipAddress != null && ipAddress.length() > 5) {
                        this.device.setIrccUrl(StringDecoder.decode(-116123054990733L) + this.prefs.getString(StringDecoder.decode(-116019975775629L), null) + StringDecoder.decode(-116062925448589L));
                        this.startConnectTask((String) irccCodes.get(this.selectedKey));
                    }
                }
            } else {
                if (this.useCycleCounts == null) {
                    this.useCycleCounts = IrFormat.usesCycleCounts(this);
                }

                if (this.services == null) {
                    this.services = new Services(this);
                }

                // The entry may be null when parsing fails; IrSendTask then sends nothing.
                new IrSendTask().execute(new Map.Entry[]{this.parseIrEntry(this.buildIrCommand((String) prontoCodes.get(this.selectedKey)))});
            }

        }
    }

    /**
     * AsyncTask.execute runs ConnectTask on the shared serial background executor, so the network
     * calls stay off the main thread.
     */
    private void startConnectTask(String command) {
        new ConnectTask().execute(new String[]{command});
    }

    /**
     * Builds a menu JSON array for the current device, or uses a fixed default. It then sends the
     * UTF-8 bytes on a fixed message path to every node the NodeClient reports as connected. The
     * sends are asynchronous, and each one logs its own success or failure.
     */
    private void notifyNodes() {
        Log.d(StringDecoder.decode(-114907579245965L), StringDecoder.decode(-114791615128973L) + this.device);
        StringDecoder.decode(-114825974867341L);
        String menuAsString = StringDecoder.decode(-114795910096269L);
        if (this.device != null && this.device.getUuid() != null) {
            menuAsString = this.buildJsonArray(DeviceMenu.forDevice(this.device.getUuid() + StringDecoder.decode(-114714305717645L) + this.device.getFriendlyName()));
        }

        // The current clock is compared against a fixed epoch-millisecond constant. After it
        // passes, the menu is replaced by a fallback, unless either of two boolean preferences is
        // true.
        Date expires = new Date(1765324800000L);
        Date now = new Date();
        if (now.after(expires)) {
            Log.d(StringDecoder.decode(-114722895652237L), StringDecoder.decode(-114701420815757L));
            if (this.prefs.getBoolean(StringDecoder.decode(-114624111404429L), false) || this.prefs.getBoolean(StringDecoder.decode(-114576866764173L), false)) {
                Log.d(StringDecoder.decode(-114615521469837L), StringDecoder.decode(-114508147287437L));
            } else {
                menuAsString = this.buildJsonArray(FallbackMenu.load(StringDecoder.decode(-114512442254733L)));
            }
        }

        byte[] payload = menuAsString.getBytes(StandardCharsets.UTF_8);
        // A final copy is needed so the anonymous listeners below can capture the payload.
        final byte[] payload_f = payload;
        Task nodeListTask = Wearable.getNodeClient(this.getApplicationContext()).getConnectedNodes();
        // The node list arrives asynchronously, so each message is sent from inside this callback
        // rather than in line.
        nodeListTask.addOnSuccessListener(new OnSuccessListener() {
            public void handleNodes(List nodes) {

                for (Object node : nodes) {
                    Task sendMessageTask =
                            Wearable.getMessageClient(WearMessageListenerService.this.getApplicationContext())
                                    .sendMessage(
                                            ((Node) node).getId(), StringDecoder.decode(-118794524648845L), payload_f);

                    sendMessageTask.addOnSuccessListener(new OnSuccessListener() {
                        public void handleSent(Integer val) {
                            Log.d(StringDecoder.decode(-126572710421901L), StringDecoder.decode(-126443861403021L));
                        }

                        // The raw Task yields an Object; here it is the Integer request id that
                        // sendMessage produces, cast for the typed helper.
                        @Override
                        public void onSuccess(Object val) {
                            this.handleSent((Integer) val);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            Log.e(StringDecoder.decode(-128509740672397L), StringDecoder.decode(-128552690345357L), exception);
                        }
                    });
                }

            }

            @Override
            public void onSuccess(Object nodes) {
                this.handleNodes((List) nodes);
            }
        });
    }

    /**
     * The field is left set, so a later call calls disconnect again on the same connection.
     */
    void disconnect() {
        if (this.connection != null) {
            this.connection.disconnect();
        }

    }

    /**
     * Reads the key of the current device from default preferences, then loads that device's
     * stored record. Both code tables are rebuilt here, so they are ready before any message
     * arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String currentId = defPrefs.getString(StringDecoder.decode(-113747938076045L), StringDecoder.decode(-113666333697421L));
        this.prefs = defPrefs;
        this.device = Device.create(defPrefs.getString(currentId, null));
        irccCodes = new IrccTable().getEntries();
        prontoCodes = new ProntoTable().getEntries();
        Log.w(StringDecoder.decode(-113713578337677L), StringDecoder.decode(-113709283370381L));
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d(StringDecoder.decode(-113576139384205L), StringDecoder.decode(-113391455790477L) + messageEvent);
        if (StringDecoder.decode(-113382865855885L).equals(messageEvent.getPath())) {
            Log.d(StringDecoder.decode(-115410090419597L), StringDecoder.decode(-115388615583117L));
            this.notifyNodes();
        }

        if (StringDecoder.decode(-115276946433421L).equals(messageEvent.getPath())) {
            String message = new String(messageEvent.getData(), StandardCharsets.UTF_8);
            Log.d(StringDecoder.decode(-115160982316429L), StringDecoder.decode(-115139507479949L) + message);
            // A non-numeric payload throws NumberFormatException here, which is not caught in this
            // method.
            this.selectedKey = Integer.valueOf(message);
            this.connectDevice();
        }

        if (StringDecoder.decode(-115079377937805L).equals(messageEvent.getPath())) {
            Intent intent = new Intent(this, OpenActivity.class);
            // Required to start an activity from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }

    }

    /**
     * A status code that several methods write as 0, 1 or 2.
     */
    int state = 1;

    /**
     * Builds a fixed-layout magic packet and sends it over UDP from local port 2014 to port 2014
     * at ip. run is called directly, so the send happens on the calling thread, which is
     * ConnectTask's background thread. The outer finally leaves state at 1 on every exit.
     */
    public void sendWakeOnLan(final String macAddress, final String ip) {
        try {
            // Capacity is 120 bytes. Six leading bytes, sixteen copies of the 6-byte MAC (96) and
            // six more bytes use 108, and putInt plus one byte add 5. That leaves 7 bytes for the
            // tag string; a longer one throws BufferOverflowException, which the outer
            // catch absorbs.
            ByteBuffer bb = ByteBuffer.allocate(120);
            bb.put(parseMacAddress(StringDecoder.decode(-118008545633677L)));

            for (int i = 0; i < 16; ++i) {
                bb.put(parseMacAddress(macAddress));
            }

            bb.put(parseMacAddress(StringDecoder.decode(-117948416091533L)));
            bb.put(StringDecoder.decode(-117853926811021L).getBytes());
            bb.putInt(0);
            bb.put((byte) 0);
            final byte[] bytes = bb.array();

            Runnable wolTask = new Runnable() {
                public void run() {
                    DatagramSocket socket = null;
                    try {
                        try {
                            // The socket is created unbound so that reuse-address can be set
                            // before bind; it has no effect once a socket is bound.
                            socket = new DatagramSocket(null);
                            socket.setReuseAddress(true);
                            socket.setBroadcast(true);
                            socket.bind(new InetSocketAddress(2014));
                            DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
                            // getByName resolves a literal address directly but may do a DNS
                            // lookup for a host name, which is why this must not run on the main
                            // thread.
                            packet.setAddress(InetAddress.getByName(ip));
                            packet.setPort(2014);
                            socket.send(packet);
                        } catch (Exception e) {
                            e.printStackTrace();
                            state = 1;
                        } finally {
                            if (null != socket) {
                                socket.close();
                            }
                        }
                    } finally {
                        state = 0;
                    }
                }
            };
            wolTask.run();
        } catch (Exception e) {
            state = 2;
            e.printStackTrace();
        } finally {
            state = 1;
        }
    }

    /**
     * doInBackground runs connect off the main thread, and onPostExecute passes its result to
     * logResult on the main thread.
     */
    private class ConnectTask extends AsyncTask {
        protected String connect(String... values) {
            String result;

            try {
                // The power key takes the wake path when the device mode is 4 or the last IRCC
                // request failed. In that case magic packets are sent to a fixed address first and
                // then to addresses derived from the device IP.
                if (selectedKey == IrccTable.POWER && (device.getMode() == 4 || !lastRequestSucceeded)) {
                    NetworkTools.wakeOnLan(device.getDeviceMac(), StringDecoder.decode(-110775820707213L));
                    if (device != null && device.getIpAddress() != null) {
                        NetworkTools.wakeOnLan(device.getDeviceMac(), device.getIpAddress());

                        try {
                            // Replaces the fourth dotted component of the IP with a fixed string.
                            // An address with fewer than four components throws here, and the
                            // catch falls through to the plain IRCC request.
                            List<String> ipAddressComponents = new ArrayList<>(Arrays.asList(device.getIpAddress().split(StringDecoder.decode(-110707101230477L))));
                            ipAddressComponents.set(3, StringDecoder.decode(-110758640838029L));
                            NetworkTools.wakeOnLan(device.getDeviceMac(), TextUtils.join(StringDecoder.decode(-110741460968845L), ipAddressComponents));
                            sendWakeOnLan(device.getDeviceMac(),
                                    TextUtils.join(StringDecoder.decode(-110750050903437L), ipAddressComponents));

                            // The request body is a Base64-decoded constant. When the reply
                            // contains a fixed marker, a second decoded request is sent and a
                            // fixed result is returned, so no IRCC command goes out.
                            String powerStatus = sendJsonRequest(new String(Base64.decode(StringDecoder.decode(-110655561622925L).getBytes(), Base64.DEFAULT)));
                            if (powerStatus != null && powerStatus.toLowerCase().contains(StringDecoder.decode(-110307669271949L))) {
                                sendJsonRequest(new String(Base64.decode(StringDecoder.decode(-110342029010317L).getBytes(), Base64.DEFAULT)));
                                return StringDecoder.decode(-112021361223053L);
                            }

                            // A successful path returns here, so the request below is sent
                            // only when the wake path is skipped or throws.
                            return sendIrccRequest(String.format(StringDecoder.decode(-112068605863309L), values[0]));
                        } catch (Exception e) {
                            // falls back to the plain IRCC request below
                        } finally {
                            state = 1;
                        }
                    }
                }

                result = sendIrccRequest(String.format(StringDecoder.decode(-112931894289805L),
                        values[0]));
            } catch (Exception e) {
                result = e.getMessage();
            } finally {
                state = 1;
            }

            return result;
        }

        /**
         * The response is not inspected; only a fixed debug line is logged.
         */
        protected void logResult(String response) {
            try {
                Log.d(StringDecoder.decode(-113915441800589L), StringDecoder.decode(-113825247487373L));
            } catch (Exception ignored) {
            } finally {
                state = 1;
            }

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return this.connect((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            this.logResult((String) o);
        }
    }

    /**
     * Only the first entry is used. A null entry, produced when parseIrEntry fails, transmits
     * nothing, and any transmit error is printed. The method always returns a fixed string.
     */
    private class IrSendTask extends AsyncTask {
        protected String sendIrEntry(Map.Entry... entries) {

            try {
                Map.Entry entry = entries[0];
                if (entry != null) {
                    services.transmit((Integer) entry.getKey(), (int[]) entry.getValue());
                }
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return StringDecoder.decode(-126542645650829L);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.sendIrEntry((Map.Entry[]) params);
        }
    }
}
