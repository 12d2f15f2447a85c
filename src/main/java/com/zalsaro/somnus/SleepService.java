/*
 * Runs a foreground sleep-aid session that plays ambient sound through an AmbientPlayer, with a
 * RhythmEngine stepping through a phase curve. For nap and night sessions it also arms an
 * AlarmGuard wake alarm, and it keeps an ongoing notification showing the remaining time. onCreate
 * registers three package-local receivers for skip, pause/resume and volume. Each onStartCommand
 * first enters the foreground, then either stops the service (on wakeup or abort) or calls
 * beginSleep at most once. The session ends through onSleepFinished or a stop, and onDestroy then
 * stops playback, disarms the alarm, releases the wake lock and resets the static snapshot fields
 * that other in-process code reads.
 */
package com.zalsaro.somnus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Calendar;

/**
 * 助眠前台服务：承载播放 + 闹钟。
 */
public class SleepService extends Service {
    /**
     * Values match the MODE_* constants below; when the extra is missing, onStartCommand falls
     * back to MODE_NAP.
     */
    public static final String EXTRA_MODE = "mode";       // 0=午睡 1=晚安 2=轻音乐
    /**
     * When missing, onStartCommand uses 30 minutes.
     */
    public static final String EXTRA_MINUTES = "minutes"; // 午睡/轻音乐时长
    /**
     * When missing, onStartCommand uses "06:30"; nightDurationMs parses the value.
     */
    public static final String EXTRA_ENDTIME = "endTime"; // 晚安结束时间 "HH:mm"
    /**
     * Only an int value of exactly 1 triggers the wakeup path; the same holds for EXTRA_ABORT.
     */
    public static final String EXTRA_WAKEUP = "wakeup";   // 由闹钟触发的启动意图
    public static final String EXTRA_ABORT = "abort";     // 手动结束：走正常退出（不报警）
    /**
     * The pause receiver reads this as a boolean, and a missing extra counts as a pause request.
     */
    public static final String EXTRA_PAUSE = "pause";
    /**
     * The volume receiver reads this as an int, and a missing extra (-1) is ignored.
     */
    public static final String EXTRA_VOL = "vol";

    public static final int MODE_NAP = 0;
    public static final int MODE_NIGHT = 1;
    public static final int MODE_LIGHT = 2;

    /**
     * The light-music completion notice uses NOTIF_ID + 1, so it does not replace this ongoing
     * notification.
     */
    public static final int NOTIF_ID = 1001;
    public static final String CH_ID = "somnus_playback";
    /**
     * Set true in beginSleep and false in onDestroy.
     */
    public static volatile boolean isRunning = false;
    /** 当前模式。 */
    public static volatile int currentMode = MODE_NAP;

    /** 进程内播放状态快照。 */
    public static volatile boolean isPaused = false;
    /**
     * Refreshed on every engine tick, used as the fallback when engine is null, and reset to 0 in
     * onDestroy.
     */
    public static volatile long remainMs = 0;
    public static volatile String phaseLabel = "";

    private int mode = MODE_NAP;
    private int planMinutes = 30;
    /**
     * Ensures beginSleep runs at most once per service instance, and makes pause, resume and the
     * abort log no-ops before a session has begun.
     */
    private boolean started = false;

    private RhythmEngine engine;

    private AmbientPlayer player;
    private AlarmGuard guard;
    private BroadcastReceiver skipReceiver;
    private BroadcastReceiver pauseReceiver;
    private BroadcastReceiver volReceiver;

    public static final String ACTION_SKIP = "com.zalsaro.somnus.SKIP_TO_WAKE";
    public static final String ACTION_TOGGLE_PAUSE = "com.zalsaro.somnus.TOGGLE_PAUSE";
    public static final String ACTION_SET_VOL = "com.zalsaro.somnus.SET_VOL";
    /**
     * Set only for nap and night sessions; resume and onTaskRemoved skip re-arming while it is 0.
     */
    private long wakeAt = 0; // 预计唤醒时间戳；轻音乐为 0

    @Override
    public void onCreate() {
        // Receivers are registered once per service instance here, and are unregistered only in
        // onDestroy.
        super.onCreate();
        Diag.bind(this);
        Diag.log("SleepService onCreate");
        createChannel();
        registerSkipReceiver();
        registerPauseReceiver();
        registerVolReceiver();
    }

    private void registerSkipReceiver() {
        try {
            skipReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    // engine is null until beginSleep runs, so a skip that arrives earlier is
                    // dropped.
                    if (engine != null) {
                        engine.skipToWake();
                        Diag.log("收到跳过请求，进入唤醒阶段");
                    }
                }
            };
            IntentFilter f = new IntentFilter(ACTION_SKIP);
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            registerReceiver(skipReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } catch (Throwable t) {
            Diag.err("注册跳过接收器失败: " + t);
        }
    }

    private void registerPauseReceiver() {
        try {
            pauseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    if (i.getBooleanExtra(EXTRA_PAUSE, true)) doPause();
                    else doResume();
                }
            };
            IntentFilter f = new IntentFilter(ACTION_TOGGLE_PAUSE);
            registerReceiver(pauseReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } catch (Throwable t) {
            Diag.err("注册暂停接收器失败: " + t);
        }
    }

    private void registerVolReceiver() {
        try {
            volReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    // A negative value means no usable extra and is ignored, while values above
                    // 100 are clamped.
                    int vol = i.getIntExtra(EXTRA_VOL, -1);
                    if (vol < 0) return;
                    if (vol > 100) vol = 100;
                    if (engine != null) engine.setVolMax(vol);
                    // The value is persisted even without an engine, so beginSleep picks it up
                    // through Store.getVolMax on the next session.
                    Store.setVolMax(SleepService.this, vol);
                }
            };
            IntentFilter f = new IntentFilter(ACTION_SET_VOL);
            registerReceiver(volReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } catch (Throwable t) {
            Diag.err("注册音量接收器失败: " + t);
        }
    }

    private void doPause() {
        // A repeated pause, or one sent before a session starts, changes nothing.
        if (!started || isPaused) return;
        isPaused = true;
        if (engine != null) engine.pause();
        if (player != null) player.pause();
        // 撤防：暂停期间不能响闹钟
        if (guard != null && mode != MODE_LIGHT)
            guard.disarm(mode == MODE_NAP ? AlarmGuard.TAG_NAP : AlarmGuard.TAG_NIGHT);
        updateNotification("已暂停", engine != null ? engine.remainMs() : remainMs);
        Diag.log("助眠已暂停，闹钟已撤防");
    }

    private void doResume() {
        if (!started || !isPaused) return;
        isPaused = false;
        if (engine != null) engine.resume();
        // This is read after engine.resume(), which adds the pause just ended, and the millisecond
        // value is added to wakeAt. For example, a wakeAt of 14:30:00 with 300000 paused in all
        // gives a new alarm at 14:35:00.
        long pausedMs = engine != null ? engine.pausedTotalMs() : 0;
        if (player != null) player.resume();
        // 恢复闹钟：wakeAt 顺延暂停的时长
        if (guard != null && wakeAt > 0) {
            guard.arm(wakeAt + pausedMs, mode == MODE_NAP ? AlarmGuard.TAG_NAP : AlarmGuard.TAG_NIGHT);
        }
        String label;
        // The night label reads 晚安中 rather than the end time, because endTime is not kept after
        // beginSleep.
        if (mode == MODE_LIGHT) label = "轻音乐 " + planMinutes + " 分钟";
        else label = mode == MODE_NAP ? "午睡 " + planMinutes + " 分钟" : "晚安中";
        updateNotification(label, engine != null ? engine.remainMs() : remainMs);
        Diag.log("助眠已恢复，闹钟顺延 " + (pausedMs / 1000) + " 秒");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 先立刻进前台
        try {
            // This runs before every early return, so each start command, including wakeup and
            // abort, puts the service into the foreground first.
            startForeground(NOTIF_ID, buildNotification("正在准备…"));
        } catch (Throwable t) {
            Diag.err("startForeground 失败: " + t);
        }

        // A sticky restart delivers a null intent; the service then stays in the foreground
        // showing the preparing text, with no session running.
        if (intent == null) return START_STICKY;

        // —— 由闹钟唤醒：停止当前播放 ——
        if (intent.getIntExtra(EXTRA_WAKEUP, 0) == 1) {
            // Stops without writing a sleep log; onDestroy does the teardown.
            Diag.log("收到闹钟唤醒指令，停止当前播放");
            stopSelf();
            return START_STICKY;
        }

        // —— 手动结束：走正常退出路径（不报警）——
        if (intent.getIntExtra(EXTRA_ABORT, 0) == 1) {
            Diag.log("收到手动结束指令");
            // A log entry is written only for nap or night sessions that actually began.
            if (started && mode != MODE_LIGHT) writeLog();
            stopSelf();
            return START_STICKY;
        }

        if (started) {
            Diag.log("服务已在运行，忽略重复启动");
            return START_STICKY;
        }

        mode = intent.getIntExtra(EXTRA_MODE, MODE_NAP);
        planMinutes = intent.getIntExtra(EXTRA_MINUTES, 30);
        String endTime = intent.getStringExtra(EXTRA_ENDTIME);
        if (endTime == null) endTime = "06:30";
        currentMode = mode;

        // If setup fails, the service stops; started stays true until onDestroy resets it.
        try {
            beginSleep(endTime);
        } catch (Throwable t) {
            Diag.err("开始助眠失败: " + t);
            stopSelf();
        }
        return START_STICKY;
    }

    private void beginSleep(String endTime) {
        started = true;
        isRunning = true;
        // 创建播放器并设初始增益
        player = new AmbientPlayer(this);
        // The 0.3 starting gain matches the base that fadeOutAndStop fades down from.
        player.setGain(0.3f);
        // 启动声音：轻音乐用选中的曲目，其余用设置页选中的音源
        String startSid = (mode == MODE_LIGHT) ? Store.getLightMusicId(this) : Store.getSoundId(this);
        player.start(startSid);
        Diag.log("音源：" + player.describe());

        // 状态机：按阶段驱动播放并回调进度
        engine = new RhythmEngine(player, new RhythmEngine.Cb() {
            @Override public void onTick(int idx, RhythmEngine.Phase p, float progress, long remainMs) {
                SleepService.remainMs = remainMs;
                SleepService.phaseLabel = p.label;
                updateNotification(p.label, remainMs);
            }
            @Override public void onFinish() { onSleepFinished(); }
        });
        engine.setVolMax(Store.getVolMax(this));
        // 底噪：轻音乐用选中曲目；其余仅在用户选过音源时设置
        if (mode == MODE_LIGHT) {
            engine.setBaseSound(Store.getLightMusicId(this));
        } else if (Store.isSoundChosen(this)) {
            engine.setBaseSound(Store.getSoundId(this));
        }
        // 叠加音源按设定占比混入
        if (Store.isAuxOn(this)) {
            engine.setAuxSound(Store.getAuxId(this), Store.getAuxRatio(this));
        }
        Diag.log("音源配置：主=" + Store.getSoundId(this)
                + (Store.isAuxOn(this) ? " 叠加=" + Store.getAuxId(this) + " " + (int)(Store.getAuxRatio(this) * 100) + "%" : " 无叠加"));

        // 持有唤醒锁，保持后台运行
        guard = new AlarmGuard(this);
        guard.acquireWakeLock();
        // guard 闹钟：轻音乐仅做淡出，不触发唤醒
        String tag;
        RhythmEngine.Phase[] curve;
        if (mode == MODE_LIGHT) {
            // 淡入 + 按 planMinutes 播放，时间到即轻柔淡出（不唤醒）
            long dur = planMinutes * 60_000L, fade = Math.min(8_000L, dur / 4);
            String light = Store.getLightMusicId(this);
            engine.start(new RhythmEngine.Phase[]{
                new RhythmEngine.Phase(fade, 0, 100, light, null, 0f, "渐入"),
                new RhythmEngine.Phase(dur - fade, 100, 100, light, null, 0f, "轻音乐")});
            wakeAt = 0;
            Diag.log("轻音乐开始 计划=" + planMinutes + " 分钟 曲目=" + light);
            updateNotification("轻音乐 " + planMinutes + " 分钟", engine.remainMs());
            // Returning here skips guard.arm and the nap/night label; onSleepFinished does the
            // cleanup when the curve ends.
            return; // 轻音乐不设 guard 闹钟，由状态机结束回调收尾
        } else if (mode == MODE_NAP) {
            int wakeMode = Store.getWakeMode(this);
            // A wake mode of 4 selects the natural-wake nap curve; onSleepFinished checks the same
            // value.
            curve = (wakeMode == Store.WAKE_NATURE)
                    ? RhythmEngine.napCurve(planMinutes, true)   // 自然醒模式
                    : RhythmEngine.napCurve(planMinutes);
            // The alarm time is counted from now and equals the planned nap length; pauses later
            // shift it through doResume.
            wakeAt = System.currentTimeMillis() + planMinutes * 60_000L;
            tag = AlarmGuard.TAG_NAP;
        } else {
            long dur = nightDurationMs(endTime);
            curve = RhythmEngine.nightCurve(dur);
            wakeAt = System.currentTimeMillis() + dur;
            tag = AlarmGuard.TAG_NIGHT;
        }
        engine.start(curve);
        // The tag chosen here must match the one used by disarm in doPause and onDestroy.
        guard.arm(wakeAt, tag);
        Diag.log("助眠开始 mode=" + mode + " 计划=" + planMinutes + "分钟 唤醒时间=" + wakeAt);

        String label = mode == MODE_NAP ? "午睡 " + planMinutes + " 分钟"
                : "晚安至 " + endTime;
        updateNotification(label, engine.remainMs());
    }

    /**
     * Example: at 23:00 with "06:30", today's 06:30 is already past, so a day is added and the
     * result is 7.5 hours. An end time equal to now gives 24 hours, and unparsable text falls back
     * to 7 hours.
     */
    private long nightDurationMs(String endTime) {
        try {
            String[] p = endTime.split(":");
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(p[1]));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long end = c.getTimeInMillis();
            long now = System.currentTimeMillis();
            if (end <= now) end += 24 * 3600_000L; // 次日
            return end - now;
        } catch (Throwable t) {
            Diag.err("计算晚安时长失败，用默认 7 小时: " + t);
            return 7 * 3600_000L;
        }
    }

    /**
     * Three outcomes. A non-natural nap or a night session fires the alarm action, logs and stops
     * at once. A natural-wake nap fires a wake notice, fades out and logs. Light music posts a
     * completion notice and fades out without logging.
     */
    private void onSleepFinished() {
        boolean natural = (mode == MODE_NAP) && (Store.getWakeMode(this) == Store.WAKE_NATURE);
        // 午睡（非自然醒）/晚安：触发结束动作、写账本并停止
        if (mode != MODE_LIGHT && !natural) {
            // The second argument is true only for night sessions here, but the natural-wake
            // branch below passes true.
            try { AlarmGuard.fire(this, mode == MODE_NIGHT); }
            catch (Throwable t) { Diag.err("结束动作失败: " + t); }
            writeLog();
            stopSelf();
            return;
        }
        // 自然醒：发唤醒通知；轻音乐：仅淡出，不唤醒
        if (natural) { try { AlarmGuard.fire(this, true); } catch (Throwable t) { Diag.err("自然唤醒通知失败: " + t); } }
        else { Diag.log("轻音乐时间到，淡出停止"); notifyLightDone(); }
        fadeOutAndStop();
        // This runs right after the fade is scheduled, while engine still exists, so totalMs and
        // remainMs are still readable.
        if (natural) writeLog(); // 仅自然唤醒写账本
    }

    /** 轻音乐播毕：发完成通知，点击回主界面。 */
    private void notifyLightDone() {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;
            Intent open = new Intent(this, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // Request code 1 keeps this PendingIntent separate from the ongoing notification's,
            // which uses 0.
            PendingIntent pi = PendingIntent.getActivity(this, 1, open, flags);
            nm.notify(NOTIF_ID + 1, new Notification.Builder(this, CH_ID)
                    .setContentTitle("轻音乐时间到")
                    .setContentText("已播放 " + planMinutes + " 分钟，自动淡出停止")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build());
        } catch (Throwable ignored) {}
    }

    /** 结束时分 10 步把增益淡出到 0（约 2.5 秒），再停止播放并结束服务。 */
    private void fadeOutAndStop() {
        // Steps 1 to 10 run every 250 ms and set gains of 0.27, 0.24 … 0 at 250 … 2500 ms. The
        // stop comes at 2650 ms, after the last step.
        final Handler h = new Handler(Looper.getMainLooper());
        final float base = 0.3f;
        for (int i = 1; i <= 10; i++) {
            // g is a fresh value on each iteration, so every lambda captures its own step's gain.
            float g = base * (1f - i / 10f);
            h.postDelayed(() -> { try { if (player != null) player.setGain(g); } catch (Throwable ignored) {} }, i * 250L);
        }
        h.postDelayed(() -> {
            try { if (player != null) player.stop(); } catch (Throwable ignored) {}
            // stopSelf leads to onDestroy, which also stops engine and player.
            stopSelf();
        }, 2650L);
    }

    /**
     * Example: with a 30-minute total and 12 minutes remaining, elapsed is 18 minutes, giving plan
     * 30 and actual 18. An elapsed time of zero or less is replaced by total, and anything under a
     * minute is recorded as 1.
     */
    private void writeLog() {
        // 实睡 = 计划 - 剩余（提前结束会更短；至少记 1 分钟）
        try {
            // Without an engine, session setup never got that far, so nothing is recorded.
            if (engine == null) return;
            long total = engine.totalMs();
            long elapsed = total - Math.max(0, engine.remainMs());
            if (elapsed <= 0) elapsed = total;
            int actual = (int) (elapsed / 60000L);
            int plan = (int) (total / 60000L);
            if (actual < 1) actual = 1;
            SleepLog.add(this, mode, plan, actual, 0);
        } catch (Throwable t) {
            Diag.err("写入账本失败: " + t);
        }
    }

    /** 用户滑走 app：若唤醒时间未到，重新布一次闹钟。 */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The alarm is re-armed at the stored wakeAt only while it is still in the future; light
        // mode, with wakeAt 0, never re-arms here.
        if (started && guard != null && wakeAt > System.currentTimeMillis()) {
            guard.arm(wakeAt, mode == MODE_NAP ? AlarmGuard.TAG_NAP : AlarmGuard.TAG_NIGHT);
            Diag.log("onTaskRemoved：已重新布防（第三层冗余）");
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Diag.log("SleepService onDestroy");
        // The static snapshot is reset first, so readers see the idle state even if the cleanup
        // below throws.
        isRunning = false;
        isPaused = false;
        remainMs = 0;
        phaseLabel = "";
        // 解绑所有接收器，异常一律忽略
        try { if (skipReceiver != null) { unregisterReceiver(skipReceiver); skipReceiver = null; } } catch (Throwable ignored) {}
        try { if (pauseReceiver != null) { unregisterReceiver(pauseReceiver); pauseReceiver = null; } } catch (Throwable ignored) {}
        try { if (volReceiver != null) { unregisterReceiver(volReceiver); volReceiver = null; } } catch (Throwable ignored) {}
        if (engine != null) engine.stop();
        if (player != null) player.stop();
        // Light sessions never arm an alarm, so only nap and night sessions are disarmed, with the
        // same tag they used when arming; the wake lock is released in every case.
        if (guard != null) { if (mode != MODE_LIGHT) guard.disarm(mode == MODE_NAP ? AlarmGuard.TAG_NAP : AlarmGuard.TAG_NIGHT); guard.releaseWakeLock(); }
        started = false;
        super.onDestroy();
    }

    // ===== 通知 / 通道 =====
    private void createChannel() {
        try {
            // Low importance keeps the ongoing playback notification silent.
            NotificationChannel ch = new NotificationChannel(
                    CH_ID, "助眠播放", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("助眠期间的播放通知");
            ch.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        } catch (Throwable t) {
            Diag.err("创建通知渠道失败: " + t);
        }
    }

    /**
     * The notification is ongoing and cannot be swiped away. Tapping it brings up MainActivity as
     * single-top through request code 0, and FLAG_UPDATE_CURRENT keeps a single PendingIntent that
     * is reused on every update.
     */
    private Notification buildNotification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, flags);
        return new Notification.Builder(this, CH_ID)
                .setContentTitle("盯叮当助眠")
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    private void updateNotification(String label, long remain) {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;
            // Example: remain 754321 gives m = 12 and s = 34, shown as 剩余 12 分 34 秒.
            long m = remain / 60000, s = (remain % 60000) / 1000;
            nm.notify(NOTIF_ID, buildNotification(label + " · 剩余 " + m + " 分 " + s + " 秒"));
        } catch (Throwable ignored) {}
    }

    /** 供外部停止。 */
    public static void stop(Context ctx) {
        // Goes straight to stopService, without the abort path, so no sleep log is written.
        try { ctx.stopService(new Intent(ctx, SleepService.class)); } catch (Throwable ignored) {}
    }

    /** 手动结束（不报警）：给服务发 abort 指令，由服务自己走正常退出路径。 */
    public static void abort(Context ctx) {
        // Delivered through onStartCommand, which enters the foreground, writes the log when a nap
        // or night session had started, and then stops.
        try {
            Intent i = new Intent(ctx, SleepService.class);
            i.putExtra(EXTRA_ABORT, 1);
            ctx.startService(i);
        } catch (Throwable ignored) {}
    }

    /** 暂停↔继续。pause=true 暂停，false 继续。 */
    public static void togglePause(Context ctx, boolean pause) {
        try {
            Intent i = new Intent(ACTION_TOGGLE_PAUSE);
            // setPackage keeps the broadcast inside this app, where the non-exported receiver
            // accepts it; the receiver ignores it unless a session is running.
            i.setPackage(ctx.getPackageName());
            i.putExtra(EXTRA_PAUSE, pause);
            ctx.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    /** 设置音量上限（0–100）。 */
    public static void setVolume(Context ctx, int vol) {
        // Clamped to 0–100 here; the receiver clamps the upper bound again.
        if (vol < 0) vol = 0;
        try {
            Intent i = new Intent(ACTION_SET_VOL);
            i.setPackage(ctx.getPackageName());
            i.putExtra(EXTRA_VOL, vol > 100 ? 100 : vol);
            ctx.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
