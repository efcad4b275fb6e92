package com.zenvetia.host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

/**
 * Replacement for Dropbox's servers (API v1, app folder "sandbox") for the calls DropboxAPI makes:
 * account/info, metadata, fileops/create_folder, chunked_upload, commit_chunked_upload and shares.
 * The app's Dropbox client is pointed here with the system property "dropbox.server" = address.
 */
public class DropboxServer extends CloudServer {
    public DropboxServer() throws IOException {
        super();
    }

    @Override
    protected void serve(HttpExchange exchange, Account account, String path, Map<String, String> params)
            throws Exception {
        if (path.equals("/1/account/info")) {
            long used = account.used();
            send(exchange, 200, new JSONObject().put("display_name", account.name).put("uid", account.dir.getName())
                    .put("country", "").put("referral_link", "")
                    .put("quota_info", new JSONObject().put("quota", account.quota).put("normal", used).put("shared", 0))
                    .toString());
        } else if (path.startsWith("/1/metadata/sandbox")) {
            File file = find(account, after(path, "/1/metadata/sandbox"));
            if (file == null) {
                send(exchange, 404, "{\"error\": \"Path not found\"}");
            } else {
                send(exchange, 200, metadata(account, file, "true".equals(params.get("list"))).toString());
            }
        } else if (path.equals("/1/fileops/create_folder")) {
            createFolder(exchange, account, params.get("path"), "Path not found",
                    "There is already a folder at the given destination");
        } else if (path.matches("/1/chunked_upload/?")) {
            String id = params.containsKey("upload_id") ? params.get("upload_id") : UUID.randomUUID().toString();
            File part = new File(account.dir.getParentFile(), "upload-" + id);
            long offset = params.containsKey("offset") ? Long.parseLong(params.get("offset")) : 0;
            if (offset != part.length()) {
                send(exchange, 400, new JSONObject().put("upload_id", id).put("offset", part.length()).toString());
                return;
            }
            try (FileOutputStream out = new FileOutputStream(part, true)) {
                out.write(body(exchange));
            }
            send(exchange, 200, new JSONObject().put("upload_id", id).put("offset", part.length())
                    .put("expires", date(System.currentTimeMillis() + 86400000L, "EEE, dd MMM yyyy HH:mm:ss Z")).toString());
        } else if (path.startsWith("/1/commit_chunked_upload/sandbox/")) {
            File part = new File(account.dir.getParentFile(), "upload-" + params.get("upload_id"));
            String target = after(path, "/1/commit_chunked_upload/sandbox");
            if (!part.isFile()) {
                send(exchange, 400, "{\"error\": \"No such upload\"}");
            } else if (account.used() + part.length() > account.quota) {
                part.delete();
                send(exchange, 507, "{\"error\": \"Over quota\"}");
            } else {
                File file = new File(account.dir, target);
                file.getParentFile().mkdirs();
                file.delete();
                part.renameTo(file);
                send(exchange, 200, metadata(account, file, false).toString());
            }
        } else if (path.startsWith("/1/shares/sandbox/")) {
            File file = find(account, after(path, "/1/shares/sandbox"));
            if (file == null) {
                send(exchange, 404, "{\"error\": \"Path not found\"}");
            } else {
                send(exchange, 200, new JSONObject().put("url", share(file))
                        .put("expires", date(System.currentTimeMillis() + 30 * 86400000L, "EEE, dd MMM yyyy HH:mm:ss Z")).toString());
            }
        } else {
            send(exchange, 404, "{\"error\": \"Unknown call\"}");
        }
    }
}
