/*
 * Stand-in for the sound library server (Store.getSoundBase). Not the real server: a small
 * program that serves sounds.json, built from the WAV files under a folder (a subfolder's name is
 * the category, bytes and duration are measured from each file), and the files themselves.
 * Run: java stubs/SoundServer.java stubs/sounds 8081   (base http://127.0.0.1:8081/)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

public class SoundServer {
    public static void main(String[] args) throws Exception {
        File root = new File(args[0]);
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        s.createContext("/", ex -> {
            try {
                Map<String, File> files = new TreeMap<>();
                StringBuilder json = new StringBuilder("{\"sounds\":[");
                for (File dir : sorted(root.listFiles(File::isDirectory))) {
                    for (File f : sorted(dir.listFiles((d, n) -> n.endsWith(".wav")))) {
                        files.put(f.getName(), f);
                        if (json.length() > 11) json.append(',');
                        json.append(String.format("{\"id\":\"%s\",\"name\":\"%s\",\"file\":\"%s\",\"bytes\":%d,\"duration\":%d,\"category\":\"%s\"}",
                                f.getName().replace(".wav", ""), f.getName().replace(".wav", ""), f.getName(),
                                f.length(), durationMs(f), dir.getName()));
                    }
                }
                String name = ex.getRequestURI().getPath().substring(1);
                if (name.equals("sounds.json")) send(ex, 200, json.append("]}").toString().getBytes("UTF-8"));
                else if (files.containsKey(name)) send(ex, 200, Files.readAllBytes(files.get(name).toPath()));
                else send(ex, 404, new byte[0]);
            } catch (Exception e) {
                send(ex, 500, e.toString().getBytes("UTF-8"));
            }
        });
        s.start();
        System.out.println("ready");
    }

    static File[] sorted(File[] files) { java.util.Arrays.sort(files); return files; }

    /** PCM WAV: data size / byte rate, the byte rate read from the header. */
    static long durationMs(File f) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = b.getInt(28);
        int pos = 12;
        while (pos + 8 <= b.limit()) {
            int size = b.getInt(pos + 4);
            if (b.get(pos) == 'd' && b.get(pos + 1) == 'a' && b.get(pos + 2) == 't' && b.get(pos + 3) == 'a')
                return size * 1000L / byteRate;
            pos += 8 + size;
        }
        return 0;
    }

    static void send(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
