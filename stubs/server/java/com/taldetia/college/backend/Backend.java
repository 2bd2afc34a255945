/*
 * Backend stand-in: a small HTTP server (the JDK's com.sun.net.httpserver) that the launcher and
 * the tests start in-process on 127.0.0.1 in place of the app's real server. Each *Api class
 * beside it registers the endpoints of one area and computes its replies from the request and
 * the state kept here; lesson content comes from the JSON files in resources/backend/, and the
 * media they name are served from resources/backend/media/.
 */
package com.taldetia.college.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    /** One endpoint: computes the reply of a call. */
    public interface Route {
        Reply handle(Call call) throws Exception;
    }

    /** A request as the routes read it. */
    public static class Call {
        public String method;
        public String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> form = new LinkedHashMap<>();
        public String body = "";
        /** The body as sent (multipart files included). */
        public byte[] raw = new byte[0];
        public String[] groups;
        /** The request's headers. */
        public com.sun.net.httpserver.Headers headers;
        /** The signed-in user (from "Authorization: Token key"), or null. */
        public JSONObject user;

        /** A form field, else a query parameter, else null. */
        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }
    }

    /** A reply: status and body. */
    public static class Reply {
        public final int status;
        public final byte[] body;
        public final String contentType;

        public Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, String.valueOf(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public static Reply ok(Object json) {
            return json(200, json);
        }

        public static Reply error(int status, String message) {
            return json(status, object("detail", message));
        }
    }

    private static class Entry {
        final String method;
        final Pattern pattern;
        final Route route;

        Entry(String method, Pattern pattern, Route route) {
            this.method = method;
            this.pattern = pattern;
            this.route = route;
        }
    }

    private static Backend instance;

    private final HttpServer server;
    private final List<Entry> routes = new ArrayList<>();
    /** Users by key. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** Every call received, "METHOD /path", oldest first. */
    public final List<String> log = new ArrayList<>();
    private int nextUserId = 1;
    /** While set, every call is cut off unanswered, as when the server can't be reached. */
    public volatile boolean down;
    /** How long a new user's general discount lasts, in days (system property college.discountDays). */
    public long discountDays = Long.getLong("college.discountDays", 3);

    /** The running stand-in of this process, started on first use. */
    public static synchronized Backend get() {
        if (instance == null) {
            try {
                instance = new Backend();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        MembersApi.install(this);
        ExerciseApi.install(this);
        AuthApi.install(this);
        CertificateApi.install(this);
        MediaApi.install(this);
        LessonsApi.install(this);
        AccountApi.install(this);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Registers a route; the path is a regular expression whose groups become call.groups. */
    public void on(String method, String pathRegex, Route route) {
        routes.add(new Entry(method, Pattern.compile(pathRegex), route));
    }

    /** Creates a user with a new key and a general discount of discountDays from now, stores it and returns it. */
    public synchronized JSONObject newUser(boolean guest) {
        int id = nextUserId++;
        String key = java.util.UUID.randomUUID().toString().replace("-", "");
        // the fields that Data.User.parseJson reads
        JSONObject user = object("user_id", id, "key", key, "phone_number", "", "first_name", "", "last_name", "",
                "is_premium", false, "confirmed", !guest, "has_payment", false, "credit", 0,
                "general_discount_deadline", System.currentTimeMillis() + discountDays * 24 * 3600000);
        users.put(key, user);
        return user;
    }

    /** A JSON object of the given names and values. */
    public static JSONObject object(Object... namesAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                object.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Reads a JSON file of resources/backend/. */
    public static Object data(String name) {
        String text = new String(resource("/backend/" + name), StandardCharsets.UTF_8).trim();
        try {
            return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** The URL under which the stand-in serves a file of resources/backend/media/. */
    public String media(String fileName) {
        return baseUrl() + "/media/" + fileName;
    }

    private static byte[] resource(String path) {
        try (InputStream in = Backend.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        call.path = exchange.getRequestURI().getRawPath();
        call.headers = exchange.getRequestHeaders();
        parse(exchange.getRequestURI().getRawQuery(), call.query);
        byte[] raw = readAll(exchange.getRequestBody());
        call.body = new String(raw, StandardCharsets.UTF_8);
        call.raw = raw;
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parse(call.body, call.form);
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(call.body, type, call.form);
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Token ")) {
            call.user = users.get(auth.substring(6).trim());
        }
        synchronized (log) {
            log.add(call.method + " " + call.path);
        }
        if (call.path.startsWith("/media/")) {
            byte[] file = resource("/backend" + call.path);
            return file == null ? Reply.error(404, "no such file") : new Reply(200, file, "application/octet-stream");
        }
        for (Entry entry : routes) {
            Matcher m = entry.pattern.matcher(call.path);
            if (m.matches() && (entry.method.equals("*") || entry.method.equals(call.method))) {
                call.groups = new String[m.groupCount() + 1];
                for (int i = 0; i <= m.groupCount(); i++) {
                    call.groups[i] = m.group(i);
                }
                return entry.route.handle(call);
            }
        }
        return Reply.error(404, "no route for " + call.method + " " + call.path);
    }

    private static void parse(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Text fields of a multipart body (file parts are kept under their field name as "file"). */
    private static void parseMultipart(String body, String type, Map<String, String> into) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : body.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=)?").matcher(part);
            if (headerEnd < 0 || !name.find()) {
                continue;
            }
            String value = part.substring(headerEnd + 4).replaceAll("\r\n$", "");
            into.put(name.group(1), name.group(2) != null ? "file" : value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
