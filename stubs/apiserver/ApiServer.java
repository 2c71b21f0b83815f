/*
 * Stand-in for the app's API server (the real server can't be had). It is written from what the
 * app's callers expect (QREventAPI, the api.models classes, SyncHelper, MainActivity,
 * IssueTicketActivity, LoginVerificationActivity). It listens on 127.0.0.1 only and holds its data
 * in memory: the users and tickets given to the constructor, changed by the requests, never saved.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {
    private static final String INVALID = "Ticket invalid.";
    private static final String ALREADY_USED = "Ticket already used.";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Object lock = new Object();
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<String, JsonObject> tickets = new LinkedHashMap<>(); // by ticket_qr_code
    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    /** dataJson: {"users":[...], "tickets":[...]}; either list may be absent. */
    public ApiServer(int port, String dataJson) {
        this.port = port;
        JsonObject data = new JsonParser().parse(dataJson).getAsJsonObject();
        if (data.has("users")) {
            for (JsonElement u : data.getAsJsonArray("users")) users.add(u.getAsJsonObject());
        }
        if (data.has("tickets")) {
            for (JsonElement t : data.getAsJsonArray("tickets")) {
                JsonObject ticket = t.getAsJsonObject();
                tickets.put(str(ticket, "ticket_qr_code"), ticket);
            }
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** The held ticket with that code, or null. */
    public JsonObject ticket(String qr) {
        synchronized (lock) {
            return tickets.get(qr);
        }
    }

    /** The held user with that firebase_uid, or null. */
    public JsonObject user(String uid) {
        synchronized (lock) {
            return findUser(uid);
        }
    }

    public static void main(String[] args) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        ApiServer api = new ApiServer(Integer.parseInt(args[0]), json);
        api.start();
        System.out.println("ApiServer listening on http://127.0.0.1:" + api.server.getAddress().getPort() + "/");
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = "POST".equals(method) ? readBody(ex.getRequestBody()) : null;
        int code = 200;
        JsonObject out;
        String json;
        synchronized (lock) { // serialized under the lock too, as out holds live objects
            if ("GET".equals(method) && path.equals("/verifyApproval")) out = verifyApproval(q.get("uid"));
            else if ("POST".equals(method) && path.equals("/requestApproval")) out = requestApproval(parse(body));
            else if ("GET".equals(method) && path.equals("/validateTicket")) out = validateTicket(q.get("qr"));
            else if ("POST".equals(method) && path.equals("/useTicket")) out = useTicket(parse(body));
            else if ("POST".equals(method) && path.equals("/syncTickets")) out = syncTickets(parse(body));
            else if ("GET".equals(method) && path.equals("/newTickets")) out = ticketsAfter("ticket_added_time", q.get("after"));
            else if ("GET".equals(method) && path.equals("/usedTickets")) out = ticketsAfter("ticket_used_date", q.get("after"));
            else {
                code = 404;
                out = failure("error", "Not found.");
            }
            json = gson.toJson(out);
        }
        send(ex, code, json);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return q;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JsonObject parse(String body) {
        return new JsonParser().parse(body).getAsJsonObject();
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---- endpoints (called with lock held) ----

    private JsonObject verifyApproval(String uid) {
        JsonObject user = findUser(uid);
        if (user == null) return failure("error", "No approval record.");
        return success("user", user);
    }

    private JsonObject requestApproval(JsonObject req) {
        String uid = str(req, "firebase_uid");
        JsonObject user = findUser(uid);
        if (user == null) {
            int id = 0;
            for (JsonObject u : users) if (u.has("id")) id = Math.max(id, u.get("id").getAsInt());
            user = new JsonObject();
            user.addProperty("id", id + 1);
            user.addProperty("firebase_uid", uid);
            user.addProperty("login_type", str(req, "login_type"));
            user.addProperty("username", str(req, "username"));
            user.addProperty("email", str(req, "email"));
            user.addProperty("status", "request_approval");
            user.addProperty("modified_date", now());
            users.add(user);
        }
        return success("user", user);
    }

    private JsonObject validateTicket(String qr) {
        JsonObject ticket = qr == null ? null : tickets.get(qr);
        if (ticket == null) return failure("error", INVALID);
        return success("ticket", ticket);
    }

    /** Applies one TicketSyncItem; shared by useTicket and syncTickets. */
    private JsonObject useTicket(JsonObject item) {
        String qr = str(item, "ticket_qr_code");
        JsonObject ticket = qr == null ? null : tickets.get(qr);
        if (ticket == null) return failure("status", INVALID);
        if (str(ticket, "ticket_used_date") != null) {
            JsonObject out = failure("status", ALREADY_USED);
            out.add("ticket", ticket);
            return out;
        }
        String usedDate = str(item, "ticket_used_date");
        String expiry = str(item, "mExpiryDate");
        JsonObject out;
        if (usedDate != null) {
            ticket.addProperty("ticket_used_date", usedDate);
            ticket.addProperty("staff_name", str(item, "staff_name"));
            ticket.addProperty("staff_email", str(item, "staff_email"));
            out = success("ticket", ticket);
            out.addProperty("status", "Ticket used.");
        } else if (expiry != null) {
            ticket.addProperty("expiry_date", expiry); // stored as given, possibly unpadded
            out = success("ticket", ticket);
            out.addProperty("status", "Expiry date updated.");
        } else {
            out = failure("status", "Nothing to update.");
            out.add("ticket", ticket);
        }
        return out;
    }

    private JsonObject syncTickets(JsonObject req) {
        int attempted = 0, invalid = 0, synced = 0;
        for (JsonElement e : req.getAsJsonArray("data")) {
            attempted++;
            JsonObject r = useTicket(e.getAsJsonObject());
            String status = str(r, "status");
            if (r.get("success").getAsBoolean()) synced++;
            else if (INVALID.equals(status) || ALREADY_USED.equals(status)) invalid++;
        }
        JsonObject counts = new JsonObject();
        counts.addProperty("attempted", attempted);
        counts.addProperty("invalid", invalid);
        counts.addProperty("synced", synced);
        return success("status", counts);
    }

    /** Tickets whose field is later than after (all with the field set when after is empty), newest first. */
    private JsonObject ticketsAfter(final String field, String after) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : tickets.values()) {
            String v = str(t, field);
            if (v != null && (after == null || after.isEmpty() || v.compareTo(after) > 0)) found.add(t);
        }
        if (found.isEmpty()) return failure("error", "No tickets.");
        found.sort((a, b) -> str(b, field).compareTo(str(a, field)));
        JsonArray arr = new JsonArray();
        for (JsonObject t : found) arr.add(t);
        return success("tickets", arr);
    }

    // ---- helpers ----

    private JsonObject findUser(String uid) {
        if (uid == null) return null;
        for (JsonObject u : users) if (uid.equals(str(u, "firebase_uid"))) return u;
        return null;
    }

    /** The string value of key, or null when absent, JSON null or empty. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        String s = e.getAsString();
        return s.isEmpty() ? null : s;
    }

    private static JsonObject success(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add(key, value);
        return o;
    }

    private static JsonObject failure(String key, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty(key, message);
        return o;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
