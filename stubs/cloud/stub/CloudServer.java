/*
 * Routes every request through one synchronized handler that reads parameters from the query
 * string or, for form posts, from the body, and answers with a JSON envelope whose status is 0 or
 * -1. Login tokens map to users. Any path other than sendVerifyCode, register, login and
 * checkToken needs a known token and sees only that user's archives. Download returns the raw
 * bytes, or a 404 when the file is not the caller's.
 */
package cloud.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;

/**
 * Stand-in for the cloud server, which can't be had here: a small working replacement on the JDK's HTTP
 * server for the eight endpoints of cloud.sdk.core.http. It keeps codes, accounts, tokens and archives in
 * memory and prints each code that it "sends". Run: java stubs/cloud/stub/CloudServer.java (port 8090 of base_url)
 */
public class CloudServer {

    record User(int id, String account, String password, int role) {}

    record Archive(String fileId, int owner, String scene, String folder, int version, String md5, byte[] bytes) {
        public String toString() {
            return String.format("{\"fileId\":\"%s\",\"folderName\":\"%s\",\"version\":%d,\"md5\":\"%s\"}", fileId, folder, version, md5);
        }
    }

    /** the codes "sent" per phone (the tests read them) */
    public static final Map<String, String> codes = new HashMap<>();
    static final Map<String, User> users = new HashMap<>(), tokens = new HashMap<>();
    static final Map<String, Archive> archives = new LinkedHashMap<>();
    static HttpServer server;

    public static void main(String[] args) throws IOException {
        start(8090);
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CloudServer::handle);
        server.start();
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String query = ex.getRequestURI().getRawQuery();
        if ("application/x-www-form-urlencoded".equals(ex.getRequestHeaders().getFirst("Content-Type"))) {
            query = new String(body, StandardCharsets.UTF_8);
        }
        Map<String, String> p = new HashMap<>();
        for (String pair : String.valueOf(query).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) p.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String path = ex.getRequestURI().getPath().substring(1);
        Object answer;
        try {
            answer = answer(path, p, body);
        } catch (Exception e) {
            answer = fail("bad request");
        }
        byte[] bytes = answer instanceof byte[] archive ? archive : answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(path.equals("download") && bytes != answer ? 404 : 200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static Object answer(String path, Map<String, String> p, byte[] body) throws Exception {
        String account = p.get("account");
        switch (path) {
            case "sendVerifyCode":
                String code = String.format("%06d", new SecureRandom().nextInt(1_000_000));
                codes.put(p.get("phone"), code);
                System.out.println("Code for " + p.get("phone") + ": " + code);
                return ok(null);
            case "register":
                if (!p.get("code").equals(codes.get(account))) return fail("wrong verification code");
                if (users.containsKey(account)) return fail("account already registered");
                User created = new User(users.size() + 1, account, p.get("password"), Integer.parseInt(p.get("role")));
                users.put(account, created);
                codes.remove(account);
                return ok("{\"userId\":" + created.id + "}");
            case "login":
                User found = users.get(account);
                if (found == null || !found.password.equals(p.get("password"))) return fail("wrong account or password");
                String token = UUID.randomUUID().toString();
                tokens.put(token, found);
                return ok(String.format("{\"token\":\"%s\",\"userId\":%d,\"role\":%d}", token, found.id, found.role));
            case "checkToken":
                User owner = tokens.get(p.get("token"));
                boolean valid = owner != null && owner.account.equals(p.get("userName"));
                return valid ? ok("{\"userId\":" + owner.id + "}") : fail("invalid token");
        }
        User user = tokens.get(p.get("token"));
        if (user == null || p.containsKey("userId") && user.id != Integer.parseInt(p.get("userId"))) return fail("invalid token");
        Archive old = archives.get(p.get("fileId"));
        boolean own = old != null && old.owner == user.id;
        if (path.equals("download")) return own ? old.bytes : fail("unknown file id");
        String scene = p.get("sceneType");
        if (path.equals("upload")) {
            boolean isFileId = Boolean.parseBoolean(p.get("isFileId"));
            if (isFileId && !own) return fail("unknown file id");
            String fileId = isFileId ? old.fileId : String.valueOf(archives.size() + 1);
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
            Archive stored = new Archive(fileId, user.id, scene, p.get("name").replaceFirst("\\.zip$", ""),
                    isFileId ? old.version + 1 : 1, md5, body);
            archives.put(fileId, stored);
            return ok(stored);
        }
        StringJoiner list = new StringJoiner(",", "[", "]");
        for (Archive a : archives.values()) {
            if (a.owner != user.id || !a.scene.equals(scene)) continue;
            if (path.equals("checkFileExist") && a.folder.equals(p.get("folderName"))) {
                return ok(a.toString().replace("{", "{\"exist\":true,"));
            }
            if (path.equals("getDataList") && a.version > Integer.parseInt(p.get("version"))) list.add(a.toString());
        }
        if (path.equals("checkFileExist")) return ok("{\"exist\":false}");
        return path.equals("getDataList") ? ok(list) : fail("no such endpoint");
    }

    static String ok(Object data) {
        return "{\"status\":0,\"info\":\"ok\",\"data\":" + data + "}";
    }

    static String fail(String reason) {
        return "{\"status\":-1,\"info\":\"" + reason + "\",\"data\":null}";
    }
}
