/*
 * Schedules, cancels and carries out the wake-up alarm. arm and disarm address one pending
 * broadcast to SleepAlarmReceiver per tag, and cancelling only works because both build a matching
 * Intent with the same request code. An instance holds at most one partial wake lock, capped by a
 * timeout. The static fire reads the wake mode from Store and combines ringing, vibration and a
 * notification, while the two status checks report battery-optimization and exact-alarm state.
 * Every public entry catches Throwable and logs through Diag, so failures never reach the caller.
 */
package com.zalsaro.somnus;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/**
 * 作用：睡防——保证到点能叫醒。
 *           1) 精确闹钟(AlarmManager.setExactAndAllowWhileIdle)：穿透 Doze 在精确点触发；
 *           2) 部分唤醒锁(WakeLock)：保证触发时自身不休眠；
 *           3) 多路提醒(铃声+震动+通知)。
 *        另提供状态检测（电池优化白名单 / 精确闹钟权限）。
 * 安全：
 *  - PendingIntent 统一 FLAG_IMMUTABLE。
 *  - 通知渠道 IMPORTANCE_HIGH。
 *  - 所有调用包 try/catch，权限/系统缺失不闪退。
 *  - 使用 Context.getApplicationContext()，避免 Activity 泄漏。
 */
public class AlarmGuard {

    private static final String CH_WAKE = "somnus_wake";
    /**
     * Fixed id, so each new wake notification replaces the one before it instead of stacking.
     */
    private static final int NOTIF_WAKE = 1002;
    public static final String TAG_NIGHT = "night";
    public static final String TAG_NAP = "nap";

    /**
     * Application context, so an instance can outlive the component that created it.
     */
    private final Context ctx;
    /**
     * Only this one lock is tracked; acquiring again while it is not held overwrites the
     * reference.
     */
    private PowerManager.WakeLock wakeLock;

    public AlarmGuard(Context c) { this.ctx = c.getApplicationContext(); }

    /**
     * 布防一个精确闹钟在 triggerAtMillis（UTC 时刻）触发。
     * tag 区分不同闹钟（TAG_NIGHT / TAG_NAP），随广播一起投递。
     */
    public void arm(long triggerAtMillis, String tag) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // With no AlarmManager nothing is scheduled; the error is only logged.
            if (am == null) { Diag.err("AlarmManager 为 null，无法布防"); return; }
            Intent i = new Intent(ctx, SleepAlarmReceiver.class);
            i.setAction(SleepAlarmReceiver.ACTION_FIRE);
            // The request code is tag.hashCode(), or 0 for a null tag, so each tag has one slot.
            // Re-arming the same tag replaces its alarm, and FLAG_UPDATE_CURRENT refreshes the
            // extra.
            i.putExtra(SleepAlarmReceiver.EXTRA_TAG, tag);
            // FLAG_IMMUTABLE：投递时不可篡改。
            PendingIntent pi = PendingIntent.getBroadcast(ctx,
                    tag == null ? 0 : tag.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
            // canScheduleExactAlarms 仅 Android 12+ 有此方法；低版本无精确闹钟权限问题
            if (Build.VERSION.SDK_INT >= 31
                    && !am.canScheduleExactAlarms()) {
                // 无精确闹钟权限 → 降级为非精确，仍尽量准时
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
                // Inexact fallback when Android 12+ denies exact alarms; setAndAllowWhileIdle may
                // be deferred by the system.
                Diag.err("无精确闹钟权限，降级布防（可能延迟几分钟）tag=" + tag);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
                // Integer division truncates. An alarm 90 500 ms ahead logs 90 seconds, and a time
                // already past logs a negative number.
                Diag.log("精确闹钟已布防 tag=" + tag + " 剩余 " + ((triggerAtMillis - System.currentTimeMillis()) / 1000) + " 秒");
            }
        } catch (Throwable t) {
            // SecurityException and every other failure end here and are not rethrown.
            Diag.err("布防失败: " + t);
        }
    }

    /** 撤防（取消指定 tag 的闹钟）。 */
    public void disarm(String tag) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(ctx, SleepAlarmReceiver.class);
            i.setAction(SleepAlarmReceiver.ACTION_FIRE);
            // Must equal arm's PendingIntent: same component, action and request code. The "tag"
            // extra is left out because extras are not compared when intents are matched.
            PendingIntent pi = PendingIntent.getBroadcast(ctx,
                    tag == null ? 0 : tag.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
            // Cancelling a tag that has no armed alarm has no effect.
            am.cancel(pi);
            Diag.log("闹钟已撤防 tag=" + tag);
        } catch (Throwable t) {
            Diag.err("撤防失败: " + t);
        }
    }

    /**
     * 申请部分唤醒锁，保证响铃前不被休眠（自动设超时兜底 10 分钟）。
     */
    public void acquireWakeLock() {
        try {
            // An already-held lock returns early, so the 10-minute timeout is not restarted.
            if (wakeLock != null && wakeLock.isHeld()) return;
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Somnus::Alarm");
            // Not reference-counted, so one release frees it however often it was acquired. The
            // timeout of 10 * 60 * 1000 is 600 000 ms.
            wakeLock.setReferenceCounted(false);
            // 10 分钟超时兜底，防极端情况卡死耗电
            wakeLock.acquire(10 * 60 * 1000L);
        } catch (Throwable t) { Diag.err("获取唤醒锁失败: " + t); }
    }

    public void releaseWakeLock() {
        try {
            // After the timeout has expired isHeld is false and release is skipped.
            if (wakeLock != null && wakeLock.isHeld()) { wakeLock.release(); Diag.log("唤醒锁已释放"); }
        } catch (Throwable ignored) {}
        // Cleared even when release threw, so the next acquire builds a fresh lock.
        wakeLock = null;
    }

    /** 响铃/震动/通知唤醒动作：按唤醒模式分发多路提醒。 */
    public static void fire(Context ctx, boolean noVibrate) {
        try {
            // Store's mode picks the branch. Mode 2 and any unlisted value fall to the default
            // branch.
            int mode = Store.getWakeMode(ctx);
            // 静默触发时强制只发通知
            if (noVibrate) mode = Store.WAKE_SILENT;
            switch (mode) {
                case Store.WAKE_RING:
                    // 铃声 + 震动
                    ring(ctx);
                    // For example 2 pulses with baseMs 800; the gaps depend on the level stored in
                    // Store.
                    vibrate(ctx, 2, 800);
                    showWakeNotification(ctx, "该起床了");
                    break;
                case Store.WAKE_VIB:
                    // 仅震动
                    vibrate(ctx, 3, 1000);
                    showWakeNotification(ctx, "该起床了");
                    break;
                case Store.WAKE_SILENT:
                    // 静默，仅通知
                    showWakeNotification(ctx, "睡眠结束");
                    break;
                case Store.WAKE_NATURE:
                    // 午睡自然唤醒，仅通知
                    showWakeNotification(ctx, "午睡结束（自然唤醒）");
                    break;
                default:
                    // Four 700 ms slots, the most pulses of any mode.
                    vibrate(ctx, 4, 700);
                    showWakeNotification(ctx, "该起床了");
                    break;
            }
            Diag.log("唤醒执行 mode=" + mode + (noVibrate ? " (静默)" : ""));
        } catch (Throwable t) { Diag.err("唤醒动作失败: " + t); }
    }

    /** 播放系统默认闹铃。 */
    private static void ring(Context ctx) {
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            MediaPlayer mp = MediaPlayer.create(ctx, uri);
            // Falls back to the notification sound; if both create calls return null there is no
            // sound at all.
            if (mp == null) {
                // 退而求其次用通知音
                mp = MediaPlayer.create(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            if (mp == null) return;
            mp.setVolume(1f, 1f);
            // When playback ends on its own, the listener releases the player.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer m) {
                    try { m.release(); } catch (Throwable ignored) {}
                }
            });
            mp.start();
            // 30s 后仍在播放则强制停止
            final MediaPlayer keep = mp;
            // A main-looper timer stops and releases the player if it is still playing after 30 s.
            // Exceptions, including those from a player the listener already released, are
            // swallowed.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    try { if (keep.isPlaying()) { keep.stop(); keep.release(); } } catch (Throwable ignored) {}
                }
            }, 30 * 1000L);
        } catch (Throwable t) { Diag.err("响铃失败: " + t); }
    }

    /** 震动：count=脉冲次数，间隔随 Store 中的震动等级递增；等级 <= 0 不震动。 */
    public static void vibrate(Context ctx, int count, long baseMs) {
        try {
            Vibrator v = null;
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager vm = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vm != null) v = vm.getDefaultVibrator();
            } else {
                v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (v == null || !v.hasVibrator()) return;
            int level = Store.getVibrate(ctx);
            // A level of 0 or below means no vibration, even in the ringing modes.
            if (level <= 0) return;
            long[] pat = new long[count * 2];
            for (int i = 0; i < count; i++) {
                // A waveform starts with an off slot: even slots are the gaps, 200 + i*150*level,
                // and odd slots the baseMs pulses. For count 2, baseMs 800 and level 2 this gives
                // {200, 800, 500, 800}.
                pat[i * 2] = 200 + i * 150L * level; pat[i * 2 + 1] = baseMs;
            }
            // Repeat index -1 plays the pattern once.
            v.vibrate(VibrationEffect.createWaveform(pat, -1));
        } catch (Throwable t) { Diag.err("震动失败: " + t); }
    }

    private static void showWakeNotification(Context ctx, String text) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(CH_WAKE, "唤醒提醒",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("睡眠结束时的提醒");
            // Vibration comes only from vibrate(), not from the channel.
            ch.enableVibration(false);
            // Re-creating an existing channel id on every call does not reset the importance the
            // user chose.
            nm.createNotificationChannel(ch);
            Intent i = new Intent(ctx, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one content intent that opens
            // MainActivity.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = new Notification.Builder(ctx, CH_WAKE);
            b.setContentTitle("盯叮当助眠").setContentText(text)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pi).setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setPriority(Notification.PRIORITY_HIGH);
            nm.notify(NOTIF_WAKE, b.build());
        } catch (Throwable t) { Diag.err("唤醒通知失败: " + t); }
    }

    /** 检测 App 是否处于"电池优化白名单"（影响闹钟准时性）。无法查询时返回 false。 */
    public static boolean isIgnoringBatteryOptimizations(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return false;
            // Returns false when PowerManager is null or the query throws.
            return pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Throwable t) { return false; }
    }

    /** 检测是否具备精确闹钟权限（Android 12+ 可查，低版本无此限制返回 true；出错返回 false）。 */
    public static boolean canScheduleExact(Context ctx) {
        try {
            // Below API 31 there is no exact-alarm permission to check, so the result is true.
            if (Build.VERSION.SDK_INT < 31) return true;
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // A null AlarmManager counts as not permitted.
            return am != null && am.canScheduleExactAlarms();
        } catch (Throwable t) { return false; }
    }
}
