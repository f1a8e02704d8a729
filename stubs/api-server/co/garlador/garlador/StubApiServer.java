// Stand-in for the Garlador API server, used by the tests and the example. It binds to 127.0.0.1
// on a free port, keeps what it receives and computes its answers from that (no canned data).
// The SDK is pointed at it with the system property garlador.apiUrl, set to url(). It stands in for
// the server's sign-in too: a request needs a Hawk Authorization header, whose mac isn't checked.
package co.garlador.garlador;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StubApiServer {
    private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final DateTimeFormatter ISO_MILLIS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern HAWK_ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final SecureRandom random = new SecureRandom();

    private volatile int status;
    // Guarded by this.
    private final Set<String> appIds = new LinkedHashSet<>();
    private final Map<String, String> links = new LinkedHashMap<>(); // device id to its link
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, JsonObject> shares = new LinkedHashMap<>();
    private final Map<String, byte[]> media = new LinkedHashMap<>();
    private final List<JsonObject> issues = new ArrayList<>();

    private StubApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubApiServer start() {
        try {
            return new StubApiServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The 8-character link of the first device this server heard, or null before any request. */
    public synchronized String referralLink() {
        return links.isEmpty() ? null : links.values().iterator().next();
    }

    /** The app ids of the signed requests, in the order first heard. */
    public synchronized List<String> appIds() {
        return new ArrayList<>(appIds);
    }

    /** The device ids of the signed requests, in the order first heard. */
    public synchronized List<String> deviceIds() {
        return new ArrayList<>(links.keySet());
    }

    public synchronized List<JsonObject> events() {
        return events.stream().map(JsonObject::deepCopy).collect(Collectors.toList());
    }

    public synchronized Map<String, JsonObject> shares() {
        Map<String, JsonObject> copy = new LinkedHashMap<>();
        shares.forEach((id, share) -> copy.put(id, share.deepCopy()));
        return copy;
    }

    public synchronized Map<String, byte[]> media() {
        Map<String, byte[]> copy = new LinkedHashMap<>();
        media.forEach((shareId, bytes) -> copy.put(shareId, bytes.clone()));
        return copy;
    }

    public synchronized List<JsonObject> issues() {
        return issues.stream().map(JsonObject::deepCopy).collect(Collectors.toList());
    }

    /** While non-zero, every request gets this status and an empty body and is not processed. */
    public void setStatus(int status) {
        this.status = status;
    }

    /** Polls every 10 ms until the condition holds (true) or the timeout passes (false). */
    public boolean await(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            LockSupport.parkNanos(10_000_000L);
        }
        return true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            int injected = status;
            if (injected != 0) {
                respond(exchange, injected, null);
                return;
            }
            String link = signIn(exchange.getRequestHeaders().getFirst("Authorization"));
            if (link == null) {
                respond(exchange, 401, null);
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JsonObject answer;
            try {
                answer = switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
                    case "POST /events" -> onEvents(parse(body), query, link);
                    case "POST /shares" -> onShare(parse(body), link);
                    case "GET /shares" -> onGetShares(query.get("ids"));
                    case "POST /gifs" -> onMedia(query.get("shareId"), body);
                    case "POST /issues" -> onIssue(parse(body));
                    default -> null;
                };
            } catch (RuntimeException e) {
                respond(exchange, 400, null); // malformed JSON or a missing field
                return;
            }
            respond(exchange, answer == null ? 404 : 200, answer == null ? null : answer.toString());
        }
    }

    /**
     * Reads id and ext from a Hawk header that has id, ts, nonce and mac, and gives the link of the
     * device that ext names first; null when the header is missing or incomplete.
     */
    private synchronized String signIn(String authorization) {
        if (authorization == null || !authorization.startsWith("Hawk ")) {
            return null;
        }
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = HAWK_ATTRIBUTE.matcher(authorization);
        while (matcher.find()) {
            attributes.put(matcher.group(1), matcher.group(2));
        }
        if (!attributes.keySet().containsAll(List.of("id", "ts", "nonce", "mac"))) {
            return null;
        }
        appIds.add(attributes.get("id"));
        String deviceId = attributes.getOrDefault("ext", "").split("/", 2)[0];
        return links.computeIfAbsent(deviceId, device -> random.ints(8, 0, ALPHABET.length())
                .mapToObj(i -> String.valueOf(ALPHABET.charAt(i))).collect(Collectors.joining()));
    }

    /** The JDK's server adds the Date header, from which the SDK takes its clock offset. */
    private void respond(HttpExchange exchange, int code, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject onEvents(JsonObject body, Map<String, String> query, String referralLink) {
        JsonArray notifications = new JsonArray();
        for (JsonElement element : body.getAsJsonArray("data")) {
            JsonObject event = element.getAsJsonObject();
            events.add(event);
            JsonObject data = event.get("data") instanceof JsonObject ? event.getAsJsonObject("data") : null;
            String url = string(data, "url");
            if (!"session-started".equals(string(event, "type")) || url == null || !url.contains("?")) {
                continue;
            }
            // A session opened through a link carrying a kept share's id in _m opens that share.
            String urlQuery = url.substring(url.indexOf('?') + 1).split("#", 2)[0];
            JsonObject share = shares.get(parseQuery(urlQuery).get("_m"));
            if (share == null) {
                continue;
            }
            String now = ISO_MILLIS.format(Instant.now());
            share.addProperty("state", "opened");
            share.addProperty("updatedAt", now);
            JsonObject notification = new JsonObject();
            notification.addProperty("type", "RECEIVED_SHARE_OPENED");
            notification.addProperty("isFirstSession", false);
            notification.addProperty("createdAt", now);
            notification.add("data", new JsonObject());
            notification.getAsJsonObject("data").addProperty("url", url);
            notification.add("share", share.deepCopy());
            notifications.add(notification);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("referralCode", referralLink);
        boolean include = !"false".equals(query.get("includeNotifications"));
        answer.add("notifications", include ? notifications : new JsonArray());
        return answer;
    }

    private synchronized JsonObject onShare(JsonObject body, String referralLink) {
        JsonObject share = body.getAsJsonObject("data");
        if (!share.has("id")) {
            // The SDK knew no link yet, so the share is the signed-in device's.
            share.addProperty("id", referralLink + share.remove("shareId").getAsString());
        }
        String id = share.get("id").getAsString();
        shares.put(id, share);
        JsonObject answer = new JsonObject();
        answer.addProperty("referralCode", id);
        return answer;
    }

    private synchronized JsonObject onGetShares(String ids) {
        JsonArray data = new JsonArray();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            if (shares.containsKey(id)) {
                data.add(shares.get(id).deepCopy());
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        answer.add("notifications", new JsonArray());
        return answer;
    }

    private synchronized JsonObject onMedia(String shareId, byte[] body) {
        media.put(Objects.requireNonNull(shareId, "shareId"), body);
        return new JsonObject();
    }

    private synchronized JsonObject onIssue(JsonObject report) {
        issues.add(report);
        return new JsonObject();
    }

    private static JsonObject parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** Decodes a raw query string; the first value of a repeated name wins. */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        for (String part : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] pair = part.split("=", 2);
            params.putIfAbsent(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }
}
