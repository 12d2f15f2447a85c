/*
 * Backs up and restores SleepLog records through one form-encoded POST endpoint. All work runs on
 * a shared three-thread pool, and results come back through callbacks. A space is obtained first
 * with register, or with join given an existing code. Either call persists the returned code and
 * secret through Store, and save and load then send only the secret, as the space field. save
 * turns every SleepLog.Rec into one JSON array string, and load parses that string back and hands
 * the list to SleepLog.save. Every request goes through post, and any throwable becomes user text
 * through errText.
 */
package com.zalsaro.somnus;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 【Somnus · 云端备份恢复】按空间存取记录。
 *
 *   · 申请空间：register（token）→ 服务器返回 code + secret，App 本机持久保存。
 *   · 凭 secret 备份/恢复。
 *   · 换机：用 code 调 join 绑定空间并取回 secret → 再 load 恢复。
 *
 * 全程后台线程。
 */
public class CloudBackup {

    static final String API = "https://sleep-sync.example/zm/api.php";

    /** 申请新空间用的 token */
    private static final String TOKEN = "YOUR_REGISTER_TOKEN";

    /**
     * Store keys for the space. hasSpace looks only at the secret key, so the code is
     * informational once a secret is stored.
     */
    private static final String K_CODE = "zm_space_code";
    private static final String K_SECRET = "zm_space_secret";

    /**
     * Three fixed worker threads shared by every call, with no ordering between tasks, so a save
     * and a load started together can run at the same time.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);

    // ────────────── 空间记忆（App 本机持 code+secret） ──────────────

    public static String getCode(Context ctx) { return Store.getStr(ctx, K_CODE, ""); }
    public static String getSecret(Context ctx) { return Store.getStr(ctx, K_SECRET, ""); }
    /**
     * A space exists whenever the secret is non-empty, even if the stored code is empty, which
     * join can produce.
     */
    public static boolean hasSpace(Context ctx) { return !getSecret(ctx).isEmpty(); }

    /**
     * Nulls are written as empty strings, the same value the getters pass as default and that
     * hasSpace treats as having no space.
     */
    private static void saveSpace(Context ctx, String code, String secret) {
        Store.setStr(ctx, K_CODE, code == null ? "" : code);
        Store.setStr(ctx, K_SECRET, secret == null ? "" : secret);
    }

    /**
     * Clearing writes empty strings instead of removing the keys, which is enough to make hasSpace
     * return false.
     */
    public static void clearSpace(Context ctx) { saveSpace(ctx, "", ""); }

    // ────────────── 申请 / 绑定空间 ──────────────

    /** 申请一个全新空间。成功后 code/secret 持久保存。 */
    public static void register(Context ctx, RegisterCb cb) {
        // cb.ok and cb.fail are invoked on this pool thread, not on the caller's thread, so UI
        // work inside the callbacks needs its own hand-off.
        POOL.execute(() -> {
            try {
                JSONObject r = post(ctx, "register", "token", TOKEN);
                // A missing ok field counts as failure; the server's error text is passed through
                // when present, otherwise the default text.
                if (!r.optBoolean("ok", false)) {
                    cb.fail(r.optString("error", "申请失败"));
                    return;
                }
                String code = r.optString("code", "");
                String secret = r.optString("secret", "");
                // Both values are required; on a partial response nothing is saved, so any
                // previously stored space stays intact.
                if (code.isEmpty() || secret.isEmpty()) { cb.fail("返回数据不完整"); return; }
                saveSpace(ctx, code, secret);
                cb.ok(code, secret);
            } catch (Throwable t) { cb.fail(errText(t)); }
        });
    }

    /** 用既有空间码绑定（换机，或找回）。secret 由服务端返回并持久保存。 */
    public static void join(Context ctx, String code, RegisterCb cb) {
        POOL.execute(() -> {
            try {
                JSONObject r = post(ctx, "join", "code", code);
                if (!r.optBoolean("ok", false)) {
                    cb.fail(r.optString("error", "空间码无效"));
                    return;
                }
                // The code echoed by the server is what gets stored, not the argument passed in.
                String c = r.optString("code", "");
                String secret = r.optString("secret", "");
                // Only the secret is checked here, so an empty code from the server is stored as
                // is.
                if (secret.isEmpty()) { cb.fail("返回数据不完整"); return; }
                saveSpace(ctx, c, secret);
                cb.ok(c, secret);
            } catch (Throwable t) { cb.fail(errText(t)); }
        });
    }

    // ────────────── 备份 / 恢复 ──────────────

    /** 把本机记录上传云端。 */
    public static void save(Context ctx, Cb cb) {
        // The secret is read on the calling thread before queuing; without one, cb.fail runs
        // synchronously on the caller's thread and no request is made.
        final String secret = getSecret(ctx);
        if (secret.isEmpty()) { cb.fail("还没有空间，请先点「申请空间」"); return; }
        POOL.execute(() -> {
            try {
                // The whole local log is uploaded on every save. With 12 records the payload is a
                // 12-element array and records is sent as the string "12".
                List<SleepLog.Rec> recs = SleepLog.load(ctx);
                JSONArray arr = new JSONArray();
                for (SleepLog.Rec rr : recs) arr.put(rr.toJson());
                JSONObject r = post(ctx, "save",
                        "space", secret, "payload", arr.toString(),
                        "records", String.valueOf(recs.size()));
                if (!r.optBoolean("ok", false)) {
                    cb.fail(r.optString("error", "备份失败"));
                    return;
                }
                // The count reported is the local list size, not a number confirmed by the server.
                cb.ok("已备份 " + recs.size() + " 条记录");
            } catch (Throwable t) { cb.fail(errText(t)); }
        });
    }

    /** 从云端恢复记录，供「换机」或「丢失记录找回」用。 */
    public static void load(Context ctx, Cb cb) {
        final String secret = getSecret(ctx);
        if (secret.isEmpty()) { cb.fail("还没有空间，请先点「申请空间」"); return; }
        POOL.execute(() -> {
            try {
                JSONObject r = post(ctx, "load", "space", secret);
                if (!r.optBoolean("ok", false)) {
                    String err = r.optString("error", "恢复失败");
                    // The empty flag overrides any error text the server also sent.
                    if (r.optBoolean("empty", false)) err = "云端还没有备份数据";
                    cb.fail(err);
                    return;
                }
                String payload = r.optString("payload", "");
                if (payload.isEmpty()) { cb.fail("云端数据为空"); return; }
                // Any parse failure here or in fromJson throws into the catch below, and
                // SleepLog.save is reached only after every record has parsed.
                JSONArray arr = new JSONArray(payload);
                List<SleepLog.Rec> recs = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++)
                    recs.add(SleepLog.Rec.fromJson(arr.getJSONObject(i)));
                SleepLog.save(ctx, recs);
                cb.ok("已恢复 " + recs.size() + " 条记录");
            } catch (Throwable t) { cb.fail(errText(t)); }
        });
    }

    // ────────────── HTTP 底层 ──────────────

    /** 同步 POST application/x-www-form-urlencoded，返回响应 JSON。失败抛含提示的异常。 */
    private static JSONObject post(Context ctx, String action, String... kv) throws Exception {
        // action always comes first, and the varargs are read as key/value pairs; an odd trailing
        // key is skipped by the i + 1 bound. For example, post(ctx, "load", "space", "ab") sends
        // action=load&space=ab.
        StringBuilder body = new StringBuilder("action=").append(URLEncoder.encode(action, "UTF-8"));
        for (int i = 0; i + 1 < kv.length; i += 2) {
            body.append('&').append(URLEncoder.encode(kv[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(Store.getCloudApi(ctx)).openConnection();
            c.setRequestMethod("POST");
            // Expiry of either timeout throws a SocketTimeoutException, which errText maps to the
            // timeout message.
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] bytes = body.toString().getBytes("UTF-8");
            // 定长请求体，不走 chunked 上传
            c.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = c.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();

            int code = c.getResponseCode();
            // For statuses outside 200–399 the error stream is read, so a JSON error body, such as
            // a 400 carrying ok:false and an error field, is still parsed and its text reaches the
            // callback.
            InputStream is = (code >= 200 && code < 400) ? c.getInputStream() : c.getErrorStream();
            // getErrorStream can return null when the response has no body.
            if (is == null) throw new Exception("HTTP " + code + " 无响应内容");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            String resp = new String(bo.toByteArray(), "UTF-8");
            if (resp.isEmpty()) throw new Exception("HTTP " + code + " 返回为空");
            // A non-JSON body throws here and surfaces through errText as the parser's message.
            return new JSONObject(resp);
        } finally {
            // Runs on success and on every exception path, including a failure before the body is
            // written.
            if (c != null) c.disconnect();
        }
    }

    /** 把常见网络异常翻成提示文本 */
    private static String errText(Throwable t) {
        // Classification is by text. When the message is null, toString gives the class name, so a
        // bare UnknownHostException becomes "java.net.UnknownHostException" and matches the first
        // branch.
        String m = t.getMessage();
        if (m == null) m = t.toString();
        if (m.contains("UnknownHostException") || m.contains("Unable to resolve host")) {
            return "域名解析失败，请检查网络";
        }
        // A SocketTimeoutException's own message ("connect timed out") names neither, so its type
        // is checked too; the "timeout" match is case-sensitive.
        if (t instanceof java.net.SocketTimeoutException || m.contains("SocketTimeoutException") || m.contains("timeout")) {
            return "连接超时，请稍后再试";
        }
        if (m.contains("ConnectException") || m.contains("refused")) {
            return "连接被拒绝，服务器可能未启动";
        }
        // Anything unrecognized is shown as its raw message.
        return m;
    }

    // ────────────── 回调 ──────────────

    public interface Cb {
        /**
         * Used by save and load; ok carries a summary such as the record count.
         */
        void ok(String msg);
        void fail(String msg);
    }

    public interface RegisterCb {
        /**
         * ok receives values that have already been persisted by saveSpace.
         */
        void ok(String code, String secret);
        void fail(String msg);
    }
}
