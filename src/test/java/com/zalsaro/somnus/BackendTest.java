package com.zalsaro.somnus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Update's version compare and resume rules, and CloudBackup's error paths. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicReference<String> result = new AtomicReference<>();

    private String check(String code, String name) throws Exception {
        File apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), new byte[2048]);
        Store.setUpdateUrl(app, "http://127.0.0.1:" + Stub.start("UpdateServer", apk.getPath(), "PORT", code, name) + "/version.json");
        result.set(null);
        Update.check(app, new Update.CheckCb() {
            @Override public void onNew(Update.Info info) { result.set("new " + info.name); }
            @Override public void onNone() { result.set("none"); }
            @Override public void onFail(String reason) { result.set("fail " + reason); }
        });
        Stub.await(() -> result.get() != null);
        return result.get();
    }

    @Test public void versionCompareUsesCodeThenName() throws Exception {
        assertEquals("new 1.0.1", check("1", "1.0.1"));
        assertEquals("none", check("1", "1.0"));
        assertEquals("none", check("0", "9.0"));
    }

    /** Downloads after leaving a .part with the given bytes and ETag; answers "done" with the file or the failure. */
    private String download(Update.Info info, byte[] part, String etag) throws Exception {
        File dir = new File(app.getExternalFilesDir(null), "update");
        dir.mkdirs();
        new File(dir, "somnus-latest.apk").delete();
        Files.write(new File(dir, "somnus-latest.apk.part").toPath(), part);
        Files.write(new File(dir, "somnus-latest.apk.part.etag").toPath(), etag.getBytes());
        result.set(null);
        Update.download(app, info, progress);
        Stub.await(() -> result.get() != null);
        return result.get();
    }

    private final Update.ProgressCb progress = new Update.ProgressCb() {
        @Override public void onProgress(int percent, long done, long total) {}
        @Override public void onDone(File apk) { result.set("done"); }
        @Override public void onFail(String reason) { result.set(reason); }
    };

    @Test public void downloadRestartsOnChangedFileAndAcceptsCompletePart() throws Exception {
        byte[] data = new byte[30_000];
        new java.util.Random(3).nextBytes(data);
        File apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), data);
        int port = Stub.start("UpdateServer", apk.getPath(), "PORT");
        Update.Info info = new Update.Info();
        info.url = "http://127.0.0.1:" + port + "/app.apk";
        info.sha256 = MineActivityTest.hex(data);
        info.size = data.length;
        String etag = "\"" + info.sha256.substring(0, 16) + "\"";
        File done = new File(app.getExternalFilesDir(null), "update/somnus-latest.apk");

        // 200: the server's file changed since the .part began, so it starts over.
        assertEquals("done", download(info, new byte[12_000], "\"old\""));
        assertArrayEquals(data, Files.readAllBytes(done.toPath()));
        // 416: the .part already holds everything.
        assertEquals("done", download(info, data, etag));
        assertArrayEquals(data, Files.readAllBytes(done.toPath()));
        // A .part longer than the file: 416, then refused by size.
        assertEquals("包不完整（40000/30000 字节），请重新下载", download(info, new byte[40_000], etag));
        // An older package on disk is not taken for one of unknown size; a second tap meanwhile is refused.
        Files.write(done.toPath(), new byte[20_000]);
        info.size = 0;
        result.set(null);
        Update.download(app, info, progress);
        AtomicReference<String> second = new AtomicReference<>();
        Update.download(app, info, new Update.ProgressCb() {
            @Override public void onProgress(int percent, long done, long total) {}
            @Override public void onDone(File apk) { second.set("done"); }
            @Override public void onFail(String reason) { second.set(reason); }
        });
        assertEquals("下载已在进行，请稍候", second.get());
        assertEquals("done", await());
        assertArrayEquals(data, Files.readAllBytes(done.toPath()));
    }

    /** Serves one fixed answer to every post. */
    private void answer(String json) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            byte[] b = json.getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        Store.setCloudApi(app, "http://127.0.0.1:" + s.getAddress().getPort() + "/api.php");
    }

    private final CloudBackup.Cb cb = new CloudBackup.Cb() {
        @Override public void ok(String msg) { result.set("ok " + msg); }
        @Override public void fail(String msg) { result.set(msg); }
    };

    private final CloudBackup.RegisterCb reg = new CloudBackup.RegisterCb() {
        @Override public void ok(String code, String secret) { result.set("ok " + code); }
        @Override public void fail(String msg) { result.set(msg); }
    };

    private String await() throws Exception {
        Stub.await(() -> result.get() != null);
        return result.getAndSet(null);
    }

    @Test public void cloudErrorPaths() throws Exception {
        CloudBackup.save(app, cb);
        assertEquals("还没有空间，请先点「申请空间」", await());
        answer("{\"code\":\"12345678\",\"secret\":\"s\"}");
        CloudBackup.register(app, reg);
        assertEquals("申请失败", await());
        answer("{\"ok\":true,\"code\":\"12345678\"}");
        CloudBackup.register(app, reg);
        assertEquals("返回数据不完整", await());
        answer("{\"ok\":true,\"code\":\"12345678\",\"secret\":\"s\"}");
        CloudBackup.join(app, "12345678", reg);
        assertEquals("ok 12345678", await());
        answer("{\"ok\":false,\"empty\":true,\"error\":\"no data\"}");
        CloudBackup.load(app, cb);
        assertEquals("云端还没有备份数据", await());
        answer("{\"ok\":true,\"payload\":\"\"}");
        CloudBackup.load(app, cb);
        assertEquals("云端数据为空", await());
    }
}
