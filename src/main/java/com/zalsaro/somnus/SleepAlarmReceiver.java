/*
 * Schedules, cancels and handles wake-up alarms. arm and disarm build a broadcast PendingIntent to
 * this receiver keyed by a tag, and onReceive starts SleepService with a wakeup extra before
 * passing control to AlarmGuard.fire, flagging night alarms by tag. Every method catches all
 * Throwables and logs through Diag instead of throwing.
 */
package com.zalsaro.somnus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * 唤醒闹铃接收器。
 *
 * onReceive 全程包在 try 里，不向外抛异常。
 * 收到闹铃后先拉起 SleepService，再交给 AlarmGuard 处理。
 */
public class SleepAlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_FIRE = "com.zalsaro.somnus.ALARM_FIRE";
    public static final String EXTRA_TAG = "tag";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Diag.bind(context);
            // A null intent gives an empty tag and an absent extra a null one; equals on the
            // constant handles both, so only an exact night tag counts as night.
            String tag = intent == null ? "" : intent.getStringExtra(EXTRA_TAG);
            Diag.log("闹钟触发 tag=" + tag);
            boolean isNight = AlarmGuard.TAG_NIGHT.equals(tag);

            // 先拉起前台服务（放最前，单独 try，失败也不影响后续处理）。
            try {
                Intent si = new Intent(context, SleepService.class);
                si.putExtra(SleepService.EXTRA_WAKEUP, 1);
                // Kept in its own try block so a refused service start still lets AlarmGuard.fire
                // run.
                context.startForegroundService(si);
            } catch (Throwable t) { Diag.err("闹钟触发后启动服务失败: " + t); }

            // 再交给 AlarmGuard，isNight 区分夜间闹铃。
            AlarmGuard.fire(context, isNight);
        } catch (Throwable t) {
            Diag.err("闹钟接收器异常: " + t);
            // 接收器内不向外抛异常
        }
    }

    /** 布防精确唤醒闹铃（允许闲置期间触发）。 */
    public static void arm(Context ctx, long triggerAtMillis, String tag) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) { Diag.err("AlarmManager 为 null，无法布防"); return; }
            Intent i = new Intent(ctx, SleepAlarmReceiver.class);
            i.setAction(ACTION_FIRE);
            i.putExtra(EXTRA_TAG, tag);
            // The request code is the tag hash (0 for null), so each tag gets its own
            // PendingIntent and re-arming a tag replaces its earlier alarm instead of adding one;
            // disarm must compute the same code.
            int reqCode = (tag == null ? 0 : tag.hashCode());
            PendingIntent pi = PendingIntent.getBroadcast(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Android 12+（API 31）：没有精确闹钟权限时降级为非精确闹铃，有权限走精确闹铃。
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
                Diag.log("无精确闹钟权限，降级布防 tag=" + tag);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
                Diag.log("精确闹钟已布防 tag=" + tag);
            }
        } catch (Throwable t) {
            Diag.err("布防失败: " + t);
        }
    }

    /** 撤销已布防的闹铃。 */
    public static void disarm(Context ctx, String tag) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(ctx, SleepAlarmReceiver.class);
            i.setAction(ACTION_FIRE);
            int reqCode = (tag == null ? 0 : tag.hashCode());
            // Extras play no part in PendingIntent matching, so this intent finds the one made by
            // arm even without the tag extra.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
        } catch (Throwable t) {
            Diag.err("撤防失败: " + t);
        }
    }

    /** 获取闹铃用的唤醒锁（不计引用，带超时）。 */
    public static PowerManager.WakeLock acquire(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return null;
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Somnus::Alarm");
            // Not reference counted, so one release frees it however often it was acquired; the
            // 600000 ms timeout releases it anyway, and null comes back on failure.
            wl.setReferenceCounted(false);
            wl.acquire(10 * 60 * 1000L); // 最多 10 分钟
            return wl;
        } catch (Throwable t) {
            Diag.err("获取唤醒锁失败: " + t);
            return null;
        }
    }

    public static long elapsedRealtime() { return SystemClock.elapsedRealtime(); }
}
