package com.zenvetia.host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Replacement for Weibo VDisk's server (API 2, root "basic") for the calls WeiboVdisk makes:
 * account/info, metadata, fileops/create_folder, files_put and shares. The app's client is pointed
 * here with the system property "vdisk.url" = url().
 */
public class VDiskServer extends CloudServer {
    public VDiskServer() throws IOException {
        super();
    }

    public String url() {
        return "http://" + address + "/2/";
    }

    @Override
    protected void serve(HttpExchange exchange, Account account, String path, Map<String, String> params)
            throws Exception {
        if (path.equals("/2/account/info")) {
            send(exchange, 200, new JSONObject().put("uid", account.dir.getName()).put("screen_name", account.name)
                    .put("quota_info", new JSONObject().put("quota", account.quota).put("consumed", account.used()))
                    .toString());
        } else if (path.startsWith("/2/metadata/basic")) {
            File file = find(account, after(path, "/2/metadata/basic"));
            if (file == null) {
                send(exchange, 404, "{\"error\": \"file not exist\"}");
            } else {
                send(exchange, 200, metadata(account, file, "true".equals(params.get("list"))).toString());
            }
        } else if (path.equals("/2/fileops/create_folder")) {
            createFolder(exchange, account, params.get("path"), "parent not found", "folder exists");
        } else if (path.startsWith("/2/files_put/basic/")) {
            byte[] bytes = body(exchange);
            File file = new File(account.dir, after(path, "/2/files_put/basic"));
            if (account.used() - (file.isFile() ? file.length() : 0) + bytes.length > account.quota) {
                send(exchange, 507, "{\"error\": \"over quota\"}");
            } else {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), bytes);
                send(exchange, 200, metadata(account, file, false).toString());
            }
        } else if (path.startsWith("/2/shares/basic/")) {
            File file = find(account, after(path, "/2/shares/basic"));
            if (file == null) {
                send(exchange, 404, "{\"error\": \"file not exist\"}");
            } else {
                send(exchange, 200, new JSONObject().put("url", share(file)).toString());
            }
        } else {
            send(exchange, 404, "{\"error\": \"unknown call\"}");
        }
    }
}
