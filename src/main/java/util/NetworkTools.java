package util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NetworkTools {

    /**
     * Setting: where wake packets addressed to the limited broadcast address go instead. Unset,
     * they go to 255.255.255.255.
     */
    public static final String BROADCAST_PROPERTY = "tvremote.broadcast";

    private static final String LIMITED_BROADCAST = "255.255.255.255";

    private static final int WOL_PORT = 9;

    public static class ArpEntry {
        private final String ipAddress;
        private final String macAddress;

        ArpEntry(String ipAddress, String macAddress) {
            this.ipAddress = ipAddress;
            this.macAddress = macAddress;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public String getMacAddress() {
            return macAddress;
        }

        @Override
        public String toString() {
            return ipAddress + "=" + macAddress;
        }
    }

    /** The entries of /proc/net/arp; empty where it cannot be read. */
    public static List<ArpEntry> readArpTable() {
        List<ArpEntry> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            reader.readLine(); // column titles
            String line;
            while ((line = reader.readLine()) != null) {
                String[] columns = line.trim().split("\\s+");
                if (columns.length >= 4 && columns[3].matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")
                        && !"00:00:00:00:00:00".equals(columns[3])) {
                    entries.add(new ArpEntry(columns[0], columns[3]));
                }
            }
        } catch (IOException e) {
            // no table
        }
        return entries;
    }

    /**
     * Sends the Wake-on-LAN magic packet for mac (six 0xFF bytes, then the MAC sixteen times) to
     * ip, UDP port 9. A MAC that cannot be parsed sends nothing.
     */
    public static void wakeOnLan(String mac, String ip) {
        try {
            String[] parts = mac.split("[:-]");
            byte[] packet = new byte[6 + 16 * 6];
            for (int i = 0; i < 6; i++) {
                packet[i] = (byte) 0xFF;
            }
            for (int i = 6; i < packet.length; i++) {
                packet[i] = (byte) Integer.parseInt(parts[(i - 6) % 6], 16);
            }
            String target = LIMITED_BROADCAST.equals(ip) ? System.getProperty(BROADCAST_PROPERTY, ip) : ip;
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(target), WOL_PORT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
