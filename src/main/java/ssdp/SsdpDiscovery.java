/*
 * A search runs on its own thread per start, over a socket whose 3000 ms receive timeout doubles
 * as the resend timer, so each timeout sends one M-SEARCH per filter again. Each reply is parsed
 * for LOCATION and USN and deduplicated by the UUID taken from USN. Its description XML is then
 * fetched over HTTP on that same thread before the next packet is read. New services go into
 * foundServices and are posted to every listener through the main-thread handler; errors take the
 * same route to onDiscoveryFailed, and stop ends the loop by closing the socket.
 */
package ssdp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.config.ServiceDescription;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import search.DiscoveryFilter;
import search.DiscoveryListener;
import search.DiscoveryProvider;

/**
 * Searches the network by SSDP: sends an M-SEARCH for each filter's service type (again every
 * three seconds while it runs), fetches the description XML at each reply's LOCATION and reports
 * each new service once, on the main thread.
 */
public class SsdpDiscovery implements DiscoveryProvider {

    /**
     * Setting: where the searches go, as host:port. Unset, they go to the SSDP multicast group.
     */
    public static final String SEARCH_ADDRESS_PROPERTY = "tvremote.ssdp.address";

    /**
     * Also written into every search's HOST header, even when the setting sends the searches
     * elsewhere.
     */
    private static final String MULTICAST_GROUP = "239.255.255.250:1900";

    /**
     * Bound to the main looper, so onServiceAdded and onDiscoveryFailed run on the main thread
     * whichever thread produced the result.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists let the search thread and the main thread iterate while addFilter or
     * addListener runs elsewhere; a filter added while running is used from the next round of
     * searches.
     */
    private final List<DiscoveryFilter> filters = new CopyOnWriteArrayList<>();
    private final List<DiscoveryListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Insertion-ordered and synchronized per call; getFoundServices hands out this live map, so
     * iterating it needs a synchronized block on the map itself.
     */
    private final Map<String, ServiceDescription> foundServices = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Non-null only while a search runs; read and written under this object's lock in start and
     * stop.
     */
    private DatagramSocket socket;

    public SsdpDiscovery(Context context) {
    }

    @Override
    public void addFilter(DiscoveryFilter filter) {
        filters.add(filter);
    }

    @Override
    public void addListener(DiscoveryListener listener) {
        listeners.add(listener);
    }

    /** The services found so far, by UUID, in the order they were found. */
    public Map<String, ServiceDescription> getFoundServices() {
        return foundServices;
    }

    @Override
    public synchronized void start() {
        // A second start while running does nothing, so each running search has exactly one socket
        // and one thread.
        if (socket != null) {
            return;
        }
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(3000);
        } catch (IOException e) {
            fail(e);
            return;
        }
        // The thread keeps its own reference, so after stop nulls the field and a restart opens a
        // new socket, the old thread still sees its own socket closed and ends.
        DatagramSocket searchSocket = socket;
        new Thread(() -> search(searchSocket), "ssdp-search").start();
    }

    @Override
    public synchronized void stop() {
        if (socket != null) {
            // Closing makes the blocked receive throw; search then finds its socket closed and
            // reports nothing.
            socket.close();
            socket = null;
        }
    }

    @Override
    public void restart() {
        stop();
        start();
    }

    private void search(DatagramSocket searchSocket) {
        // One buffer serves every packet; only getLength bytes are decoded, so bytes left from a
        // longer earlier reply are ignored.
        byte[] buffer = new byte[8192];
        try {
            // The first round goes out before the first receive, so a search does not wait 3000 ms
            // to begin.
            sendSearches(searchSocket);
            while (!searchSocket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    searchSocket.receive(packet);
                } catch (SocketTimeoutException e) {
                    // Searches repeat only after 3000 ms pass with no packet at all; while replies
                    // keep arriving, no new round is sent.
                    sendSearches(searchSocket);
                    continue;
                }
                // The fetch runs inside onReply, so a slow description (up to its 3000 ms connect
                // and read timeouts) delays reading the next reply.
                onReply(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // An IOException after stop comes from the close itself and is not reported; any other
            // ends this thread with one failure report.
            if (!searchSocket.isClosed()) {
                fail(e);
            }
        }
    }

    private void sendSearches(DatagramSocket searchSocket) throws IOException {
        // The setting must be host:port; with the default, the split gives the group's host and
        // port 1900.
        String[] target = System.getProperty(SEARCH_ADDRESS_PROPERTY, MULTICAST_GROUP).split(":");
        InetAddress address = InetAddress.getByName(target[0]);
        int port = Integer.parseInt(target[1]);
        // One datagram per filter per round; with no filters nothing is sent, but replies are
        // still read.
        for (DiscoveryFilter filter : filters) {
            byte[] search = ("M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + MULTICAST_GROUP + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: 2\r\n"
                    + "ST: " + filter.getServiceType() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            searchSocket.send(new DatagramPacket(search, search.length, address, port));
        }
    }

    private void onReply(String reply) {
        // Header names match case-insensitively; a reply lacking either header is dropped without
        // a report.
        String location = header(reply, "LOCATION");
        String usn = header(reply, "USN");
        if (location == null || usn == null) {
            return;
        }
        // E.g. a USN of "uuid:1234::urn:x" gives the key "1234"; a USN with neither "::" nor
        // "uuid:" is used whole.
        String uuid = usn.split("::")[0].replaceFirst("^uuid:", "");
        // Checked before fetching, so repeat replies from a known device cost no HTTP request.
        if (foundServices.containsKey(uuid)) {
            return;
        }
        try {
            URL url = new URL(location);
            ServiceDescription service = new ServiceDescription();
            service.setUUID(uuid);
            // The address is the LOCATION URL's host, not the reply's sender.
            service.setIpAddress(url.getHost());
            // A failed fetch goes to fail and nothing is stored, so a later reply with the same
            // UUID tries again.
            String xml = fetch(url);
            service.setLocationXML(xml);
            service.setFriendlyName(tag(xml, "friendlyName"));
            service.setModelName(tag(xml, "modelName"));
            service.setModelDescription(tag(xml, "modelDescription"));
            service.setManufacturer(tag(xml, "manufacturer"));
            // putIfAbsent keeps the first description if the UUID was stored after the check
            // above, so listeners hear of each UUID once.
            if (foundServices.putIfAbsent(uuid, service) == null) {
                uiHandler.post(() -> {
                    for (DiscoveryListener listener : listeners) {
                        listener.onServiceAdded(this, service);
                    }
                });
            }
        } catch (IOException e) {
            // A malformed LOCATION ends here as well, since MalformedURLException is an
            // IOException.
            fail(e);
        }
    }

    private void fail(Exception e) {
        uiHandler.post(() -> {
            for (DiscoveryListener listener : listeners) {
                listener.onDiscoveryFailed(this, String.valueOf(e.getMessage()));
            }
        });
    }

    private static String header(String reply, String name) {
        for (String line : reply.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** The text of the first element with this local name, any namespace prefix, or null. */
    public static String tag(String xml, String name) {
        // The element must close before any "<", e.g. "<d:friendlyName lang="en"> TV
        // </d:friendlyName>" gives "TV"; an element with children, or whose name only begins with
        // name, does not match.
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    public static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes the whole body one token, and an empty body gives ""; a
            // non-success status throws from getInputStream, and the connection is disconnected
            // either way.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            connection.disconnect();
        }
    }
}
