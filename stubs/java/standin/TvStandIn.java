// STAND-IN for a Sony TV (a device, not rebuilt): a small program on a loopback address that
// answers what the app calls on a TV, from what it receives, and prints each request and each
// IRCC code it gets. HTTP on port 80 (the app builds a TV's URLs from its bare IP address): the
// UPnP description, /sony/IRCC, /sony/system, /sony/accessControl, the CERS action list and
// register URL. UDP: a reply to SSDP M-SEARCH, and wake packets (port 9) printed.
//
//   java -cp target/classes standin.TvStandIn [--host 127.0.0.2] [--http-port 80]
//        [--ssdp-port 1900] [--maker sony|samsung] [--mode 1|2|3|4] [--standby]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as one TV on a loopback host. start binds the HTTP server, the SSDP socket and a wake
 * socket on UDP port 9, and two threads answer M-SEARCH and log wake packets until stop closes the
 * sockets. --maker samsung changes only the description and the search type it answers. --mode
 * picks how a Sony pairs: mode 4 advertises the ScalarWebAPI base URL and pairs through
 * actRegister with the PIN as Basic auth, while lower modes advertise the CERS action list, and
 * only mode 3 wants the PIN at register. A cookie from actRegister, a registered device id or the
 * PSK header lets IRCC and setPowerStatus through.
 */
public class TvStandIn {

    /**
     * A fixed pre-shared key, accepted in the X-Auth-PSK header; a Sony TV checks that header
     * against the key set in its own settings rather than against a fixed value.
     */
    public static final String PSK = "1234";

    private final String host;
    private final int httpPort;
    private final int ssdpPort;
    private final boolean sony;
    private final int mode;
    private final String uuid = UUID.randomUUID().toString();
    private final String pin = String.format("%04d", new Random().nextInt(10000));
    private final String mac = "02:00:00:00:00:02";
    private final Set<String> cookies = new HashSet<>();
    private final Set<String> registeredIds = new HashSet<>();
    private final List<String> irccCodes = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean standby;
    private HttpServer http;
    private DatagramSocket ssdp;
    private DatagramSocket wake;

    public TvStandIn(String host, int httpPort, int ssdpPort, String maker, int mode, boolean standby) {
        this.host = host;
        this.httpPort = httpPort;
        this.ssdpPort = ssdpPort;
        this.sony = !"samsung".equalsIgnoreCase(maker);
        this.mode = mode;
        this.standby = standby;
    }

    public static void main(String[] args) throws IOException {
        String host = "127.0.0.2";
        int httpPort = 80;
        int ssdpPort = 1900;
        String maker = "sony";
        int mode = 4;
        boolean standby = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--host": host = args[++i]; break;
                case "--http-port": httpPort = Integer.parseInt(args[++i]); break;
                case "--ssdp-port": ssdpPort = Integer.parseInt(args[++i]); break;
                case "--maker": maker = args[++i]; break;
                case "--mode": mode = Integer.parseInt(args[++i]); break;
                case "--standby": standby = true; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new TvStandIn(host, httpPort, ssdpPort, maker, mode, standby).start();
    }

    public String getPin() {
        return pin;
    }

    public boolean isStandby() {
        return standby;
    }

    /** The IRCC codes it accepted, in order (a copy: requests arrive on other threads). */
    public List<String> getIrccCodes() {
        synchronized (irccCodes) {
            return new ArrayList<>(irccCodes);
        }
    }

    /** Each request it got, as "METHOD path" or "wake MAC", in order (a copy). */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(host, ssdpPort));
        wake = new DatagramSocket(new InetSocketAddress(host, 9));
        new Thread(this::answerSearches, "tv-ssdp").start();
        new Thread(this::printWakePackets, "tv-wake").start();
        log("TV stand-in (" + (sony ? "Sony, mode " + mode : "Samsung") + (standby ? ", standby" : "")
                + ") on http://" + host + ":" + httpPort + ", SSDP on " + host + ":" + ssdpPort + ", PIN " + pin);
    }

    public void stop() {
        http.stop(0);
        ssdp.close();
        wake.close();
    }

    private static synchronized void log(String line) {
        System.out.println("[tv] " + line);
        System.out.flush();
    }

    private void answerSearches() {
        byte[] buffer = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(search);
                if (!search.startsWith("M-SEARCH") || !st.find()) {
                    continue;
                }
                String type = st.group(1);
                boolean ours = type.equals("ssdp:all") || (sony ? type.startsWith("urn:schemas-sony-com:")
                        : type.equals("urn:samsung.com:device:RemoteControlReceiver:1"));
                if (!ours) {
                    continue;
                }
                log("SSDP search for " + type);
                requests.add("search " + type);
                byte[] reply = ("HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: http://" + host + ":" + httpPort + "/description.xml\r\n"
                        + "ST: " + type + "\r\n"
                        + "USN: uuid:" + uuid + "::" + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!ssdp.isClosed()) {
                    log("SSDP error: " + e);
                }
            }
        }
    }

    private void printWakePackets() {
        byte[] buffer = new byte[1024];
        while (!wake.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                wake.receive(packet);
                StringBuilder target = new StringBuilder();
                for (int i = 6; i < 12 && i < packet.getLength(); i++) {
                    target.append(String.format(i == 6 ? "%02X" : ":%02X", buffer[i]));
                }
                log("wake packet for " + target);
                requests.add("wake " + target);
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        requests.add(exchange.getRequestMethod() + " " + path);
        switch (path) {
            case "/description.xml":
                reply(exchange, 200, "text/xml", description());
                break;
            case "/cers/actionList":
                reply(exchange, 200, "text/xml", "<?xml version=\"1.0\"?>\n<actionList>\n"
                        + "  <action name=\"register\" mode=\"" + mode + "\" url=\"http://" + host + "/cers/api/register\"/>\n"
                        + "</actionList>\n");
                break;
            case "/cers/api/register":
                register(exchange);
                break;
            case "/sony/accessControl":
                accessControl(exchange, body);
                break;
            case "/sony/IRCC":
                ircc(exchange, body);
                break;
            case "/sony/system":
                system(exchange, body);
                break;
            default:
                reply(exchange, 404, "text/plain", "not found");
        }
    }

    private String description() {
        if (!sony) {
            return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n<device>\n"
                    + "  <deviceType>urn:samsung.com:device:RemoteControlReceiver:1</deviceType>\n"
                    + "  <friendlyName>Living room TV</friendlyName>\n"
                    + "  <manufacturer>Samsung Electronics</manufacturer>\n"
                    + "  <modelName>UE55</modelName>\n"
                    + "  <UDN>uuid:" + uuid + "</UDN>\n</device>\n</root>\n";
        }
        String interfaces = mode == 4
                ? "  <av:X_ScalarWebAPI_DeviceInfo xmlns:av=\"urn:schemas-sony-com:av\">\n"
                + "    <av:X_ScalarWebAPI_BaseURL>http://" + host + "/sony</av:X_ScalarWebAPI_BaseURL>\n"
                + "  </av:X_ScalarWebAPI_DeviceInfo>\n"
                : "  <av:X_CERS_ActionList_URL xmlns:av=\"urn:schemas-sony-com:av\">http://" + host + ":" + httpPort
                + "/cers/actionList</av:X_CERS_ActionList_URL>\n";
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n<device>\n"
                + "  <deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>\n"
                + "  <friendlyName>BRAVIA stand-in</friendlyName>\n"
                + "  <manufacturer>Sony Corporation</manufacturer>\n"
                + "  <modelName>KD-55X</modelName>\n"
                + "  <modelDescription>Television</modelDescription>\n"
                + "  <UDN>uuid:" + uuid + "</UDN>\n"
                + interfaces
                + "  <serviceList>\n    <service>\n"
                + "      <serviceType>urn:schemas-sony-com:service:IRCC:1</serviceType>\n"
                + "      <serviceId>urn:schemas-sony-com:serviceId:IRCC</serviceId>\n"
                + "      <controlURL>/sony/IRCC</controlURL>\n"
                + "    </service>\n  </serviceList>\n</device>\n</root>\n";
    }

    /** The CERS register URL (modes 1 to 3); mode 3 takes the PIN as Basic auth. */
    private void register(HttpExchange exchange) throws IOException {
        Matcher deviceId = Pattern.compile("deviceId=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
        String id = deviceId.find() ? deviceId.group(1) : null;
        if (!Pattern.compile("(^|&)registrationType=(initial|new|renewal)(&|$)").matcher(String.valueOf(exchange.getRequestURI().getQuery())).find()) {
            log("register refused: no registrationType");
            reply(exchange, 400, "text/plain", "");
            return;
        }
        if (mode == 3 && !pinGiven(exchange)) {
            log("register: PIN " + pin + " shown on the TV");
            reply(exchange, 401, "text/plain", "");
            return;
        }
        registeredIds.add(id);
        log("registered " + id);
        reply(exchange, 200, "text/plain", "");
    }

    private void accessControl(HttpExchange exchange, String body) throws IOException {
        if (!body.contains("\"actRegister\"")) {
            reply(exchange, 404, "application/json", "{\"error\":[12,\"getMethodNotSupported\"]}");
        } else if (!pinGiven(exchange)) {
            log("actRegister: PIN " + pin + " shown on the TV");
            reply(exchange, 401, "application/json", "{\"error\":[401,\"Unauthorized\"]}");
        } else {
            String cookie = "auth=" + UUID.randomUUID().toString().replace("-", "");
            cookies.add(cookie);
            exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/sony/; Max-Age=1209600; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
            log("actRegister: paired, cookie " + cookie);
            reply(exchange, 200, "application/json", "{\"result\":[],\"id\":13}");
        }
    }

    private void ircc(HttpExchange exchange, String body) throws IOException {
        Matcher code = Pattern.compile("<IRCCCode>([^<]*)</IRCCCode>").matcher(body);
        if (!authorized(exchange)) {
            log("IRCC refused (not paired)");
            reply(exchange, 403, "text/xml", "");
            return;
        }
        String irccCode = code.find() ? code.group(1) : "";
        log("IRCC " + irccCode);
        irccCodes.add(irccCode);
        reply(exchange, 200, "text/xml", "<?xml version=\"1.0\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><u:X_SendIRCCResponse xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"/></s:Body></s:Envelope>");
    }

    private void system(HttpExchange exchange, String body) throws IOException {
        if (!isOneJsonObject(body)) {
            log("system: not JSON");
            reply(exchange, 400, "application/json", "{\"error\":[400,\"Bad Request\"]}");
            return;
        }
        Matcher method = Pattern.compile("\"method\"\\s*:\\s*\"(\\w+)\"").matcher(body);
        Matcher id = Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(body);
        String name = method.find() ? method.group(1) : "";
        String requestId = id.find() ? id.group(1) : "0";
        log("system " + name);
        requests.add("system " + name);
        String result;
        switch (name) {
            case "getPowerStatus":
                result = "[{\"status\":\"" + (standby ? "standby" : "active") + "\"}]";
                break;
            case "getSystemSupportedFunction":
                result = "[[{\"function\":\"WOL\",\"value\":\"" + mac + "\"}]]";
                break;
            case "setPowerStatus":
                if (!authorized(exchange)) {
                    reply(exchange, 403, "application/json", "{\"error\":[403,\"Forbidden\"]}");
                    return;
                }
                standby = !body.contains("\"status\":true");
                log("power " + (standby ? "standby" : "on"));
                result = "[]";
                break;
            case "setWolMode":
                result = "[]";
                break;
            default:
                reply(exchange, 200, "application/json", "{\"error\":[12,\"" + name + "\"],\"id\":" + requestId + "}");
                return;
        }
        reply(exchange, 200, "application/json", "{\"result\":" + result + ",\"id\":" + requestId + "}");
    }

    /** True when the text is one JSON object and nothing after it: brackets and strings balanced. */
    private static boolean isOneJsonObject(String body) {
        String text = body.trim();
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && (--depth < 0 || (depth == 0 && i != text.length() - 1))) {
                return false;
            }
        }
        return text.startsWith("{") && depth == 0 && !inString;
    }

    private boolean pinGiven(HttpExchange exchange) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((":" + pin).getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    /** A cookie it gave out, the pre-shared key, or a device id it registered. */
    private boolean authorized(HttpExchange exchange) {
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String cookie : header.split(";\\s*")) {
                    if (cookies.contains(cookie.trim())) {
                        return true;
                    }
                }
            }
        }
        String deviceId = exchange.getRequestHeaders().getFirst("X-CERS-DEVICE-ID");
        return PSK.equals(exchange.getRequestHeaders().getFirst("X-Auth-PSK"))
                || (deviceId != null && registeredIds.contains(deviceId));
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
