/*
 * Home screen that offers nap, night-sleep and light-music sessions and links to the sound
 * library, settings, log and profile pages. Every start path saves the choice in Store, then
 * launches SleepService as a foreground service together with SleepingActivity, passing the same
 * mode code (0 nap, 1 night, 2 light music). The header and the cards are rebuilt from Store and
 * SoundLibrary on create, on resume, and when the sound manifest callback arrives. The one-time
 * download prompt is gated by the soundPromptShown flag, so it appears at most once per activity
 * instance even though it is checked twice.
 */
package com.zalsaro.somnus;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * 首页：午睡、晚上睡、轻音乐三张卡片，以及音效库、设置、我的入口。
 */
public class MainActivity extends AppCompatActivity {

    private TextView badgeVer;
    private TextView txtNap, txtNight, txtWeek;

    private TextView txtSound;
    private TextView btnSoundGo;
    private View cardSound;
    /**
     * Set once the download dialog has been shown, so a second check in the same instance does
     * nothing.
     */
    private boolean soundPromptShown = false;

    private View cardLight;
    private TextView txtLight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeMode.apply(this);
        Diag.install(this);
        Diag.log("首页 onCreate");
        setContentView(R.layout.activity_main);

        badgeVer = findViewById(R.id.badgeVer);
        txtNap = findViewById(R.id.txtNap);
        txtNight = findViewById(R.id.txtNight);
        txtWeek = findViewById(R.id.txtWeek);
        txtSound = findViewById(R.id.txtSound);
        cardSound = findViewById(R.id.cardSound);
        btnSoundGo = findViewById(R.id.btnSoundGo);

        refreshHeader();

        findViewById(R.id.cardNap).setOnClickListener(v -> onNap());
        findViewById(R.id.cardNight).setOnClickListener(v -> onNight());
        findViewById(R.id.btnSettings).setOnClickListener(v -> onSettings());
        findViewById(R.id.btnMine).setOnClickListener(v -> onMine());

        cardSound.setOnClickListener(v -> openSoundLibrary());
        btnSoundGo.setOnClickListener(v -> openSoundLibrary());

        cardLight = findViewById(R.id.cardLight);
        txtLight = findViewById(R.id.txtLight);
        cardLight.setOnClickListener(v -> onLight());
        refreshLightCard();

        findViewById(R.id.txtWeek).setOnClickListener(v ->
                startActivity(new Intent(this, LogActivity.class)));

        requestNotifyPermissionIfNeeded();

        // The callback touches views, so its body is posted with runOnUiThread; it refreshes the
        // sound card and re-checks the prompt now that the manifest is known.
        SoundLibrary.loadManifest(this, items -> runOnUiThread(() -> {
            Diag.log("音效清单就绪：" + items.size() + " 种，"
                    + "已缓存 " + (SoundLibrary.cachedBytes(this) / 1024) + " KB");
            refreshSoundCard();
            maybePromptSoundLibrary();
        }));
        // 清单回调之前先按已有状态检查一次
        maybePromptSoundLibrary();
    }

    /** 内置音效一个都没就绪、也没有导入音乐时，本会话内弹一次下载提示。 */
    private void maybePromptSoundLibrary() {
        // Prompts only when the builtin list is non-empty, none of its items is ready and nothing
        // is imported; for example 10 builtin, 0 ready and 0 imported shows the dialog, while 1
        // ready or 1 imported returns.
        int builtinTotal = SoundLibrary.builtin(this).size();
        int readyCnt = 0;
        for (SoundItem it : SoundLibrary.builtin(this)) if (SoundLibrary.isReady(this, it)) readyCnt++;
        boolean noImported = SoundLibrary.imported(this).isEmpty();
        if (builtinTotal == 0 || readyCnt > 0 || !noImported) return;
        if (soundPromptShown) return;
        soundPromptShown = true;
        String last = Store.getStr(this, "last_version_seen", "");
        String cur = Store.getVer(this);
        // Counts as an upgrade only when a version was stored before and it differs from the
        // current one; on a first install the stored value is empty, so the plain title is used.
        boolean upgraded = !last.isEmpty() && !last.equals(cur);
        // The dialog is not cancelable, so one of the two buttons must be pressed, and both record
        // the current version. The "upgraded" wording therefore shows only until the next choice.
        new AlertDialog.Builder(this)
                .setTitle(upgraded ? "音效已重制" : "下载助眠音效")
                .setMessage((upgraded ? "已升级到 v" + cur + "。\n\n" : "")
                        + "v1.3.0 把 10 种环境音全部重渲了一遍：\n"
                        + "· 响度按 LUFS 归一化，10 种之间音量一致，不会再「白噪太响、海浪太轻」\n"
                        + "· 白噪重新调了音色，不再滋滋刺耳\n"
                        + "· 新增「我的音乐」：可从手机本地导入自己的音频\n\n"
                        + "内置音效需要下载一次（共 " + builtinTotal
                        + " 种，约 3.2MB），下载后终身离线可用，之后完全不占流量。\n\n"
                        + "不下载也能用，只是会退回旧的实时合成音效。")
                .setPositiveButton("去音效库", (d, w) -> {
                    try { Store.setStr(this, "last_version_seen", cur); } catch (Throwable ignored) {}
                    openSoundLibrary();
                })
                .setNegativeButton("以后再说", (d, w) -> {
                    try { Store.setStr(this, "last_version_seen", cur); } catch (Throwable ignored) {}
                })
                .setCancelable(false)
                .show();
    }

    private void refreshSoundCard() {
        java.util.List<SoundItem> all = SoundLibrary.all(this);
        // An empty list means the manifest has not loaded yet, so only a loading hint is shown and
        // the button text is left unchanged.
        if (all.isEmpty()) {
            txtSound.setText("音效清单加载中…");
            return;
        }
        int builtinTotal = 0, builtinReady = 0, imported = 0;
        for (SoundItem it : all) {
            if (it.isBuiltin()) {
                builtinTotal++;
                if (SoundLibrary.isReady(this, it)) builtinReady++;
            } else {
                imported++;
            }
        }
        String selName = currentSoundName();
        StringBuilder sb = new StringBuilder();
        // Produces text like "内置 3/10 · 我的音乐 2 · 当前：X"; the imported part is left out when there
        // are no imported items.
        sb.append("内置 ").append(builtinReady).append("/").append(builtinTotal);
        if (imported > 0) sb.append(" · 我的音乐 ").append(imported);
        sb.append(" · 当前：").append(selName);
        txtSound.setText(sb.toString());
        // The button reads "去下载" only while no builtin sound is ready.
        btnSoundGo.setText(builtinReady == 0 ? "去下载" : "管理");
    }

    // ==== 权限引导 ====
    // Android 13+ 需要运行时申请通知权限，已授权则不再申请。
    private void requestNotifyPermissionIfNeeded() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions
            // skip the request.
            if (android.os.Build.VERSION.SDK_INT < 33) return;
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) return;
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
        } catch (Throwable t) {
            // 抛异常不影响主流程
            Diag.err("申请通知权限失败: " + t);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up anything changed on other screens (nap length, wake mode, sound choice, log)
        // when the user comes back.
        refreshHeader();
    }

    private void refreshHeader() {
        refreshSoundCard();
        refreshLightCard();
        badgeVer.setText(Store.getVer(this) + " · build " + Store.getBuild(this));
        txtNap.setText(Store.getNapMin(this) + " 分钟 · " + wakeModeName());
        txtNight.setText("明日 " + Store.getNightTime(this) + " 起床");
        txtWeek.setText(SleepLog.weekSummary(this));
    }

    private String wakeModeName() {
        // Codes 0, 1, 3 and 4 have their own labels; 2 and any unknown value fall to the default
        // "渐强唤醒".
        switch (Store.getWakeMode(this)) {
            case Store.WAKE_RING: return "铃声唤醒";
            case Store.WAKE_VIB: return "震动唤醒";
            case Store.WAKE_SILENT: return "静默唤醒";
            case Store.WAKE_NATURE: return "自然唤醒";
            default: return "渐强唤醒";
        }
    }

    // ==== 当前选择的音效名；条目不存在时直接显示其 id ====
    private String currentSoundName() {
        String sid = Store.getSoundId(this);
        SoundItem it = SoundLibrary.byId(this, sid);
        // When the stored id is not in the library (for example before the manifest loads), the
        // raw id is shown instead of a name.
        if (it == null) return sid;
        return it.name + (SoundLibrary.isReady(this, it) ? "" : "（未就绪）");
    }

    // ==== 中午睡 ====
    private void onNap() {
        int[] options = {15, 20, 30, 45, 60, 90};
        String[] labels = {"15 分钟", "20 分钟", "30 分钟", "45 分钟", "60 分钟", "90 分钟"};
        int cur = Store.getNapMin(this);
        int checked = 0;
        // When the stored length is not one of the options (say 25), checked stays 0, so
        // confirming without touching the list saves and starts 15 minutes.
        for (int i = 0; i < options.length; i++) if (options[i] == cur) checked = i;
        // Held in a one-element array so the lambdas below can change it; it starts as the
        // pre-checked option.
        final int[] sel = {options[checked]};

        new AlertDialog.Builder(this)
                .setTitle("午睡时长")
                .setSingleChoiceItems(labels, checked, (d, which) -> sel[0] = options[which])
                .setPositiveButton("确定", (d, w) -> {
                    Store.setNapMin(this, sel[0]);
                    refreshHeader();
                    // A positive minute count makes startSleep choose nap mode.
                    startSleep(sel[0]);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ==== 晚上睡：只选明早起床时间 ====
    private void onNight() {
        // 让用户选明早几点起
        final int[] h = {6};
        final int[] m = {30};
        String cur = Store.getNightTime(this);
        try {
            String[] parts = cur.split(":");
            // Keeps the 06:30 defaults if the stored value lacks a colon or is not numeric.
            h[0] = Integer.parseInt(parts[0]);
            m[0] = Integer.parseInt(parts[1]);
        } catch (Throwable ignored) {}

        // 简化：单选常见起床时间
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("明早几点起床");
        String[] labels = {"06:00", "06:30", "07:00", "07:30"};
        // Maps the stored time to the nearest listed choice: 06:00 gives 0 and any other 06:xx
        // gives 1; outside hour 6, minute 0 gives 2 and any other minute gives 3 (07:15 gives
        // 07:30, and 05:00 gives 07:00).
        int idx = h[0] == 6 ? (m[0] != 0 ? 1 : 0) : (m[0] == 0 ? 2 : 3);
        b.setSingleChoiceItems(labels, idx, (d, which) -> {
                    int[][] map = {{6, 0}, {6, 30}, {7, 0}, {7, 30}};
                    // h and m change only when a row is tapped. If "确定" is pressed with nothing
                    // tapped, the originally stored time such as 07:15 is saved back, not the
                    // highlighted row.
                    h[0] = map[which][0];
                    m[0] = map[which][1];
                })
                .setPositiveButton("确定", (d, w) -> {
                    Store.setNightTime(this, String.format("%02d:%02d", h[0], m[0]));
                    refreshHeader();
                    // Zero minutes selects night mode, whose length comes from the wake-up time.
                    startSleep(0);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void startSleep(int napMin) {
        try {
            Intent svc = new Intent(this, SleepService.class);
            // napMin>0 走定时（mode=0），否则走晚间（mode=1）
            svc.putExtra(SleepService.EXTRA_MODE, napMin > 0 ? SleepService.MODE_NAP : SleepService.MODE_NIGHT);
            svc.putExtra(SleepService.EXTRA_MINUTES, napMin);
            svc.putExtra(SleepService.EXTRA_ENDTIME, Store.getNightTime(this));
            // The service is started before the screen so playback and timing run even if the
            // activity is closed.
            startForegroundService(svc);

            Intent i = new Intent(this, SleepingActivity.class);
            i.putExtra("mode", napMin > 0 ? SleepService.MODE_NAP : SleepService.MODE_NIGHT);
            // totalMs：晚间用到起床时间的毫秒差
            long totalMs = napMin > 0
                    ? napMin * 60_000L
                    : nightDurationMs(Store.getNightTime(this));
            i.putExtra("totalMs", totalMs);

            // 检查精确闹钟与电池优化权限；提示在睡眠页打开前弹出，答复后再进睡眠页
            checkCriticalPermissions(i);
        } catch (Throwable t) {
            Diag.err("启动助眠服务失败: " + t);
            Toast.makeText(this, "启动失败，请查看故障日志", Toast.LENGTH_LONG).show();
        }
    }

    // ==== 轻音乐（自由选曲 + 可选时长）====
    private void onLight() {
        int[] mins = {30, 45, 60, 90, 120};
        String[] labels = {"30 分钟", "45 分钟", "60 分钟", "90 分钟", "120 分钟"};
        int cur = Store.getLightMin(this);
        int checked = 0;
        // As with naps, a stored length that is not listed selects 30 minutes.
        for (int i = 0; i < mins.length; i++) if (mins[i] == cur) checked = i;
        final int[] sel = {mins[checked]};

        // 当前选定曲目
        String musicName = null;
        boolean musicReady = false;
        SoundItem it = SoundLibrary.byId(this, Store.getLightMusicId(this));
        if (it != null) {
            musicName = it.name;
            musicReady = SoundLibrary.isReady(this, it);
        } else {
            // With no matching library item the raw id is shown and musicReady stays false, so the
            // "not ready" suffix is added.
            musicName = Store.getLightMusicId(this);
        }

        // 自定义视图：当前曲目与换曲目按钮
        View v = getLayoutInflater().inflate(R.layout.dialog_light, null);
        TextView txtTrack = v.findViewById(R.id.txtLightTrack);
        TextView btnChange = v.findViewById(R.id.btnLightChange);
        txtTrack.setText("曲目：" + musicName + (musicReady ? "" : "（未就绪，将自动下载/合成）"));

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("轻音乐")
                .setView(v)
                .setSingleChoiceItems(labels, checked, (d, which) -> sel[0] = mins[which])
                .setPositiveButton("开始播放", (d, w) -> {
                    Store.setLightMin(this, sel[0]);
                    refreshLightCard();
                    startLight(sel[0]);
                })
                .setNegativeButton("取消", null)
                .create();
        // Opening the track picker closes this dialog without saving the duration chosen in it;
        // after picking a track the user has to open the light card again to start.
        btnChange.setOnClickListener(vv -> {
            pickLightTrack();
            dlg.dismiss();
        });
        dlg.show();
    }

    /** 换轻音乐：弹出可用音乐列表（内置 focus 类 + 导入），选完存 lightMusicId */
    private void pickLightTrack() {
        java.util.List<SoundItem> all = SoundLibrary.all(this);
        java.util.List<SoundItem> choices = new java.util.ArrayList<>();
        for (SoundItem it : all) {
            if (!SoundLibrary.isReady(this, it)) continue;
            // && binds tighter than ||, so this keeps ready builtin items in category "focus" plus
            // every ready imported item.
            if (it.isBuiltin() && "focus".equals(it.category) || it.isImported()) {
                choices.add(it);
            }
        }
        if (choices.isEmpty()) {
            Toast.makeText(this, "还没有可用的轻音乐，先去音效库下载", Toast.LENGTH_LONG).show();
            return;
        }
        String[] names = new String[choices.size()];
        String curId = Store.getLightMusicId(this);
        // If the current track is not among the ready choices, the first entry is pre-checked.
        int checked = 0;
        for (int i = 0; i < choices.size(); i++) {
            names[i] = choices.get(i).name;
            if (choices.get(i).id.equals(curId)) checked = i;
        }
        new AlertDialog.Builder(this)
                .setTitle("选一首轻音乐")
                .setSingleChoiceItems(names, checked, (d, which) -> {
                    // Choosing a row saves it and closes the list right away, with no confirm
                    // step.
                    Store.setLightMusicId(this, choices.get(which).id);
                    d.dismiss();
                    Toast.makeText(this, "轻音乐曲目：" + names[which], Toast.LENGTH_SHORT).show();
                    refreshLightCard();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void startLight(int minutes) {
        try {
            Intent svc = new Intent(this, SleepService.class);
            svc.putExtra(SleepService.EXTRA_MODE, SleepService.MODE_LIGHT);
            svc.putExtra(SleepService.EXTRA_MINUTES, minutes);
            startForegroundService(svc);
            Intent i = new Intent(this, SleepingActivity.class);
            i.putExtra("mode", SleepService.MODE_LIGHT);
            // totalMs uses the same minute count sent to the service, so 45 minutes gives
            // 2,700,000 ms.
            i.putExtra("totalMs", minutes * 60_000L);
            startActivity(i);
        } catch (Throwable t) {
            Diag.err("启动轻音乐失败: " + t);
            Toast.makeText(this, "启动失败，请查看故障日志", Toast.LENGTH_LONG).show();
        }
    }

    private void refreshLightCard() {
        // Guards the call made from refreshHeader during onCreate, before txtLight is assigned.
        if (txtLight == null) return;
        SoundItem it = SoundLibrary.byId(this, Store.getLightMusicId(this));
        String name = it == null ? Store.getLightMusicId(this) : it.name;
        txtLight.setText(name + " · " + Store.getLightMin(this) + " 分钟");
    }

    // ==== 工具 ====
    private long nightDurationMs(String endTime) {
        try {
            String[] p = endTime.split(":");
            int h = Integer.parseInt(p[0]);
            int mi = Integer.parseInt(p[1]);
            java.util.Calendar today = java.util.Calendar.getInstance();
            // Builds today's date at the target hour and minute, with seconds and milliseconds
            // cleared.
            today.set(java.util.Calendar.HOUR_OF_DAY, h);
            today.set(java.util.Calendar.MINUTE, mi);
            today.set(java.util.Calendar.SECOND, 0);
            today.set(java.util.Calendar.MILLISECOND, 0);
            long t = today.getTimeInMillis();
            long now = System.currentTimeMillis();
            // A time already past (or exactly now) moves to tomorrow: at 23:00 with a 06:30
            // target, today's 06:30 is past, so 24 h is added and the result is 7.5 h.
            if (t <= now) t += 24L * 60 * 60 * 1000;
            return t - now;
        } catch (Throwable t) {
            // Any parse failure, such as a missing minute part, falls back to 7 hours.
            return 7L * 60 * 60 * 1000; // 默认 7 小时
        }
    }

    /**
     * 检查精确闹钟与电池优化白名单，缺任一项就弹窗提示去设置。
     */
    private void checkCriticalPermissions(Intent sleeping) {
        try {
            boolean alarmOk = AlarmGuard.canScheduleExact(this);
            boolean battOk  = AlarmGuard.isIgnoringBatteryOptimizations(this);
            // The dialog appears only when at least one of the two checks fails, and it lists only
            // the failing ones; otherwise the sleeping screen opens at once.
            if (alarmOk && battOk) { startActivity(sleeping); return; }

            StringBuilder sb = new StringBuilder();
            if (!alarmOk) sb.append("· 未允许精确闹钟，息屏后可能延迟唤醒\n");
            if (!battOk)  sb.append("· 未加入电池优化白名单，系统可能杀掉后台\n");
            sb.append("\n建议现在去设置里打开。");
            new AlertDialog.Builder(this)
                    .setTitle("可能叫不醒你")
                    .setMessage(sb.toString())
                    // The settings page opens over the sleeping screen, so back returns to it.
                    .setPositiveButton("去设置", (d, w) -> { startActivity(sleeping); openSettings(); })
                    .setNegativeButton("稍后", (d, w) -> startActivity(sleeping))
                    .setCancelable(false)
                    .show();
        } catch (Throwable t) {
            Diag.err("权限检查失败: " + t);
        }
    }

    private void openSettings() {
        // 优先跳电池白名单（已在白名单则跳精确闹钟）；系统不支持就落到应用详情
        try {
            // Asks the system to exempt this package from battery optimization, or, when it is
            // exempt already, to allow exact alarms; if no activity can handle that request, the
            // app details page is opened instead.
            Intent it = new Intent(AlarmGuard.isIgnoringBatteryOptimizations(this)
                    ? android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                    : android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    android.net.Uri.parse("package:" + getPackageName()));
            startActivity(it);
            return;
        } catch (Throwable ignored) {}
        try {
            Intent it = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:" + getPackageName()));
            startActivity(it);
        } catch (Throwable t) {
            Diag.err("跳设置失败: " + t);
        }
    }

    /**
     * Errors are logged and shown as a short toast, so a failed launch never crashes the home
     * screen; the two handlers below follow the same pattern.
     */
    private void openSoundLibrary() {
        try {
            startActivity(new Intent(this, SoundLibraryActivity.class));
        } catch (Throwable t) {
            Diag.err("打开音效库失败: " + t);
            Toast.makeText(this, "打开音效库失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void onSettings() {
        try {
            startActivity(new Intent(this, SettingsActivity.class));
        } catch (Throwable t) {
            Diag.err("打开设置页失败: " + t);
            Toast.makeText(this, "打开设置页失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void onMine() {
        try {
            startActivity(new Intent(this, MineActivity.class));
        } catch (Throwable t) {
            Diag.err("打开我的页面失败: " + t);
            Toast.makeText(this, "打开我的页面失败", Toast.LENGTH_SHORT).show();
        }
    }
}
