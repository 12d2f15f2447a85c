/*
 * Checks a remote JSON feed for a newer build of this app and downloads the APK into an "update"
 * folder under the app's external files directory, resuming partial downloads. check fetches the
 * JSON on its own thread with a timestamp query and no-cache headers. It compares versionCode,
 * then the dotted versionName, against the installed package and reports through CheckCb. download
 * refuses a second concurrent run through a static volatile flag, checks free space and holds a
 * partial wake lock. It then calls downloadOnce up to three times, which appends to a .part file
 * and uses a companion .etag file with Range and If-Range so that a changed server file restarts
 * instead of being spliced. After the length and optional SHA-256 checks the .part is renamed to
 * the final APK; callbacks fire on background threads.
 */
package com.zalsaro.somnus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 在线更新：检查 + 下载 + 校验。
 */
public class Update {

    /** 仅允许 1 个下载任务在跑，防重复点击/多触发并发写 .part */
    private static volatile boolean downloading = false;

    /** 远端版本信息（来自远端更新 JSON） */
    public static class Info {
        public int code;          // versionCode，用于比较新旧
        public String name = "";  // versionName，versionCode 相同时参与比较
        public String url = "";   // APK 下载地址
        public String notes = ""; // 更新说明
        /**
         * Compared case-insensitively with the lowercase hex that sha256(File) returns; an empty
         * value skips the check.
         */
        public String sha256 = ""; // 可空：有则校验包完整性
        /**
         * When positive, it also decides whether an existing final APK can be reused and serves as
         * the fallback total in contentTotal; when zero, the space estimate assumes 30 MB.
         */
        public long size = 0;      // 可空：有则校验长度 + 磁盘预检
    }

    // ---- 回调（后台线程触发，调用方需切主线程更新 UI）----

    public interface CheckCb {
        void onNew(Info info);   // 有新版
        void onNone();           // 已是最新（或远端未配置/不可用）
        void onFail(String err); // 检查失败（联网/解析异常）
    }

    /**
     * onProgress fires only when the whole-number percentage changes. With an unknown total pct
     * stays -1, so only the first chunk of an attempt reports; onFail may follow earlier
     * onProgress calls.
     */
    public interface ProgressCb {
        void onProgress(int pct, long done, long total); // total 可能为 0（未知），此时 pct 为 -1
        void onDone(File apk);   // 下载完成，可触发安装
        void onFail(String err);
    }

    // ---- 本机版本 ----

    /** 当前应用 versionCode，用于与远端比较新旧 */
    public static int localCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // getLongVersionCode exists from API 28; its value is cast to int, keeping the low 32
            // bits, while older releases read the int field.
            if (Build.VERSION.SDK_INT >= 28) return (int) pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Throwable t) {
            // Any lookup failure gives 0, so any remote versionCode above 0 that has a url counts
            // as newer.
            return 0;
        }
    }

    /** 当前应用 versionName，取不到时为 "?" */
    public static String localName(Context ctx) {
        String name = "?";
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (pi.versionName != null) name = pi.versionName;
        } catch (Throwable t) {}
        return name;
    }

    // ---- 检查更新 ----

    /**
     * 拉取远端更新 JSON 与本机版本比较。可在主线程调用（内部起线程）。
     * 判定（均要求 url 非空）：code 严格更大即为新版；code 相同但 versionName 按段比较更新也算新版。
     */
    public static void check(final Context ctx, final CheckCb cb) {
        new Thread(new Runnable() { public void run() {
            HttpURLConnection conn = null;
            try {
                // 带时间戳参数绕过缓存，确保拉到最新的更新信息
                String base = Store.getUpdateUrl(ctx);
                // Starts a query with ? or extends an existing one with &, e.g. .../u.json?ch=1
                // becomes .../u.json?ch=1&t=<millis>.
                String sep = base.contains("?") ? "&" : "?";
                String thisUrl = base + sep + "t=" + System.currentTimeMillis();

                conn = (HttpURLConnection) new URL(thisUrl).openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(8000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Pragma", "no-cache");

                int status = conn.getResponseCode();
                // Any status other than 200 reports the code as a failure, and no JSON is parsed.
                if (status != HttpURLConnection.HTTP_OK) { cb.onFail("HTTP " + status); conn.disconnect(); return; }

                InputStream is = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Buffers the whole body in memory; read returns -1 at end of stream, which ends
                // the loop.
                byte[] buf = new byte[4096]; int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                is.close();

                JSONObject o = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
                Info info = new Info();
                // Missing keys fall back to defaults: versionCode 0 never beats an installed code
                // above 0, and an empty url blocks onNew in both branches.
                info.code = o.optInt("versionCode", 0);
                info.name = o.optString("versionName", "");
                info.url = o.optString("url", "");
                info.notes = o.optString("notes", "");
                info.sha256 = o.optString("sha256", "");
                info.size = o.optLong("size", 0);

                // Example: local 12 against remote 13 with a url gives onNew. Remote 12 named
                // 1.4.1 against a local 1.4 also gives onNew through newerByName, and remote 11
                // gives onNone.
                if (info.code > localCode(ctx) && !info.url.isEmpty()) {
                    cb.onNew(info);
                } else if (info.code == localCode(ctx) && newerByName(info.name, localName(ctx))
                        && !info.url.isEmpty()) {
                    cb.onNew(info); // 同号但版本名更新，视为新版
                } else {
                    cb.onNone();
                }
            } catch (Throwable t) {
                // t.getMessage() 可能为 null，此时退用异常本身的描述
                try {
                    // Some throwables carry no message, so the throwable's own toString text is
                    // reported instead.
                    String em = (t.getMessage() != null ? t.getMessage() : t).toString();
                    cb.onFail(em);
                } finally {
                    // Disconnects in finally so the connection closes even if the callback itself
                    // throws.
                    if (conn != null) conn.disconnect();
                }
                return;
            }
            if (conn != null) conn.disconnect();
        }}).start();
    }

    // ---- 版本名比较：按点分段逐段比较数字 ----

    private static boolean newerByName(String n, String l) {
        // A null or empty name on either side counts as not newer.
        if (n == null || l == null || n.isEmpty() || l.isEmpty()) return false;
        String[] np = n.split("\\.");
        String[] lp = l.split("\\.");
        // Only shared segments are compared numerically, so 1.10 beats 1.9 because 10 > 9, unlike
        // a plain string compare.
        int len = Math.min(np.length, lp.length);
        for (int i = 0; i < len; i++) {
            int a = parse(np[i]), b = parse(lp[i]);
            if (a != b) return a > b;
        }
        // When every shared segment is equal the longer name wins, so 1.2.0 counts as newer than
        // 1.2 even though the extra segment is zero.
        return np.length > lp.length; // 如 5.13.1 > 5.13
    }

    /** 段解析为整数："2"→2；非纯数字段（如 "0-iw"）按 0 */
    private static int parse(String s) {
        // Surrounding spaces are trimmed; non-digits or overflow give 0, so a segment "2-beta"
        // loses to "2" (0 against 2).
        try { return Integer.parseInt(s.trim()); } catch (Throwable t) { return 0; }
    }

    // ---- 下载：.part + Range 续传 + 自动重试 ----

    /** APP 专属外部存储的更新目录，创建失败返回 null */
    private static File updateDir(Context ctx) {
        try {
            File dir = new File(ctx.getExternalFilesDir(null), "update");
            // A directory that is missing and cannot be created gives null, which download reports
            // through onFail.
            if (!dir.exists() && !dir.mkdirs()) return null;
            return dir;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 记录断点对应服务器 ETag 的伴随文件（续传时用于 If-Range 校验）*/
    private static File etagFile(File part) {
        // e.g. somnus-latest.apk.part pairs with somnus-latest.apk.part.etag.
        return new File(part.getPath() + ".etag");
    }

    private static String readEtag(File part) {
        try {
            File ef = etagFile(part);
            if (!ef.exists()) return "";
            FileInputStream fis = new FileInputStream(ef);
            // The buffer is sized from the file length, and the loop reads until it is full or
            // read signals end.
            byte[] buf = new byte[(int) ef.length()];
            int off = 0, n;
            while (off < buf.length && (n = fis.read(buf, off, buf.length - off)) > 0) off += n;
            fis.close();
            // Any read error yields an empty string, which downloadOnce treats as having no
            // validator.
            return new String(buf, 0, off, "UTF-8").trim();
        } catch (Throwable t) { return ""; }
    }

    private static void writeEtag(File part, String etag) {
        try {
            FileOutputStream fos = new FileOutputStream(etagFile(part));
            // Overwrites the previous value. A swallowed failure leaves the next attempt without
            // an ETag, so it restarts from zero.
            fos.write(etag.getBytes("UTF-8"));
            fos.close();
        } catch (Throwable ignored) {}
    }

    /**
     * 下载 APK：Range 续传、ETag 校验、单任务锁、PowerManager WakeLock、失败重试 3 次。
     * 全程后台线程；完成后回调 onDone(file)，成功时 .part 已转正为正式安装包。
     */
    public static void download(final Context ctx, final Info info, final ProgressCb cb) {
        // A call made while another download runs fails at once on the caller's own thread, not on
        // a background thread.
        if (downloading) { cb.onFail("下载已在进行，请稍候"); return; }
        // Set before the thread starts, so a second tap right after is refused.
        downloading = true;
        new Thread(new Runnable() { public void run() {
            PowerManager.WakeLock wl = null;
            try {
                File dir = updateDir(ctx);
                if (dir == null) { cb.onFail("无法创建下载目录"); return; }
                // Fixed names mean each download replaces the same final file and resumes the same
                // .part.
                File apk = new File(dir, "somnus-latest.apk");
                File part = new File(dir, "somnus-latest.apk.part");
                File pef = etagFile(part);

                // 正式包若已存在且大小匹配 → 直接回调完成（大小未知则重下，旧包不算数）
                if (apk.exists() && info.size > 0 && apk.length() == info.size) {
                    Diag.log("更新：正式包已存在且大小匹配，直接安装");
                    cb.onDone(apk); return;
                }
                // 期望总大小：服务器已知用之，否则给保守估 30MB；扣除已下的 .part，另留 16MB 余量
                long expect = info.size > 0 ? info.size : 30L * 1024 * 1024;
                // Example: a 25 MB package with 10 MB already in .part needs 25 - 10 + 16 = 31 MB
                // free; the message truncates to whole MB.
                long need = expect - part.length() + 16L * 1024 * 1024;
                if (dir.getUsableSpace() < need) {
                    cb.onFail("存储空间不足（还需约 " + need / 1024 / 1024 + " MB），清理后重试"); return;
                }

                // 持 WakeLock 防后台休眠掐断下载，15min 超时防泄漏；失败只记日志不阻塞
                try {
                    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "somnus:update");
                        // The 15-minute timeout lets the lock lapse by itself; the finally block
                        // releases it earlier if it is still held.
                        wl.acquire(15 * 60 * 1000L);
                    }
                } catch (Throwable t) {
                    Diag.err("更新：WakeLock 获取失败（不影响下载）: " + t);
                }

                // 透明重试 3 次，保留已下进度（.part + etag + Range 续传）
                String err = "未知错误";
                // Each pass reuses the .part and .etag left by the previous pass, so a dropped
                // connection resumes rather than restarts.
                for (int attempt = 1; attempt <= 3; attempt++) {
                    try {
                        long total = downloadOnce(ctx, info, part, cb);
                        // 完整性：.part 大小须等于服务器声明
                        if (total > 0 && part.length() != total) {
                            long partLen = part.length();
                            part.delete(); pef.delete();
                            cb.onFail("包不完整（" + partLen + "/" + total + " 字节），请重新下载");
                            return;
                        }
                        // 可选 sha256 校验：info.sha256 为空则跳过
                        if (info.sha256 != null && !info.sha256.isEmpty()) {
                            String got = sha256(part);
                            if (!got.equalsIgnoreCase(info.sha256)) {
                                part.delete(); pef.delete();
                                cb.onFail("包校验失败（sha256 不一致，可能下载不完整）");
                                return;
                            }
                        }
                        // 转正：删除旧包后把 .part 改名为正式包
                        if (apk.exists() && !apk.delete()) throw new IOException("无法覆盖旧安装包");
                        if (!part.renameTo(apk)) throw new IOException("临时文件转正失败");
                        pef.delete();
                        Diag.log("更新：下载完成 " + apk.length() + " 字节");
                        cb.onDone(apk);
                        return;
                    } catch (Throwable t) {
                        // Keeps the latest message for the final onFail.
                        err = t.getMessage() != null ? t.getMessage() : String.valueOf(t);
                        Diag.err("更新：第 " + attempt + " 次下载失败（.part 保留，下次续传）: " + err);
                        // Waits 1 s after the first failure and 2 s after the second, with no wait
                        // after the third.
                        if (attempt < 3) { try { Thread.sleep(attempt * 1000L); } catch (Throwable ig) {} }
                    }
                }
                cb.onFail(err + "（重试 3 次仍失败，进度已保存，下次接着下）");
            } finally {
                if (wl != null && wl.isHeld()) { try { wl.release(); } catch (Throwable ig) {} }
                // Cleared in finally, so every exit path, early returns included, lets a new
                // download start.
                downloading = false;
            }
        }}).start();
    }

    /** 一次下载尝试（Range 续传 + ETag If-Range 安全校验 + 进度回调）。200 时重置 .part 整包重下。
     *  返回服务器声明的总字节数（用于完整性校验），未知返回 0。 */
    private static long downloadOnce(Context ctx, Info info, File part, ProgressCb cb) throws IOException {
        long done = part.exists() ? part.length() : 0;
        String etag = readEtag(part);
        // 有进度却无 ETag：无法确认本地 .part 与远端是同一份，整包作废重下
        if (done > 0 && etag.isEmpty()) {
            Diag.log("更新：无 ETag 可校验，临时文件作废整包重下");
            if (part.exists() && !part.delete()) throw new IOException("无法重置临时文件");
            done = 0;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(info.url).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(20000);
        conn.setUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-cache");
        if (done > 0) {
            // Example: 4000000 bytes on disk sends Range: bytes=4000000- to fetch the rest.
            conn.setRequestProperty("Range", "bytes=" + done + "-");
            // If-Range：服务器文件变了就返回 200 全量而非乱拼
            if (!etag.isEmpty()) conn.setRequestProperty("If-Range", etag);
        }
        int status = conn.getResponseCode();
        // 服务器声明总大小（用于校验）。206 解析 Content-Range，回退到 JSON info.size。
        String respEtag = conn.getHeaderField("ETag");
        // 416 arises when the Range start is at or past the end of the file, e.g. a complete .part
        // left after a failed rename. Nothing is written, and the caller checks the existing
        // length against the returned total.
        if (status == 416) {
            // Range Not Satisfiable → 视作已下完整，返回声明总大小供校验
            conn.disconnect();
            return contentTotal(conn, info, status);
        }
        // 206 means the server honoured Range and If-Range, so appending continues the same file;
        // any ETag it returns is stored again.
        if (status == HttpURLConnection.HTTP_PARTIAL) { // 断点续传（已 If-Range 校验，本地 done 拼剩余仍是同一份）
            if (respEtag != null) writeEtag(part, respEtag);
        } else if (status == HttpURLConnection.HTTP_OK) {
            if (part.exists() && !part.delete()) throw new IOException("无法重置临时文件");
            etagFile(part).delete();
            if (respEtag != null) writeEtag(part, respEtag); // 记录新 ETag（含 weak）供后续续传用
            done = 0;
        } else {
            conn.disconnect();
            // The thrown error counts as a failed attempt, and download retries it.
            throw new IOException("HTTP " + status);
        }
        long total = contentTotal(conn, info, status); // 0 表示未知
        InputStream is = conn.getInputStream();
        // Opens in append mode only when resuming; otherwise the stream truncates the file.
        FileOutputStream fos = new FileOutputStream(part, done > 0);
        byte[] buf = new byte[8192];
        long received = done;
        // -2 differs from every possible pct, including -1, so the first chunk always reports.
        int last = -2;
        try {
            int n;
            while ((n = is.read(buf)) > 0) {
                fos.write(buf, 0, n);
                received += n;
                // received counts bytes of the whole file, not just this response, so a resumed
                // download starts near its old percentage, e.g. 6 MB of 24 MB gives 25.
                int pct = total > 0 ? (int) (received * 100 / total) : -1;
                if (pct != last) {
                    cb.onProgress(pct, received, total);
                    last = pct;
                }
            }
            fos.flush();
        } finally {
            try { fos.close(); } catch (Throwable ig) {}
            try { is.close(); } catch (Throwable ig) {}
            conn.disconnect();
        }
        return total;
    }

    /** 从 Content-Range（bytes start-end/total）或 Content-Length(非 206) 算出服务器声明总字节数；
     *  都拿不到回退到 JSON info.size；全无返回 0（未知，跳过完整性校验即可，不算失败）。 */
    private static long contentTotal(HttpURLConnection conn, Info info, int status) {
        try {
            // Content-Range: bytes start-end/total
            String range = conn.getHeaderField("Content-Range");
            if (range != null && range.contains("/")) {
                // Takes the text after the last slash, so bytes 100-199/5000 gives 5000. A "*"
                // (unknown length), a non-positive value or unparsable text falls through to the
                // checks below.
                String tail = range.substring(range.lastIndexOf('/') + 1).trim();
                if (!tail.isEmpty() && !"*".equals(tail)) {
                    long t = Long.parseLong(tail);
                    if (t > 0) return t;
                }
            }
        } catch (Throwable t) {}
        // For 206, Content-Length covers only the remaining bytes, so it is not used as the total.
        if (status == HttpURLConnection.HTTP_PARTIAL) return info.size > 0 ? info.size : 0; // 206 缺 Content-Range，回退 JSON
        // getContentLength returns -1 when the header is absent or exceeds the int range.
        long cl = conn.getContentLength();
        if (cl > 0) return cl;
        return info.size > 0 ? info.size : 0;
    }

    /** 流式计算文件 sha256（十六进制小写），用于可选的包完整性校验 */
    private static String sha256(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        FileInputStream fis = new FileInputStream(f);
        byte[] buf = new byte[8192];
        int n;
        while ((n = fis.read(buf)) > 0) md.update(buf, 0, n);
        fis.close();
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, negative bytes included, giving 64
        // characters.
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
