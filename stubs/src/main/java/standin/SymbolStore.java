/*
 * Stand-in for the two remote services the plugin talks to and that cannot be reached here:
 * the symbol store that build artifacts (ProGuard mappings, NDK libraries, source maps) are
 * uploaded to, and the Sentry server that the plugin reports its own failures to.
 * It stores what it receives on disk and logs one line per request on stdout.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/** A local HTTP server standing in for the symbol store and for Sentry's event endpoint. */
public class SymbolStore {
    private static final Pattern STORE = Pattern.compile("/v2/store/([A-Za-z0-9_-][A-Za-z0-9_.-]*)/?");
    private static final Pattern SENTRY = Pattern.compile("/api/([A-Za-z0-9_-]+)/store/?");
    private static final Pattern SAFE = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9_.-]*");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"?)([^\";]+)\\1");

    private final String token;
    private final File storeDir;
    private final HttpServer server;
    private final AtomicInteger counter = new AtomicInteger();

    /**
     * Creates the server, bound to 127.0.0.1 but not yet serving.
     *
     * @param port the port to listen on, or 0 to pick a free one
     * @param token the API token that uploads must carry
     * @param storeDir the directory that received files and events are stored under
     * @throws IOException if the port cannot be bound
     */
    public SymbolStore(int port, String token, File storeDir) throws IOException {
        this.token = token;
        this.storeDir = storeDir;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
    }

    /** Starts serving requests. */
    public void start() {
        server.start();
    }

    /** @return the port the server listens on */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server, waiting up to a second for the requests in progress to finish. */
    public void stop() {
        server.stop(1);
    }

    /**
     * Runs the server until killed.
     *
     * @param args the port, the API token and the store directory
     * @throws IOException if the port cannot be bound
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: standin.SymbolStore <port> <api-token> <store-dir>");
            System.exit(2);
        }
        SymbolStore store = new SymbolStore(Integer.parseInt(args[0]), args[1], new File(args[2]));
        store.start();
        System.out.println("SymbolStore listening on http://127.0.0.1:" + store.getPort() + "/, storing under "
                + args[2]);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher m;
            // Sentry's envelope endpoint, /api/<project>/envelope/, gets a 404 here, while Sentry
            // accepts events there too.
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 404, "not found\n");
            } else if ((m = STORE.matcher(path)).matches()) {
                upload(ex, m.group(1));
            } else if ((m = SENTRY.matcher(path)).matches()) {
                sentry(ex, m.group(1));
            } else {
                reply(ex, 404, "not found\n");
            }
        } catch (RuntimeException | IOException e) {
            System.out.println("error on " + ex.getRequestURI() + ": " + e);
            if (ex.getResponseCode() < 0) {
                reply(ex, 500, "error: " + e + "\n");
            }
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex, String kind) throws IOException {
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = BOUNDARY.matcher(contentType);
        List<Part> parts = b.find() ? parseMultipart(readAll(ex.getRequestBody()), b.group(2)) : null;
        Properties fields = new Properties();
        List<Part> files = new ArrayList<>();
        String sentToken = null;
        for (Part p : parts == null ? new ArrayList<Part>() : parts) {
            if (p.filename != null) {
                files.add(p);
            } else if ("token".equals(p.name)) {
                sentToken = new String(p.data, StandardCharsets.UTF_8);
            } else {
                fields.setProperty(p.name, new String(p.data, StandardCharsets.UTF_8));
            }
        }
        String app = fields.getProperty("app");
        String id = fields.getProperty("id");
        int status;
        String body;
        if (parts == null || sentToken == null || app == null || id == null || files.isEmpty()) {
            status = 400;
            body = parts == null ? "not a multipart/form-data body\n" : "app, token, id and a file are required\n";
        } else if (!token.equals(sentToken)) {
            status = 403;
            body = "bad token\n";
        } else if (!SAFE.matcher(app).matches() || !SAFE.matcher(id).matches()) {
            status = 400;
            body = "bad app or id\n";
        } else {
            File dir = new File(storeDir, app + File.separator + kind + File.separator + id);
            Files.createDirectories(dir.toPath());
            for (Part f : files) {
                Files.write(new File(dir, f.filename).toPath(), f.data);
            }
            try (OutputStream out = new FileOutputStream(new File(dir, "fields.properties"))) {
                fields.store(out, "fields of the " + kind + " upload");
            }
            status = 200;
            body = "stored " + files.size() + " file(s)\n";
        }
        StringBuilder log = new StringBuilder("store kind=" + kind + " app=" + app + " id=" + id + " fields=" + fields);
        for (Part f : files) {
            log.append(" file=").append(f.filename).append('(').append(f.data.length).append(" bytes)");
        }
        System.out.println(log.append(" -> ").append(status));
        reply(ex, status, body);
    }

    /**
     * Events are accepted with no check of the project key, which Sentry requires in the
     * X-Sentry-Auth header or the query.
     */
    private void sentry(HttpExchange ex, String project) throws IOException {
        byte[] raw = readAll(ex.getRequestBody());
        boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))
                || (raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b);
        byte[] json = gzip ? readAll(new GZIPInputStream(new ByteArrayInputStream(raw))) : raw;
        JsonObject event = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        String eventId = text(event.get("event_id"));
        boolean usable = eventId != null && SAFE.matcher(eventId).matches();
        // An event without a usable event_id is stored and answered as event-N, while Sentry
        // assigns the event a 32-character hex id.
        String name = usable ? eventId : "event-" + counter.incrementAndGet();
        File dir = new File(storeDir, "sentry" + File.separator + project);
        Files.createDirectories(dir.toPath());
        Files.write(new File(dir, name + ".json").toPath(), json);
        StringBuilder tags = new StringBuilder();
        if (event.get("tags") != null && event.get("tags").isJsonObject()) {
            for (Map.Entry<String, JsonElement> t : event.getAsJsonObject("tags").entrySet()) {
                tags.append(tags.length() == 0 ? "" : ",").append(t.getKey()).append('=').append(text(t.getValue()));
            }
        }
        System.out.println("sentry project=" + project + " id=" + eventId + " level=" + text(event.get("level"))
                + " message=" + text(event.get("message")) + " tags={" + tags + "} -> 200");
        reply(ex, 200, "{\"id\":\"" + name + "\"}");
    }

    private static String text(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** One part of a multipart body: its field name, its file name (null for a text field) and its bytes. */
    private static final class Part {
        String name;
        String filename;
        byte[] data;
    }

    /** Splits a multipart body at its boundaries; returns null when it is not well formed. */
    private static List<Part> parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        // The first delimiter may open the body without the CRLF that precedes the others.
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos != 0) {
            pos = indexOf(body, delim, 0);
            pos = pos < 0 ? -1 : pos + delim.length;
        } else {
            pos = first.length;
        }
        while (pos >= 0 && pos + 2 <= body.length) {
            if (body[pos] == '-' && body[pos + 1] == '-') {
                return parts;
            }
            int headersStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos) + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart - 2);
            int end = headersEnd < 0 ? -1 : indexOf(body, delim, headersEnd + 4);
            if (headersStart < 2 || end < 0) {
                return null;
            }
            Part part = new Part();
            int headersLength = Math.max(0, headersEnd - headersStart);
            String headers = new String(body, headersStart, headersLength, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                if (line.regionMatches(true, 0, "Content-Disposition:", 0, 20)) {
                    part.name = param(line, "name");
                    String fn = param(line, "filename");
                    part.filename = fn == null ? null : sanitize(fn);
                }
            }
            part.data = Arrays.copyOfRange(body, headersEnd + 4, end);
            if (part.name != null) {
                parts.add(part);
            }
            pos = end + delim.length;
        }
        return null;
    }

    /** Reads a parameter of a Content-Disposition header, quoted (with backslash escapes) or not. */
    private static String param(String header, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^;\\s]*))").matcher(header);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    /** Keeps the last path component of a file name; never lets it leave the target directory. */
    private static String sanitize(String filename) {
        String name = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        boolean bad = name.isEmpty() || name.equals(".") || name.equals("..") || name.equals("fields.properties");
        return bad ? "file" : name;
    }

    /** Finds needle in haystack from the given index; -1 if it is not there. */
    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String type = body.startsWith("{") ? "application/json" : "text/plain; charset=utf-8";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
