/*
 * Stand-in for the three remote services the app and its SDK call, which can't be had here:
 * the FreeLuna WiFi API (/freeluna/v2/), the JalveZo users API (/jalvezo/) and the JalveZo SDK
 * backend (/sdk/). One JDK HTTP server on 127.0.0.1:18089; its state is loaded from data.json
 * (system property stubserver.data) and every answer is computed from that state. It also serves
 * the coupon images that data names, from the folder img/ beside it (system property stubserver.img).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    public static final int PORT = Integer.getInteger("stubserver.port", 18089);

    private static final double RADIUS_KM = 5.0;
    private static final double EARTH_RADIUS_KM = 6371.0;

    private static StubServer instance;

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final String dataPath = System.getProperty("stubserver.data", "stubs/java/stubserver/data.json");
    private final String imagePath = System.getProperty("stubserver.img", "stubs/java/stubserver/img");
    private JsonObject state;
    private int sessionCount;

    public static void main(String[] args) {
        start();
        System.out.println("StubServer listening on http://127.0.0.1:" + PORT + "/");
    }

    /** Starts the server once per JVM and returns the running instance. */
    public static synchronized StubServer start() {
        if (instance == null) {
            StubServer server = new StubServer();
            server.reset();
            try {
                HttpServer http = HttpServer.create(
                        new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
                http.createContext("/", server::handle);
                http.start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            instance = server;
        }
        return instance;
    }

    /** Drops everything recorded and loads the state again from the data file. */
    public synchronized void reset() {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataPath), StandardCharsets.UTF_8)) {
            state = gson.fromJson(reader, JsonObject.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Makes accountId the account of the current WiFi session (a new session); null: no session. */
    public synchronized void setSession(String accountId) {
        if (accountId == null) {
            state.add("session", null);
            return;
        }
        JsonObject session = new JsonObject();
        session.addProperty("_id", String.format("5c2a9e4b7d1f3a0012e8%04x", ++sessionCount));
        session.addProperty("account", accountId);
        state.add("session", session);
    }

    public synchronized boolean isDoubleSpeed(String accountId) {
        JsonObject account = account(accountId);
        return account != null && account.get("double_speed").getAsBoolean();
    }

    /** The user data stored for a profile (empty when the profile is unknown). */
    public synchronized Map<String, String> getUserData(String profileId) {
        JsonObject profile = profile(profileId);
        return profile == null ? new LinkedHashMap<>() : toMap(profile.getAsJsonObject("user_data"));
    }

    /** The transitions posted so far, oldest first, each as profile_id, node_id and event. */
    public synchronized List<Map<String, String>> getTransitions() {
        List<Map<String, String>> list = new ArrayList<>();
        for (JsonElement transition : state.getAsJsonArray("transitions")) {
            list.add(toMap(transition.getAsJsonObject()));
        }
        return list;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String route = method + " " + String.join("/", path);
        if (method.equals("GET") && path.length == 2 && path[0].equals("img") && image(exchange, path[1])) {
            return;
        }
        Reply reply;
        try {
            if (route.equals("GET freeluna/v2/user/me")) {
                reply = whoAmI();
            } else if (method.equals("GET") && path.length == 7 && route.startsWith("GET freeluna/v2/open/nas/map/")) {
                reply = hotspots(path[5], path[6]);
            } else if (route.equals("POST freeluna/v2/user/account/double-speed")) {
                reply = doubleSpeed(body(exchange));
            } else if (route.equals("POST freeluna/v2/auth/logon")) {
                reply = logon(body(exchange));
            } else if (method.equals("GET") && path.length == 3 && route.startsWith("GET jalvezo/users/")) {
                reply = user(exchange.getRequestHeaders().getFirst("Authorization"), path[2]);
            } else if (method.equals("GET") && path.length == 4 && path[0].equals("sdk")
                    && path[1].equals("profiles") && path[3].equals("coupons")) {
                reply = coupons(path[2]);
            } else if (method.equals("POST") && path.length == 4 && path[0].equals("sdk")
                    && path[1].equals("profiles") && path[3].equals("data")) {
                reply = userData(path[2], body(exchange));
            } else if (route.equals("GET sdk/nodes")) {
                JsonObject nodes = new JsonObject();
                nodes.add("nodes", state.get("nodes"));
                reply = new Reply(200, nodes);
            } else if (route.equals("POST sdk/transitions")) {
                reply = transition(body(exchange));
            } else {
                reply = error(404, "no such endpoint: " + method + " " + exchange.getRequestURI().getPath());
            }
        } catch (JsonParseException e) {
            reply = error(400, "bad JSON body");
        }
        send(exchange, reply.status, "application/json; charset=utf-8",
                gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Sends the image file of that name as a PNG; false when there is no such file. */
    private boolean image(HttpExchange exchange, String name) throws IOException {
        Path file = Paths.get(imagePath, name);
        if (!Files.isRegularFile(file)) {
            return false;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file));
        return true;
    }

    // --- FreeLuna API ---

    private Reply whoAmI() {
        JsonElement session = state.get("session");
        JsonObject account = session == null || session.isJsonNull()
                ? null : account(session.getAsJsonObject().get("account").getAsString());
        if (account == null) {
            return error(401, "not connected to a FreeLuna WiFi");
        }
        JsonObject accountEntry = new JsonObject();
        accountEntry.add("_id", account.get("_id"));
        accountEntry.add("profile", account.get("profile"));
        JsonObject connection = new JsonObject();
        connection.add("double_speed", account.get("double_speed"));
        JsonObject entry = new JsonObject();
        entry.add("_id", session.getAsJsonObject().get("_id"));
        entry.add("account", accountEntry);
        entry.add("connection", connection);
        JsonObject body = new JsonObject();
        body.addProperty("status", "ok");
        body.add("data", accountEntry);
        body.add("entry", entry);
        return new Reply(200, body);
    }

    private Reply hotspots(String latText, String lngText) {
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(latText);
            lng = Double.parseDouble(lngText);
        } catch (NumberFormatException e) {
            return error(404, "not a point: " + latText + "/" + lngText);
        }
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement hotspot : state.getAsJsonArray("hotspots")) {
            if (distanceKm(lat, lng, hotspot.getAsJsonObject()) <= RADIUS_KM) {
                near.add(hotspot.getAsJsonObject());
            }
        }
        near.sort((a, b) -> Double.compare(distanceKm(lat, lng, a), distanceKm(lat, lng, b)));
        JsonArray data = new JsonArray();
        near.forEach(data::add);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return new Reply(200, body);
    }

    private static double distanceKm(double lat, double lng, JsonObject hotspot) {
        JsonArray coords = hotspot.getAsJsonObject("location").getAsJsonArray("coords");
        return distanceKm(lat, lng, coords.get(0).getAsDouble(), coords.get(1).getAsDouble());
    }

    /** Great-circle distance by the haversine formula. */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(h));
    }

    private Reply doubleSpeed(JsonObject request) {
        Reply me = logon(request);
        if (me.status != 200) {
            return me;
        }
        JsonObject entry = me.body.getAsJsonObject("entry");
        account(entry.getAsJsonObject("account").get("_id").getAsString()).addProperty("double_speed", true);
        return whoAmI();
    }

    private Reply logon(JsonObject request) {
        JsonElement hash = request.get("partner_hash");
        if (hash == null || hash.isJsonNull() || !hash.getAsString().equals(state.get("partner_hash").getAsString())) {
            return error(403, "wrong partner hash");
        }
        return whoAmI();
    }

    // --- JalveZo users API ---

    private Reply user(String authorization, String freeLunaId) {
        if (!("Token token=" + state.get("token").getAsString()).equals(authorization)) {
            return error(401, "missing or wrong token");
        }
        JsonElement user = state.getAsJsonObject("users").get(freeLunaId);
        if (user == null) {
            return error(404, "unknown user " + freeLunaId);
        }
        JsonObject stored = user.getAsJsonObject();
        JsonObject attributes = new JsonObject();
        attributes.add("profile_id", stored.get("profile_id"));
        attributes.add("app_id", stored.get("app_id"));
        attributes.addProperty("external_id", freeLunaId);
        attributes.add("created_at", stored.get("created_at"));
        attributes.add("updated_at", stored.get("updated_at"));
        JsonObject data = new JsonObject();
        data.addProperty("type", "users");
        data.add("id", stored.get("id"));
        data.add("attributes", attributes);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return new Reply(200, body);
    }

    // --- SDK backend ---

    private Reply coupons(String profileId) {
        JsonObject profile = profile(profileId);
        if (profile == null) {
            return error(404, "unknown profile " + profileId);
        }
        JsonObject body = new JsonObject();
        body.add("coupons", profile.get("coupons"));
        return new Reply(200, body);
    }

    private Reply userData(String profileId, JsonObject values) {
        JsonObject profile = profile(profileId);
        if (profile == null) {
            profile = new JsonObject();
            profile.add("user_data", new JsonObject());
            profile.add("coupons", new JsonArray());
            state.getAsJsonObject("profiles").add(profileId, profile);
        }
        JsonObject stored = profile.getAsJsonObject("user_data");
        for (Map.Entry<String, JsonElement> value : values.entrySet()) {
            stored.add(value.getKey(), value.getValue());
        }
        JsonObject body = new JsonObject();
        body.addProperty("profile_id", profileId);
        body.add("data", stored);
        return new Reply(200, body);
    }

    private Reply transition(JsonObject request) {
        JsonObject transition = new JsonObject();
        transition.add("profile_id", request.get("profile_id"));
        transition.add("node_id", request.get("node_id"));
        transition.add("event", request.get("event"));
        JsonArray transitions = state.getAsJsonArray("transitions");
        transitions.add(transition);
        JsonObject body = new JsonObject();
        body.add("transition", transition);
        body.addProperty("count", transitions.size());
        return new Reply(200, body);
    }

    // --- helpers ---

    private JsonObject account(String accountId) {
        for (JsonElement account : state.getAsJsonArray("accounts")) {
            if (account.getAsJsonObject().get("_id").getAsString().equals(accountId)) {
                return account.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject profile(String profileId) {
        JsonElement profile = state.getAsJsonObject("profiles").get(profileId);
        return profile == null ? null : profile.getAsJsonObject();
    }

    /** The request body as a JSON object; anything else is a bad body (JsonParseException: 400). */
    private JsonObject body(HttpExchange exchange) throws IOException {
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement body = gson.fromJson(reader, JsonElement.class);
            if (body == null || !body.isJsonObject()) {
                throw new JsonParseException("body is not a JSON object");
            }
            return body.getAsJsonObject();
        }
    }

    private static Map<String, String> toMap(JsonObject object) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            map.put(entry.getKey(), value == null || value.isJsonNull() ? null
                    : value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return map;
    }

    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status", "error");
        body.addProperty("message", message);
        return new Reply(status, body);
    }

    private static final class Reply {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }
}
