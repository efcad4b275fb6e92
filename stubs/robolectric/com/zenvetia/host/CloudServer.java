package com.zenvetia.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Base of the replacements for the cloud services (Dropbox, Google Drive, Weibo VDisk), which can't
 * be had here: an HTTP server on 127.0.0.1 with an ephemeral port that keeps each account's files
 * in its own folder. signIn stands for signing in at the service: it opens an account and hands
 * back its access token, which requests carry as "Authorization: Bearer" or "access_token". Each
 * account has a quota, and uploads beyond it are refused. Shared links (/s/...) answer with a
 * redirect to the file's download address (/dl/...), which serves the file.
 */
public abstract class CloudServer {
    public static class Account {
        public final String name;
        public final File dir;
        public long quota = 2000000000L;

        Account(String name, File dir) {
            this.name = name;
            this.dir = dir;
        }

        public long used() throws IOException {
            return Files.walk(dir.toPath()).filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
    }

    protected final HttpServer server;
    public final File root;
    public final String address;
    protected final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, File> links = new ConcurrentHashMap<>();

    protected CloudServer() throws IOException {
        root = Files.createTempDirectory("cloud").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        address = "127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/s/") || path.startsWith("/dl/")) {
                    File file = links.get(path.substring(path.indexOf('/', 1) + 1));
                    if (file == null || !file.isFile()) {
                        send(exchange, 404, "{}");
                    } else if (path.startsWith("/s/")) {
                        exchange.getResponseHeaders().add("Location", "http://" + address + "/dl/" + path.substring(3));
                        send(exchange, 302, "");
                    } else {
                        send(exchange, 200, Files.readAllBytes(file.toPath()));
                    }
                    return;
                }
                Account account = accounts.get(token(exchange));
                if (account == null) {
                    send(exchange, 401, "{\"error\": \"invalid access token\"}");
                } else {
                    serve(exchange, account, path, params(exchange));
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "{\"error\": \"" + e + "\"}");
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Opens an account shown as displayName and returns its access token. */
    public String signIn(String displayName) {
        String token = UUID.randomUUID().toString();
        File dir = new File(root, String.valueOf(accounts.size() + 1));
        dir.mkdirs();
        accounts.put(token, new Account(displayName, dir));
        return token;
    }

    public Account account(String token) {
        return accounts.get(token);
    }

    /** Revokes the token: later calls with it are answered 401. */
    public void revoke(String token) {
        accounts.remove(token);
    }

    /** Stops serving and drops the kept files. */
    public void stop() {
        server.stop(0);
        try {
            Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected abstract void serve(HttpExchange exchange, Account account, String path, Map<String, String> params)
            throws Exception;

    /** A public link to the file: answers with a redirect to where the file can be fetched. */
    protected String share(File file) {
        String id = UUID.randomUUID().toString().replace("-", "");
        publish(id, file);
        return "http://" + address + "/s/" + id;
    }

    /** From now on /dl/id serves the file to anyone. */
    protected void publish(String id, File file) {
        links.put(id, file);
    }

    private static String token(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ")) {
            return header.substring(7);
        }
        String query = exchange.getRequestURI().getRawQuery();
        return query == null ? "" : query(query).getOrDefault("access_token", "");
    }

    private static Map<String, String> query(String text) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].length() > 0) {
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    /** Query parameters, plus a form body's. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = query(raw == null ? "" : raw);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(query(new String(body(exchange), "UTF-8")));
        }
        return params;
    }

    protected static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    protected static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, text.getBytes("UTF-8"));
    }

    protected static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    protected static String date(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /**
     * For the path-based services (Dropbox, VDisk): the file or folder at path ("" or "/a/b") in
     * the account's folder, found case-insensitively as those services do; null when missing.
     */
    protected static File find(Account account, String path) {
        File file = account.dir;
        for (String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            File next = null;
            for (File child : file.isDirectory() ? file.listFiles() : new File[0]) {
                if (child.getName().equalsIgnoreCase(name)) {
                    next = child;
                }
            }
            if (next == null) {
                return null;
            }
            file = next;
        }
        return file;
    }

    /** The path-based fileops/create_folder: 404 without the parent, 403 when it exists. */
    protected static void createFolder(HttpExchange exchange, Account account, String folder, String missing,
            String exists) throws IOException, JSONException {
        File parent = find(account, folder.substring(0, folder.lastIndexOf('/')));
        if (parent == null) {
            send(exchange, 404, "{\"error\": \"" + missing + "\"}");
        } else if (find(account, folder) != null) {
            send(exchange, 403, "{\"error\": \"" + exists + "\"}");
        } else {
            File created = new File(parent, folder.substring(folder.lastIndexOf('/') + 1));
            created.mkdir();
            send(exchange, 200, metadata(account, created, false).toString());
        }
    }

    /** The path-based metadata of a file or folder, with its contents when listed. */
    protected static JSONObject metadata(Account account, File file, boolean list) throws JSONException {
        String path = file.getAbsolutePath().substring(account.dir.getAbsolutePath().length());
        JSONObject entry = new JSONObject()
                .put("path", path.isEmpty() ? "/" : path)
                .put("is_dir", file.isDirectory())
                .put("bytes", file.isDirectory() ? 0 : file.length())
                .put("size", file.length() + " bytes")
                .put("modified", date(file.lastModified(), "EEE, dd MMM yyyy HH:mm:ss Z"))
                .put("rev", Long.toHexString(file.lastModified()))
                .put("thumb_exists", false)
                .put("icon", file.isDirectory() ? "folder" : "page_white");
        if (!file.isDirectory()) {
            entry.put("mime_type", file.getName().toLowerCase(Locale.US).endsWith(".pdf") ? "application/pdf"
                    : "application/octet-stream");
        } else if (list) {
            JSONArray contents = new JSONArray();
            for (File child : file.listFiles()) {
                if (!child.getName().startsWith(".")) {
                    contents.put(metadata(account, child, false));
                }
            }
            entry.put("contents", contents).put("hash", Integer.toHexString(contents.toString().hashCode()));
        }
        return entry;
    }

    /** The part of the request path after prefix, decoded: "/1/metadata/sandbox/A%20b" gives "/A b". */
    protected static String after(String path, String prefix) {
        return path.length() > prefix.length() ? path.substring(prefix.length()) : "";
    }
}
