/*
 * Keeps the catalogue of sounds and their files: builtin entries come from a downloaded
 * sounds.json manifest or a fixed fallback list, and imported entries come from a tab-separated
 * record kept through Store. loadManifest fills the static builtinCache that all, builtin, byId
 * and indexOf read, so until a load finishes they all see the fallback list. download fetches
 * builtin files into the sounds folder, importFile copies user audio into my_music and records it,
 * and localFile decides whether a file on disk is usable. Network and copy work runs on new
 * threads, and every callback fires on that worker thread, not the main thread.
 */
package com.zalsaro.somnus;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动态音效库。
 * <p>音效清单在线拉取（sounds.json），文件按需下载到 filesDir/sounds；
 * 导入的本地音乐拷一份到 filesDir/my_music，并在 Store 里登记。</p>
 * <p>清单拉不到时用内置 12 个兜底。</p>
 */
public class SoundLibrary {

    /**
     * Receives builtin plus imported items once a manifest load ends, whether it succeeded or fell
     * back.
     */
    public interface Cb { void onLoaded(List<SoundItem> all); }
    /**
     * Download progress listener; exactly one of onDone or onFail ends each download.
     */
    public interface ProgressCb {
        /** percent: 0-100，total 未知时为 -1。 */
        void onProgress(int percent, long got, long total);
        /**
         * Gets the final cached file after the temp file was renamed into place.
         */
        void onDone(File file);
        /**
         * Gets the exception message, or the exception's text when it has no message.
         */
        void onFail(String msg);
    }

    /** 兜底清单：id 与名称。 */
    private static final String[][] FALLBACK = {
        {"white", "白噪声"}, {"pink", "粉红噪声"}, {"brown", "棕色噪声"},
        {"rain", "雨声"}, {"ocean", "海浪"}, {"wind", "风声"},
        {"stream", "溪流"}, {"fire", "篝火"}, {"night", "夏夜虫鸣"},
        {"clock", "钟摆"}, {"forest", "森林"}, {"cafe", "咖啡馆"},
    };

    /** 拉取到的线上清单缓存（同步读用）。 */
    private static List<SoundItem> builtinCache;

    /**
     * Creates the folder on demand, so callers can always build child paths under it.
     */
    private static File builtinDir(Context c) {
        File d = new File(c.getFilesDir(), "sounds");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static File importDir(Context c) {
        File d = new File(c.getFilesDir(), "my_music");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    // ------------------------------------------------------------ 清单

    /** 后台拉线上清单，在工作线程回调完整列表（拉不到用兜底）。 */
    public static void loadManifest(final Context c, final Cb cb) {
        new Thread(() -> {
            // Stays null until the manifest parses, which is what triggers the fallback below.
            List<SoundItem> builtin = null;
            HttpURLConnection conn = null;
            try {
                String base = Store.getSoundBase(c);
                if (!base.endsWith("/")) base += "/";
                // The timestamp query makes each request URL unique, so no intermediate cache
                // serves an old manifest.
                URL url = new URL(base + "sounds.json?t=" + System.currentTimeMillis());  // cache-bust
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(8000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Pragma", "no-cache");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IllegalStateException("HTTP " + conn.getResponseCode());
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                is.close();
                JSONObject root = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
                JSONArray arr = root.optJSONArray("sounds");
                // A missing or empty "sounds" array counts as a failure, so the fallback list is
                // used instead of an empty catalogue.
                if (arr == null || arr.length() == 0) throw new IllegalStateException("清单为空");
                builtin = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    // Missing fields get defaults: entry 2 without id becomes "s2", named "音效3",
                    // with file "s2.ogg" and a 60000 ms duration.
                    JSONObject o = arr.getJSONObject(i);
                    // 清单项没有分类的一律归 sleep
                    SoundItem it = new SoundItem(
                        o.optString("id", "s" + i),
                        o.optString("name", "音效" + (i + 1)),
                        SoundItem.SRC_BUILTIN,
                        o.optString("file", o.optString("id", "s" + i) + ".ogg"),
                        o.optLong("bytes", 0),
                        o.optLong("duration", 60000L),
                        null);
                    it.category = o.optString("category", "sleep");
                    builtin.add(it);
                }
            } catch (Throwable t) {
                // Any failure, including timeouts and bad JSON, is only logged; the thread goes on
                // to deliver a list.
                Diag.err("拉音效清单失败，改用内置兜底清单: " + t);
            } finally { if (conn != null) conn.disconnect(); }
            if (builtin == null) {
                builtin = new ArrayList<>();
                for (String[] e : FALLBACK)
                    builtin.add(new SoundItem(e[0], e[1], SoundItem.SRC_BUILTIN, e[0] + ".ogg", 0, 60000L, null));
            }
            // Published before the callback so that all(c) below and any later synchronous reader
            // see the new list.
            builtinCache = builtin;
            cb.onLoaded(all(c));  // 在工作线程回调，调用方自行切主线程
        }).start();
    }

    // ------------------------------------------------------------ 导入本地音乐

    public interface ImportCb { void onDone(SoundItem it); void onFail(String msg); }

    /** 把用户选中的 Uri 拷一份到内部存储并登记。后台线程拷贝，回调在工作线程。 */
    public static void importFile(final Context c, final Uri uri, final ImportCb cb) {
        new Thread(() -> {
            File dest = null;
            try {
                String name = queryName(c, uri);
                // A provider that gives no display name still yields a unique, timestamped name.
                if (name == null || name.isEmpty()) name = "导入音频 " + System.currentTimeMillis();
                String base = stripExt(name);
                String ext = extOf(name);
                // extOf returns "" for names like "track" or "track.", which then get the
                // extension "audio".
                if (ext.isEmpty()) ext = "audio";
                // The id is 8 hex characters from makeId, so importing "song.mp3" twice writes the
                // same file and the same record id.
                String fid = makeId(base);  // 同名文件反复导入得到同一 id
                File candidate = new File(importDir(c), fid + "." + ext);
                // Rejects a name whose canonical path would fall outside my_music.
                if (!insideDir(importDir(c), candidate)) throw new IllegalStateException("文件名无效");
                dest = candidate;
                // An earlier import with the same id is overwritten rather than kept beside the
                // new copy.
                if (dest.exists()) dest.delete();
                long got = 0L;
                try (InputStream in = c.getContentResolver().openInputStream(uri);
                     FileOutputStream out = new FileOutputStream(dest)) {
                    if (in == null) throw new IllegalStateException("无法读取所选文件");
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); got += n; }
                    out.flush();
                }
                // Files under 1 KB are discarded, since they are unlikely to be usable audio.
                if (got < 1024L) { dest.delete(); throw new IllegalStateException("文件太小，可能不是音频"); }
                // The id is "imp_" plus the file's base name, the prefix deleteImported checks;
                // the display name keeps the original base name.
                SoundItem it = new SoundItem("imp_" + stripExt(dest.getName()), base, SoundItem.SRC_IMPORTED, dest.getName(), got, 0L, uri.toString());
                it.category = "mine";  // 导入项归「我的」分类
                saveImportedMeta(c, it);
                Diag.log("已导入音乐 " + it.name + " " + (got / 1024) + "KB");
                cb.onDone(it);
            } catch (Throwable t) {
                // 失败时删除未拷完的文件
                if (dest != null) dest.delete();
                // Callers get a readable message even for exceptions created without one.
                cb.onFail(String.valueOf(t.getMessage() != null ? t.getMessage() : t));
            }
        }).start();
    }

    /**
     * Rewrites the whole record: the other entries, minus any with the same id, then this item
     * last. Synchronized, so imports running at once do not drop each other's entries.
     */
    private static synchronized void saveImportedMeta(Context c, SoundItem it) {
        // 现有 + 同 id 去重追加
        List<SoundItem> all = imported(c);
        List<SoundItem> keep = new ArrayList<>();
        for (SoundItem o : all) if (!o.id.equals(it.id)) keep.add(o);
        keep.add(it);
        StringBuilder sb = new StringBuilder();
        for (SoundItem o : keep) {
            if (sb.length() > 0) sb.append('\n');
            // One row per item: id, name, file, bytes, duration, origin URI, tab-separated; tabs
            // in the name become spaces so columns stay aligned.
            sb.append(o.id).append('\t').append(o.name.replace("\t", " "))
              .append('\t').append(o.file).append('\t').append(o.bytes)
              .append('\t').append(o.durationMs)
              .append('\t').append(o.originUri == null ? "" : o.originUri);
        }
        Store.setStr(c, "imported_sounds", sb.toString());
    }

    /** 列出已导入音乐（跟随 Store 持久化的清单）。 */
    public static List<SoundItem> imported(Context c) {
        // Each call also drops rows whose file has vanished, so the record cleans itself on read.
        String raw = Store.getStr(c, "imported_sounds", "");
        List<SoundItem> out = new ArrayList<>();
        if (raw.isEmpty()) return out;
        String[] rows = raw.split("\n");
        boolean needRewrite = false;
        for (String row : rows) {
            if (row.trim().isEmpty()) continue;
            String[] cols = row.split("\t", -1);
            // Rows with fewer than 4 columns are skipped and cause the record to be rewritten
            // without them.
            if (cols.length < 4) { needRewrite = true; continue; }
            File file = new File(importDir(c), cols[2]);
            if (!file.exists()) { needRewrite = true; continue; }
            long dur = cols.length > 4 ? parseLong(cols[4]) : 0L;
            String origin = cols.length > 5 ? cols[5] : "";
            // Size comes from the file on disk, not the stored column, so it reflects the actual
            // copy.
            SoundItem it = new SoundItem(cols[0], cols[1], SoundItem.SRC_IMPORTED, cols[2], file.length(), dur, origin.isEmpty() ? null : origin);
            it.category = "mine";
            out.add(it);
        }
        // Writes back only the surviving rows, and only when something was dropped, to avoid a
        // write on every read.
        if (needRewrite) {
            StringBuilder sb = new StringBuilder();
            for (SoundItem o : out) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(o.id).append('\t').append(o.name).append('\t').append(o.file)
                  .append('\t').append(o.bytes).append('\t').append(o.durationMs)
                  .append('\t').append(o.originUri == null ? "" : o.originUri);
            }
            Store.setStr(c, "imported_sounds", sb.toString());
        }
        return out;
    }

    /** 删除已导入音乐（imp_ 前缀）。 */
    public static boolean deleteImported(Context c, String soundId) {
        // Only ids with the imp_ prefix can name an imported item; builtin ids return false at
        // once.
        if (soundId == null || !soundId.startsWith("imp_")) return false;
        List<SoundItem> all = imported(c);
        SoundItem victim = null;
        for (SoundItem o : all) if (o.id.equals(soundId)) victim = o;
        if (victim == null) return false;
        File f = new File(importDir(c), victim.file);
        // The file is removed before the record is rewritten without the item.
        if (f.exists()) f.delete();
        List<SoundItem> keep = new ArrayList<>();
        for (SoundItem o : all) if (!o.id.equals(soundId)) keep.add(o);
        StringBuilder sb = new StringBuilder();
        for (SoundItem o : keep) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(o.id).append('\t').append(o.name).append('\t').append(o.file)
              .append('\t').append(o.bytes).append('\t').append(o.durationMs)
              .append('\t').append(o.originUri == null ? "" : o.originUri);
        }
        Store.setStr(c, "imported_sounds", sb.toString());
        // 若删了当前主音效，回退到默认
        if (soundId.equals(Store.getSoundId(c))) {
            // Falls back to "pink" and clears the chosen flag so the app treats the main sound as
            // not picked by the user.
            Store.setSoundId(c, "pink");
            Store.setSoundChosen(c, false);
        }
        // An overlay that pointed at the deleted item is cleared, with its level set to 0.
        if (soundId.equals(Store.getAuxId(c))) Store.setAux(c, "", 0);
        return true;
    }

    /** 当前生效列表：内置（在线清单优先，否则兜底） + 已导入。 */
    public static List<SoundItem> all(Context c) {
        List<SoundItem> r = new ArrayList<>();
        List<SoundItem> bi = builtinCache;
        if (bi != null) r.addAll(bi);
        else {
            // Without a loaded manifest, new fallback items are built on each call, with files
            // named id plus ".ogg".
            for (String[] e : FALLBACK) r.add(new SoundItem(e[0], e[1], SoundItem.SRC_BUILTIN, e[0] + ".ogg", 0, 60000L, null));
        }
        r.addAll(imported(c));
        return r;
    }

    /** 仅内置。 */
    public static List<SoundItem> builtin(Context c) {
        List<SoundItem> r = new ArrayList<>();
        List<SoundItem> bi = builtinCache;
        if (bi != null) r.addAll(bi);
        else {
            for (String[] e : FALLBACK) r.add(new SoundItem(e[0], e[1], SoundItem.SRC_BUILTIN, e[0] + ".ogg", 0, 60000L, null));
        }
        return r;
    }

    /**
     * Linear scan over a freshly built list, which also reads the imported record each time.
     */
    public static SoundItem byId(Context c, String id) {
        if (id == null) return null;
        for (SoundItem it : all(c)) if (id.equals(it.id)) return it;
        return null;
    }

    /**
     * The index follows all(c), builtin entries first and then imported ones, so it shifts once a
     * manifest load replaces the fallback.
     */
    public static int indexOf(Context c, String id) {
        List<SoundItem> all = all(c);
        for (int i = 0; i < all.size(); i++) if (all.get(i).id.equals(id)) return i;
        return -1;
    }

    /** 音效本地文件；未下载/过小返回 null。 */
    public static File localFile(Context c, SoundItem it) {
        if (it == null) return null;
        // Builtin and imported items live in separate folders, so the same file name in each does
        // not collide.
        File dir = it.isBuiltin() ? builtinDir(c) : importDir(c);
        File f = new File(dir, it.file);
        if (!insideDir(dir, f)) return null;
        // Missing files and files under 1 KB count as not downloaded.
        if (!f.exists() || f.length() < 1024) return null;
        // A builtin file whose size differs from the manifest's byte count by more than 8192 is
        // treated as stale; with bytes 500000, a 490000-byte file differs by 10000 and is
        // rejected.
        if (it.isBuiltin() && it.bytes > 0 && Math.abs(f.length() - it.bytes) > 8192) return null;
        return f;
    }

    public static boolean isReady(Context c, SoundItem it) { return localFile(c, it) != null; }
    public static boolean isReady(Context c, String soundId) { return isReady(c, byId(c, soundId)); }

    /**
     * Rebuilds the full list and checks every file on disk on each call.
     */
    public static int readyCount(Context c) {
        int n = 0;
        for (SoundItem it : all(c)) if (isReady(c, it)) n++;
        return n;
    }

    /**
     * Sums every file in both folders, including leftover .tmp files from downloads.
     */
    public static long cachedBytes(Context c) {
        long sum = 0;
        File[] f1 = builtinDir(c).listFiles(); for (File f : f1) sum += f.length();
        File[] f2 = importDir(c).listFiles(); for (File f : f2) sum += f.length();
        return sum;
    }

    // ------------------------------------------------------------ 下载

    public static void download(final Context c, final String soundId, final ProgressCb cb) {
        new Thread(() -> {
            SoundItem it = byId(c, soundId);
            // Imported items have no remote copy, so only builtin ones can be fetched.
            if (it == null || !it.isBuiltin()) { cb.onFail("该音效不支持下载"); return; }
            String base = Store.getSoundBase(c);
            if (!base.endsWith("/")) base += "/";
            File target = new File(builtinDir(c), it.file);
            File tmp = new File(builtinDir(c), it.file + ".tmp");
            // Both paths must resolve inside the sounds folder before anything is written.
            if (!insideDir(builtinDir(c), target) || !insideDir(builtinDir(c), tmp)) { cb.onFail("该音效不支持下载"); return; }
            HttpURLConnection conn = null;
            FileOutputStream out = null;
            // A manifest byte count takes priority; only when it is 0 or less is the
            // Content-Length header used, which is -1 when the server sends none.
            long expected = it.bytes;
            try {
                URL url = new URL(base + it.file);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(30000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Cache-Control", "no-cache");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IllegalStateException("HTTP " + conn.getResponseCode());
                if (expected <= 0) expected = conn.getContentLength();  // total未知给 -1
                InputStream in = conn.getInputStream();
                out = new FileOutputStream(tmp);
                byte[] buf = new byte[8192];
                long got = 0L;
                // Starting at -2, below any real value including -1, makes the first chunk always
                // report.
                int n; int lastPct = -2;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    got += n;
                    // 百分比变化时才回调
                    int pct = expected > 0 ? (int) (got * 100L / expected) : -1;
                    // Reports only when the percent changes; with expected 200000, 50000 bytes
                    // give 25, and an unknown total keeps reporting -1.
                    if (pct != lastPct) { lastPct = pct; cb.onProgress(pct, got, expected); }
                }
                out.flush(); out.close(); out = null;
                in.close();
                // A short body fails the download instead of caching a truncated file.
                if (expected > 0 && got < expected) throw new IllegalStateException("下载不完整 " + got + "/" + expected);
                if (target.exists()) target.delete();
                // Writing to .tmp and renaming means a half-written file never carries the real
                // name that localFile checks.
                if (!tmp.renameTo(target)) throw new IllegalStateException("保存缓存失败");
                Diag.log("已缓存音效 " + it.id + " " + target.length() + " 字节");
                cb.onDone(target);
            } catch (Throwable t) {
                // Removes the partial temp file so a failed download leaves nothing behind.
                try { if (tmp.exists()) tmp.delete(); } catch (Throwable ig) {}
                cb.onFail(String.valueOf(t.getMessage() != null ? t.getMessage() : t));
            } finally {
                // out is nulled after a normal close, so this only closes the stream after a
                // failure.
                if (out != null) try { out.close(); } catch (Throwable ig) {}
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Removes only the downloaded file of a builtin item; its catalogue entry stays.
     */
    public static boolean deleteCache(Context c, String soundId) {
        SoundItem it = byId(c, soundId);
        if (it == null || !it.isBuiltin()) return false;
        File f = new File(builtinDir(c), it.file);
        if (!insideDir(builtinDir(c), f)) return false;
        return f.exists() && f.delete();
    }

    /**
     * Canonical paths resolve ".." and links; the trailing separator keeps a sibling such as
     * "sounds2" from matching "sounds".
     */
    private static boolean insideDir(File dir, File f) {
        try {
            String d = dir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(d);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    // ------------------------------------------------------------ 工具

    private static String queryName(Context c, Uri u) {
        // Any provider error is swallowed and yields null, which importFile replaces with a
        // timestamped name.
        String r = null;
        Cursor cur = null;
        try {
            cur = c.getContentResolver().query(u, null, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                int i = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0) r = cur.getString(i);
            }
        } catch (Throwable ignore) {
        } finally { if (cur != null) cur.close(); }
        return r;
    }

    /**
     * A dot at index 0 is not treated as an extension, so ".hidden" stays whole, while "a.b.mp3"
     * becomes "a.b".
     */
    private static String stripExt(String s) {
        int i = s.lastIndexOf('.');
        return i > 0 ? s.substring(0, i) : s;
    }
    /**
     * Lowercases the text after the last dot, so "Song.MP3" gives "mp3"; a trailing dot gives "".
     */
    private static String extOf(String s) {
        int i = s.lastIndexOf('.');
        return (i >= 0 && i < s.length() - 1) ? s.substring(i + 1).toLowerCase() : "";
    }
    /**
     * Returns the first 4 MD5 bytes as 8 lowercase hex digits, or the decimal hashCode when
     * hashing fails.
     */
    private static String makeId(String s) {
        try {
            java.security.MessageDigest m = java.security.MessageDigest.getInstance("MD5");
            byte[] d = m.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 4; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Throwable t) { return String.valueOf(s.hashCode()); }
    }
    /**
     * Blank or malformed numbers read as 0, so an old row without a valid duration still loads.
     */
    private static long parseLong(String s) {
        try { return Long.parseLong(s.trim()); } catch (Throwable t) { return 0L; }
    }

    /** id→名字映射，包含内置 + 已导入。 */
    public static Map<String, String> nameMap(Context c) {
        // Keeps the order of all(c); a repeated id keeps its first position but takes the later
        // name.
        Map<String, String> m = new LinkedHashMap<>();
        for (SoundItem it : all(c)) m.put(it.id, it.name);
        return m;
    }
}
