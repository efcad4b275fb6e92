/*
 * Each request reaches serve with its account already resolved by the base server, and is
 * dispatched by path and method. Item metadata lives in memory keyed by id and is tagged with the
 * owning account's folder name, so lookups and listings hide other accounts' items. A resumable
 * upload runs in order: a start request stores its metadata under a fresh upload id, chunks append
 * to a part file, and the final chunk hands that file to insert, which moves it into the account
 * folder.
 */
package com.zenvetia.host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for Google Drive's server (API v2) for the calls the Drive client makes: about,
 * files list (by parent) / get / insert, resumable upload and permissions insert. Items are kept by
 * id, a file's bytes in the account's folder; a file's webContentLink serves it once a permission
 * for "anyone" was inserted. The app's Drive client is pointed here with the system property
 * "drive.root" = rootUrl().
 */
public class DriveServer extends CloudServer {
    private final Map<String, JSONObject> items = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> uploads = new ConcurrentHashMap<>();

    public DriveServer() throws IOException {
        super();
    }

    public String rootUrl() {
        return "http://" + address + "/";
    }

    @Override
    protected void serve(HttpExchange exchange, Account account, String path, Map<String, String> params)
            throws Exception {
        String method = exchange.getRequestMethod();
        if (path.equals("/drive/v2/about")) {
            send(exchange, 200, new JSONObject().put("kind", "drive#about").put("name", account.name)
                    .put("rootFolderId", "root").put("quotaBytesTotal", String.valueOf(account.quota))
                    .put("quotaBytesUsed", String.valueOf(account.used())).toString());
        } else if (path.equals("/drive/v2/files") && method.equals("GET")) {
            // Only the "'id' in parents" term of q is honoured; other terms such as trashed or
            // title are ignored, unlike Drive, which filters on the whole query.
            Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(params.getOrDefault("q", ""));
            JSONArray list = new JSONArray();
            for (JSONObject item : items.values()) {
                if (item.getString("owner").equals(account.dir.getName())
                        && (!parent.find(0) || item.getJSONArray("parents").getJSONObject(0).getString("id").equals(parent.group(1)))) {
                    list.put(item);
                }
            }
            send(exchange, 200, new JSONObject().put("kind", "drive#fileList").put("items", list).toString());
        } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
            send(exchange, 200, insert(account, new JSONObject(new String(body(exchange), "UTF-8")), null).toString());
        } else if (path.matches("/drive/v2/files/[^/]+")) {
            JSONObject item = item(account, after(path, "/drive/v2/files/"));
            send(exchange, item == null ? 404 : 200, item == null ? error(404, "File not found") : item.toString());
        } else if (path.matches("/drive/v2/files/[^/]+/permissions") && method.equals("POST")) {
            String id = path.split("/")[4];
            JSONObject item = item(account, id);
            JSONObject permission = new JSONObject(new String(body(exchange), "UTF-8"));
            if (item == null) {
                send(exchange, 404, error(404, "File not found"));
                return;
            }
            if ("anyone".equals(permission.optString("type"))) {
                publish(id, new File(account.dir, id));
            }
            send(exchange, 200, permission.put("kind", "drive#permission")
                    .put("id", "anyone".equals(permission.optString("type")) ? "anyoneWithLink" : UUID.randomUUID().toString())
                    .toString());
        } else if (path.equals("/upload/drive/v2/files") && !params.containsKey("upload_id")) {
            // Starts a resumable upload; the metadata waits for the bytes.
            String length = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
            if (length != null && account.used() + Long.parseLong(length) > account.quota) {
                send(exchange, 403, error(403, "The user's Drive storage quota has been exceeded."));
                return;
            }
            String id = UUID.randomUUID().toString();
            uploads.put(id, new JSONObject(new String(body(exchange), "UTF-8")));
            exchange.getResponseHeaders().add("Location", rootUrl() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
            send(exchange, 200, "");
        } else if (path.equals("/upload/drive/v2/files")) {
            JSONObject metadata = uploads.get(params.get("upload_id"));
            File part = new File(root, "upload-" + params.get("upload_id"));
            if (metadata == null) {
                send(exchange, 404, error(404, "No such upload"));
                return;
            }
            // Content-Range: "bytes first-last/total" or "bytes */total".
            Matcher range = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\d+|\\*)")
                    .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
            byte[] bytes = body(exchange);
            if (range.matches() && range.group(2) != null) {
                if (Long.parseLong(range.group(2)) != part.length()) {
                    send(exchange, 400, error(400, "Wrong offset"));
                    return;
                }
                try (FileOutputStream out = new FileOutputStream(part, true)) {
                    out.write(bytes);
                }
            }
            if (range.matches() && String.valueOf(part.length()).equals(range.group(4)) || !range.matches()) {
                if (!range.matches()) {
                    Files.write(part.toPath(), bytes);
                }
                uploads.remove(params.get("upload_id"));
                send(exchange, 200, insert(account, metadata, part).toString());
            } else {
                if (part.length() > 0) {
                    exchange.getResponseHeaders().add("Range", "bytes=0-" + (part.length() - 1));
                }
                send(exchange, 308, "");
            }
        } else {
            send(exchange, 404, error(404, "Not Found"));
        }
    }

    private JSONObject item(Account account, String id) throws Exception {
        JSONObject item = items.get(id);
        return item != null && item.getString("owner").equals(account.dir.getName()) ? item : null;
    }

    /** A new item from the metadata sent; with content, a file whose bytes are moved in. */
    private JSONObject insert(Account account, JSONObject metadata, File content) throws Exception {
        String id = UUID.randomUUID().toString().replace("-", "");
        String title = metadata.optString("title", "Untitled");
        String now = date(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        JSONObject item = new JSONObject().put("kind", "drive#file").put("id", id).put("title", title)
                .put("owner", account.dir.getName()).put("createdDate", now).put("modifiedDate", now)
                .put("labels", new JSONObject().put("trashed", false))
                .put("parents", metadata.has("parents") ? metadata.getJSONArray("parents")
                        : new JSONArray().put(new JSONObject().put("id", "root")));
        String mimeType = metadata.optString("mimeType", "");
        if (mimeType.isEmpty()) {
            mimeType = title.toLowerCase().endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        }
        item.put("mimeType", mimeType);
        if (content != null) {
            File file = new File(account.dir, id);
            Files.move(content.toPath(), file.toPath());
            byte[] bytes = Files.readAllBytes(file.toPath());
            item.put("fileSize", String.valueOf(bytes.length))
                    .put("md5Checksum", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))))
                    .put("webContentLink", "http://" + address + "/dl/" + id);
        }
        items.put(id, item);
        return item;
    }

    private static String error(int code, String message) {
        return "{\"error\": {\"code\": " + code + ", \"message\": \"" + message + "\"}}";
    }
}
