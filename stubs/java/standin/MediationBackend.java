// STAND-IN for the mediation backend, a server that can't be had: a small working replacement
// on 127.0.0.1 that answers /mediation/api/v1/config and /decide from its own data file of
// placements and waterfalls (stubs/mediation-data.txt), and records and prints the events and
// attempts it gets.
//
//   java -cp target/classes standin.MediationBackend [--port 8090] [--data stubs/mediation-data.txt]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediationBackend {

    private final Map<String, List<String[]>> waterfalls = new LinkedHashMap<>();
    private final Map<String, Integer> failures = new LinkedHashMap<>();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<String> attempts = Collections.synchronizedList(new ArrayList<>());
    private final int port;
    private HttpServer server;

    public MediationBackend(int port, List<String> data) {
        this.port = port;
        for (String line : data) {
            String[] columns = line.trim().split("\\s+");
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            if (columns[1].equals("error")) {
                failures.put(columns[0], Integer.parseInt(columns[2]));
            } else {
                waterfalls.computeIfAbsent(columns[0], k -> new ArrayList<>()).add(columns);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8090;
        String data = "stubs/mediation-data.txt";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--data")) {
                data = args[++i];
            }
        }
        new MediationBackend(port, Files.readAllLines(Paths.get(data))).start();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mediation/api/v1/", this::handle);
        server.start();
        log("mediation backend on http://127.0.0.1:" + port + " with placements " + waterfalls.keySet());
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** The bodies of the events received, in order (a copy: events arrive on other threads). */
    public List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The bodies of the attempts received, in order (a copy). */
    public List<String> getAttempts() {
        synchronized (attempts) {
            return new ArrayList<>(attempts);
        }
    }

    private static synchronized void log(String line) {
        System.out.println("[mediation] " + line);
        System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/mediation/api/v1/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String placement = "config".equals(path) ? query(exchange, "placementId") : field(body, "placementId");
        log(exchange.getRequestMethod() + " " + path + " " + (body.isEmpty() ? exchange.getRequestURI().getQuery() : body));
        if (("config".equals(path) || "decide".equals(path)) && failures.containsKey(placement)) {
            reply(exchange, failures.get(placement), "server error");
            return;
        }
        switch (path) {
            case "config":
                reply(exchange, 200, answer(placement, query(exchange, "appId"), "ok", "entries", true, null));
                break;
            case "decide":
                reply(exchange, 200, answer(placement, field(body, "appId"), "fill", "waterfall", false,
                        UUID.randomUUID().toString()));
                break;
            case "events":
                events.add(body);
                reply(exchange, 200, "{\"ok\":true}");
                break;
            case "attempt":
                attempts.add(body);
                reply(exchange, 200, "{\"ok\":true}");
                break;
            default:
                reply(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    private String answer(String placement, String appId, String status, String listName, boolean caps, String trackingId) {
        List<String[]> entries = waterfalls.get(placement);
        if (entries == null) {
            return "{\"status\":\"" + ("ok".equals(status) ? "empty" : "no_fill") + "\",\"reason\":\"unknown_placement\"}";
        }
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            String[] e = entries.get(i);
            list.append(i == 0 ? "" : ",")
                    .append("{\"provider\":\"").append(e[1]).append("\",\"entryId\":\"").append(e[2])
                    .append("\",\"format\":\"").append(e[3]).append("\",\"price\":").append(e[4])
                    .append(",\"position\":").append(i);
            if (caps && !"-".equals(e[5])) {
                list.append(",\"capCount\":").append(e[5]).append(",\"capPeriod\":\"").append(e[6]).append('"');
            }
            list.append('}');
        }
        return "{\"status\":\"" + status + "\",\"appId\":\"" + appId + "\",\"placementId\":\"" + placement + "\","
                + (trackingId == null ? "" : "\"trackingId\":\"" + trackingId + "\",")
                + "\"strategy\":\"waterfall\",\"refreshPolicy\":\"NONE\",\"refreshIntervalSeconds\":60,"
                + "\"" + listName + "\":[" + list + "]}";
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length == 2) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
