/*
 * Keeps a plain-text run log in the app's files directory, installs a process-wide crash handler,
 * and builds readable self-check and log reports shown in a copyable dialog. log timestamps a
 * line, sends it to logcat and passes it to appendLine. appendLine writes to disk only after bind
 * or install has set appContext. err also stores the message as lastError, which both reports
 * print. Each self-check probe sits in its own try, so one failing probe adds an error line
 * instead of aborting the report.
 */
package com.zalsaro.somnus;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * 【Somnus · 运行日志 / 自检】
 *  - 把系统信息 + 关键事件追加写入 app 私有目录文件 run_log.txt；
 *  - 安装全局未捕获异常处理器，任何未捕获异常把堆栈完整落盘；
 *  - 提供「自检」：运行时检查通知/精确闹钟/电池白名单/Window/音效/更新地址，给出逐项报告；
 *  - 提供「查看日志」：把日志 + 最近错误 + 自检结果弹窗展示（可一键复制）。
 * 所有 IO 失败一律静默吞掉 —— 日志系统自身绝不能再引入崩溃。
 */
public final class Diag {

    /**
     * Static-only utility; not instantiable.
     */
    private Diag() {}

    private static final String LOG_FILE = "run_log.txt";
    /**
     * Limits only the lines shown by readLog; the file's size is bounded separately by the 200 KB
     * check in appendLine.
     */
    private static final int MAX_KEEP = 400;

    /**
     * Holds the application context rather than an Activity. Until it is set, log still reaches
     * logcat but nothing is written to the file.
     */
    private static volatile Context appContext;
    private static volatile boolean installed = false;
    /**
     * Only the most recent err message is kept; each call overwrites it.
     */
    private static volatile String lastError = "";

    /** 在非 Activity 上下文（Service）使用前，先绑定一个 Context */
    public static void bind(Context ctx) {
        if (ctx == null) return;
        appContext = ctx.getApplicationContext();
    }

    /** 安装全局异常处理器。多次调用只生效一次。 */
    public static void install(final Activity a) {
        // Only the first call has any effect, so later Activities neither rebind nor write another
        // header.
        if (installed) return;
        installed = true;
        bind(a);
        log(header(a));
        // The previous handler is kept and called after logging so normal crash handling still
        // follows; with no previous handler the process is killed directly.
        final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                log("!! 崩溃线程=" + t.getName() + " :: " + describe(e));
                // dumpFile appends the stack trace after the earlier lines, the line just logged
                // included. It uses the Activity from the first install call.
                dumpFile(a, stackOf(e));
            } catch (Throwable ignored) {}
            if (old != null) old.uncaughtException(t, e);
            else android.os.Process.killProcess(android.os.Process.myPid());
        });
    }

    // ───── 系统信息 / 堆栈 ─────

    public static String header(Context ctx) {
        StringBuilder s = new StringBuilder();
        s.append("===== 盯叮当助眠 启动 =====").append('\n');
        try {
            // A failure reading package info is appended as text, so the header is always
            // returned.
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            s.append("版本: ").append(pi.versionName).append("  build: ").append(pi.versionCode).append('\n');
            java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault());
            s.append("安装时间: ").append(df.format(new java.util.Date(pi.firstInstallTime))).append('\n');
            s.append("更新时间: ").append(df.format(new java.util.Date(pi.lastUpdateTime))).append('\n');
        } catch (Throwable t) { s.append("版本: 读取失败 ").append(t).append('\n'); }
        s.append("机型: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
         .append("  Android ").append(Build.VERSION.RELEASE)
         .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        return s.toString();
    }

    /**
     * printStackTrace writes the full trace, including causes, into memory, and the result is
     * decoded with the platform default charset.
     */
    private static String stackOf(Throwable e) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bo);
        e.printStackTrace(ps);
        ps.flush();
        return bo.toString();
    }

    /**
     * Produces the class name plus message, for example "java.lang.IllegalStateException : boom",
     * or just the class name when the message is null.
     */
    private static String describe(Throwable e) {
        String m = e.getMessage();
        return e.getClass().getName() + (m == null ? "" : " : " + m);
    }

    // ───── 日志文件 ─────

    private static File logFile(Context ctx) {
        File dir = ctx.getFilesDir();
        // The files directory normally exists; creating it here lets the FileOutputStream callers
        // open the file without checking first.
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, LOG_FILE);
    }

    private static void dumpFile(Context ctx, String text) {
        try (FileOutputStream fos = new FileOutputStream(logFile(ctx), true)) {
            fos.write(text.getBytes("UTF-8"));
        } catch (Throwable ignored) {}
    }

    /** 记一行运行日志（带时间戳），同时写文件 */
    public static void log(String msg) {
        // A new formatter is created per call because SimpleDateFormat instances are not safe to
        // share across threads, and log is called from several.
        String stamp = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault()).format(new java.util.Date());
        String line = stamp + "  " + msg;
        // Guarded separately so a logcat failure never prevents the file write.
        try { Log.i("SomnusDiag", line); } catch (Throwable ignored) {}
        appendLine(line);
    }

    /** 记一条错误（同时登记为最近错误） */
    public static void err(String msg) {
        lastError = msg;
        log("!! " + msg);
    }

    /**
     * Synchronized so the size check and the write happen together and lines from concurrent
     * threads do not interleave.
     */
    private static synchronized void appendLine(String line) {
        try {
            Context ctx = appContext;
            if (ctx == null) return;
            File f = logFile(ctx);
            StringBuilder keep = new StringBuilder();
            // 文件过大时清空重写，避免长期占空间
            boolean tooLong = f.exists() && f.length() > 200 * 1024;
            if (tooLong) keep.append("(日志过长已截断)\n");
            keep.append(line).append('\n');
            try (FileOutputStream fos = new FileOutputStream(f, !tooLong)) {
                fos.write(keep.toString().getBytes("UTF-8"));
            }
        } catch (Throwable ignored) {}
    }

    /** 读取最后 MAX_KEEP 行日志文本 */
    public static String readLog(Context ctx) {
        try {
            File f = logFile(ctx);
            if (!f.exists()) return "（暂无日志）";
            // The whole file is read into memory at once; its size is normally bounded by the
            // truncation in appendLine.
            int len = (int) f.length();
            byte[] buf = new byte[len];
            int got = 0;
            try (FileInputStream fis = new FileInputStream(f)) {
                // read may return fewer bytes than requested, so it loops until the file length
                // is reached or the stream ends.
                while (got < len) {
                    int n = fis.read(buf, got, len - got);
                    if (n <= 0) break;
                    got += n;
                }
            }
            String text = new String(buf, 0, got, "UTF-8");
            String[] lines = text.split("\n");
            // split drops trailing empty strings. With 400 lines or fewer, the original text is
            // returned unchanged; with 450, output starts at index 50 under a header showing the
            // last 400.
            if (lines.length <= MAX_KEEP) return text;
            StringBuilder sb = new StringBuilder();
            sb.append("（仅显示最后 ").append(MAX_KEEP).append(" 行）\n");
            for (int i = lines.length - MAX_KEEP; i < lines.length; i++) sb.append(lines[i]).append('\n');
            return sb.toString();
        } catch (Throwable t) {
            return "（读取失败：" + t + "）";
        }
    }

    // ───── 系统信息 / 自检 ─────

    /** 基础系统信息（版本/机型/android） */
    public static String envInfo(Context ctx) {
        StringBuilder s = new StringBuilder();
        // Version and build come from Store here, unlike header, which reads PackageInfo.
        s.append("版本: ").append(Store.getVer(ctx)).append("  build: ").append(Store.getBuild(ctx)).append('\n');
        s.append("系统: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        s.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        return s.toString();
    }

    /** 逐项自检报告（运行时检查各项能力），返回人读文本 */
    public static String selfCheck(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("=== 盯叮当助眠 自检 ===").append('\n');
        sb.append(envInfo(ctx)).append('\n');

        // ① 通知权限（Android 13+）
        try {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older systems are
            // reported as not needing it.
            if (Build.VERSION.SDK_INT >= 33) {
                boolean ok = ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == android.content.pm.PackageManager.PERMISSION_GRANTED;
                sb.append("① 通知权限: ").append(ok ? "OK" : "未开启（影响前台服务通知）").append('\n');
            } else {
                sb.append("① 通知权限: 本版本无需\n");
            }
        } catch (Throwable t) { sb.append("① 通知权限: 检查异常 ").append(t).append('\n'); }

        // ② 精确闹钟（Android 12+ 需检查能否排程精确定时）
        try {
            boolean ok;
            // canScheduleExactAlarms exists from API 31; earlier versions count as allowed.
            if (Build.VERSION.SDK_INT >= 31) {
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                ok = am != null && am.canScheduleExactAlarms();
            } else ok = true;
            sb.append("② 精确闹钟: ").append(ok ? "OK" : "未开启（息屏可能延迟唤醒）").append('\n');
        } catch (Throwable t) { sb.append("② 精确闹钟: 检查异常 ").append(t).append('\n'); }

        // ③ 电池优化白名单
        try {
            // Defaults to not whitelisted when PowerManager is unavailable.
            boolean ok = false;
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) ok = pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
            sb.append("③ 电池优化白名单: ").append(ok ? "OK（已加入白名单）" : "未加入（可能被杀后台）").append('\n');
        } catch (Throwable t) { sb.append("③ 电池优化白名单: 检查异常 ").append(t).append('\n'); }

        // ④ WindowManager（为 null 即系统异常）
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            sb.append("④ WindowManager: ").append(wm != null ? "OK" : "为 null（异常）").append('\n');
        } catch (Throwable t) { sb.append("④ WindowManager: 获取失败 ").append(t).append('\n'); }

        // ⑤ 音效合成（AudioTrack 可用性）
        try {
            // Probes 22050 Hz mono 16-bit output. getMinBufferSize returns a negative error code
            // when the configuration is unsupported, hence the > 0 test.
            int min = AudioTrack.getMinBufferSize(NoiseSynth.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            boolean ok = min > 0;
            sb.append("⑤ 音效合成: ").append(ok ? "OK" : "不可用（AudioTrack 初始化失败）").append('\n');
        } catch (Throwable t) { sb.append("⑤ 音效合成: 检查异常 ").append(t).append('\n'); }

        // ⑥ 更新地址
        try {
            String url = Store.getUpdateUrl(ctx);
            sb.append("⑥ 更新地址: ").append(url).append('\n');
        } catch (Throwable t) { sb.append("⑥ 更新地址: 读取失败\n"); }

        sb.append("\n=== 最近错误 ===\n");
        sb.append(lastError.isEmpty() ? "（无）" : lastError).append('\n');
        return sb.toString();
    }

    /** 弹窗显示「查看日志」（信息 + 最近错误 + 运行日志，可复制） */
    public static void showLogDialog(Activity a) {
        // Runs on the caller's thread, including the synchronous file read in readLog.
        StringBuilder sb = new StringBuilder();
        sb.append(envInfo(a)).append('\n');
        sb.append("===== 最近错误 =====\n");
        sb.append(lastError.isEmpty() ? "（无）" : lastError).append("\n\n");
        sb.append("===== 运行日志 =====\n");
        sb.append(readLog(a));
        showTextDialog(a, "故障日志", sb.toString());
    }

    /** 弹窗显示「自检」结果（含日志，可复制） */
    public static void showSelfCheck(Activity a) {
        String text;
        // The probes catch their own errors; this outer catch covers anything else so the dialog
        // still opens.
        try { text = selfCheck(a); } catch (Throwable t) { text = "自检本身失败：" + t; }
        text += "\n\n===== 运行日志 =====\n" + readLog(a);
        showTextDialog(a, "自检结果", text);
    }

    /** 文本滚动展示弹窗（可复制到剪贴板、可刷新） */
    private static void showTextDialog(final Activity a, String title, final String text) {
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setTextSize(11);
        tv.setPadding(36, 36, 36, 36);
        // Selectable text allows partial copying in addition to the copy button.
        tv.setTextIsSelectable(true);
        ScrollView sv = new ScrollView(a);
        sv.addView(tv);
        new AlertDialog.Builder(a)
            .setTitle(title)
            .setView(sv)
            .setPositiveButton("复制", (d, w) -> {
                try {
                    ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("somnus_log", text));
                    Toast.makeText(a, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {}
            })
            .setNeutralButton("刷新", (d, w) -> {
                // Refresh picks the report by comparing the title string, so the title passed by
                // showSelfCheck must match this literal or refresh shows the log dialog instead.
                if ("自检结果".equals(title)) showSelfCheck(a); else showLogDialog(a);
            })
            .setNegativeButton("关闭", null)
            .show();
    }

    /** 重置「最近错误」 */
    public static void clearLastError() { lastError = ""; }

    /**
     * Returns the empty string when no error has been recorded or after clearLastError.
     */
    public static String getLastError() { return lastError; }
}
