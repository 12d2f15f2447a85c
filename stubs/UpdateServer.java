/*
 * Stand-in for the update server (Store.getUpdateUrl). Not the real server: a small program that
 * serves version.json (versionCode, versionName, notes from its arguments; sha256 and size
 * computed from the APK file; url pointing back at itself) and the APK, honouring Range and
 * If-Range against the file's ETag with 200, 206 or 416.
 * Run: java stubs/UpdateServer.java app.apk 8082 2 1.1 "notes"   (url http://127.0.0.1:8082/version.json)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        int port = Integer.parseInt(args[1]);
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", ex -> {
            byte[] data = Files.readAllBytes(apk);
            String sha = hex(data);
            String etag = "\"" + sha.substring(0, 16) + "\"";
            String path = ex.getRequestURI().getPath();
            if (path.equals("/version.json")) {
                String json = String.format("{\"versionCode\":%s,\"versionName\":\"%s\",\"url\":\"http://127.0.0.1:%d/app.apk\",\"notes\":\"%s\",\"sha256\":\"%s\",\"size\":%d}",
                        args.length > 2 ? args[2] : "2", args.length > 3 ? args[3] : "2.0", port,
                        args.length > 4 ? args[4] : "", sha, data.length);
                send(ex, 200, json.getBytes("UTF-8"), 0);
                return;
            }
            if (!path.equals("/app.apk")) { send(ex, 404, new byte[0], 0); return; }
            ex.getResponseHeaders().set("ETag", etag);
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            String range = ex.getRequestHeaders().getFirst("Range");
            String ifRange = ex.getRequestHeaders().getFirst("If-Range");
            if (range == null || (ifRange != null && !ifRange.equals(etag))) {
                send(ex, 200, data, 0);
                return;
            }
            long from = Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (from >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, new byte[0], 0);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            send(ex, 206, data, (int) from);
        });
        s.start();
        System.out.println("ready");
    }

    static String hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange ex, int code, byte[] body, int from) throws java.io.IOException {
        int len = body.length - from;
        ex.sendResponseHeaders(code, len == 0 ? -1 : len);
        OutputStream os = ex.getResponseBody();
        os.write(body, from, len);
        os.close();
    }
}
