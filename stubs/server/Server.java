/*
 * Stand-in for the app's own HTTP API, which cannot be had here: a small working replacement on
 * the JDK's HTTP server. It answers every POST endpoint of co/sybera/app/api/APIService.kt
 * (base URL http://127.0.0.1:{port}/, form fields in UTF-8, multipart for the avatar upload),
 * keeps its state in memory for the run (Api.java), and prints to its log what it cannot deliver
 * (verification codes, new passwords, hub commands).
 *
 * It also serves the uploaded avatars (GET /avatars/{name}) and small FAQ, about-us, privacy and
 * terms pages (GET /faq, /about, /privacy, /terms).
 *
 * Start: Server.start(port) in-process (0 picks a free port), or main with the port as argument.
 */
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Server {

    private final HttpServer http;
    private final Api api = new Api();

    private Server(HttpServer http) {
        this.http = http;
    }

    /** Starts on the loopback address; port 0 picks a free one. */
    public static Server start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            Server server = new Server(http);
            http.createContext("/", server::serve);
            http.start();
            log("listening on " + server.baseUrl());
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL the app's Retrofit client takes (ends with a slash; paths are api/...). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    static void log(String message) {
        System.out.println("[server] " + message);
        System.out.flush();
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.startsWith("/avatars/")) {
                Api.Upload file;
                synchronized (api) {
                    file = api.avatars.get(path.substring("/avatars/".length()));
                }
                if (file == null) send(ex, 404, "text/plain; charset=utf-8", bytes("Not found"));
                else send(ex, 200, file.contentType, file.bytes);
            } else if (method.equals("GET") && PAGES.containsKey(path)) {
                send(ex, 200, "text/html; charset=utf-8", bytes(PAGES.get(path)));
            } else if (method.equals("POST") && path.startsWith("/api/")) {
                answer(ex, path.substring(1));
            } else {
                sendJson(ex, 404, Api.status(404, "Not found"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, Api.status(500, "Server error"));
        } finally {
            ex.close();
        }
    }

    private void answer(HttpExchange ex, String route) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> fields = new HashMap<>();
        Map<String, Api.Upload> files = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.startsWith("multipart/form-data") && boundary.find()) {
            parseMultipart(body, boundary.group(1), fields, files);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), fields);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = host == null ? baseUrl() : "http://" + host + "/";
        Api.Request request = new Api.Request(fields, files, ex.getRequestHeaders().getFirst("X-Access-Token"), base);

        int http = 200;
        JsonObject reply;
        try {
            reply = api.handle(route, request);
        } catch (Api.Fail fail) {
            http = fail.http;
            reply = Api.status(fail.status, fail.getMessage());
        }
        log("POST /" + route + " -> " + http + " " + reply.getAsJsonObject("status").get("errCode").getAsString()
                + " " + reply.getAsJsonObject("status").get("errMsg").getAsString());
        sendJson(ex, http, reply);
    }

    /** application/x-www-form-urlencoded, UTF-8. */
    private static void parseForm(String body, Map<String, String> fields) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern PART_FILE = Pattern.compile(";\\s*filename=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*(\\S+)");

    /** multipart/form-data: parts with a file name go to files, the others to fields. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields,
                                       Map<String, Api.Upload> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, headerEnd, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            Matcher name = PART_NAME.matcher(headers);
            if (name.find()) {
                Matcher file = PART_FILE.matcher(headers);
                Matcher type = PART_TYPE.matcher(headers);
                if (file.find()) {
                    files.put(name.group(1), new Api.Upload(file.group(1),
                            type.find() ? type.group(1) : "application/octet-stream", content));
                } else {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", bytes(body.toString()));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    // ---- pages ---------------------------------------------------------------------------------

    private static final Map<String, String> PAGES = Map.of(
            "/faq", page("FAQ",
                    "<h3>How do I add a lock?</h3><p>Open the lock list, tap add, wake the lock by touching its"
                            + " keypad and follow the steps. The phone that adds a lock becomes its admin.</p>"
                            + "<h3>How do I give someone access?</h3><p>Open the lock, choose e-keys and send a key"
                            + " by name, e-mail or phone, permanent or for a period. Passcodes, fingerprints and"
                            + " cards are managed from the same screen.</p>"
                            + "<h3>What is a hub?</h3><p>A spare phone signed in as a hub stays near the lock and"
                            + " carries out commands when your phone is out of Bluetooth range.</p>"),
            "/about", page("About us",
                    "<p>This app opens, locks and shares access to Bluetooth door locks from your phone.</p>"),
            "/privacy", page("Privacy",
                    "<p>The service keeps your account details (name, phone, e-mail, picture), the locks you set"
                            + " up, the keys, passcodes, fingerprints and cards you manage, and the locks' opening"
                            + " history, only to provide the service to you and the people you share access with.</p>"),
            "/terms", page("Terms of service",
                    "<p>Keep your password and your admin passcode to yourself. You are responsible for the"
                            + " access you give to others.</p>"));

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\""
                + " content=\"width=device-width, initial-scale=1\"><title>" + title + "</title></head><body><h2>"
                + title + "</h2>" + body + "</body></html>";
    }
}
