/*
 * Stand-in for the cloud backup server (Store.getCloudApi, default CloudBackup.API). Not the real
 * server: a small program that reads the posted form fields (action register / join / save /
 * load), keeps spaces and their payloads in memory and answers the JSON CloudBackup reads.
 * Run: java stubs/CloudServer.java 8083 YOUR_REGISTER_TOKEN   (api http://127.0.0.1:8083/api.php)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudServer {
    public static void main(String[] args) throws Exception {
        String token = args[1];
        Map<String, String> secretOfCode = new ConcurrentHashMap<>();
        Map<String, String> payloadOfSpace = new ConcurrentHashMap<>();
        SecureRandom rnd = new SecureRandom();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        s.createContext("/", ex -> {
            Map<String, String> f = new HashMap<>();
            for (String kv : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            String answer;
            String action = f.getOrDefault("action", "");
            if (action.equals("register")) {
                if (!token.equals(f.get("token"))) answer = error("token 无效");
                else {
                    String code = String.format("%08d", rnd.nextInt(100000000));
                    String secret = Long.toHexString(rnd.nextLong()) + Long.toHexString(rnd.nextLong());
                    secretOfCode.put(code, secret);
                    answer = "{\"ok\":true,\"code\":\"" + code + "\",\"secret\":\"" + secret + "\"}";
                }
            } else if (action.equals("join")) {
                String secret = secretOfCode.get(f.getOrDefault("code", ""));
                answer = secret == null ? error("空间码不存在")
                        : "{\"ok\":true,\"code\":\"" + f.get("code") + "\",\"secret\":\"" + secret + "\"}";
            } else if (action.equals("save")) {
                if (!secretOfCode.containsValue(f.getOrDefault("space", ""))) answer = error("空间不存在");
                else {
                    payloadOfSpace.put(f.get("space"), f.getOrDefault("payload", ""));
                    answer = "{\"ok\":true}";
                }
            } else if (action.equals("load")) {
                String payload = payloadOfSpace.get(f.getOrDefault("space", ""));
                answer = payload == null ? "{\"ok\":false,\"empty\":true}"
                        : "{\"ok\":true,\"payload\":\"" + payload.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
            } else {
                answer = error("未知操作");
            }
            byte[] body = answer.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        });
        s.start();
        System.out.println("ready");
    }

    static String error(String msg) {
        return "{\"ok\":false,\"error\":\"" + msg + "\"}";
    }
}
