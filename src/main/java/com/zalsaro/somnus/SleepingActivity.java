/*
 * Shows a running sleep session by polling static fields on SleepService every 500 ms while the
 * page is in front, and draws the remaining time, a progress bar and a stage description for mode
 * 0, mode 2 or any other mode. onCreate reads the mode and total length from the intent, falling
 * back to stored minutes. onResume re-syncs the pause flag and starts the tick, and onPause stops
 * it. The buttons hand pause, abort and volume to SleepService calls, and skip goes out as a
 * broadcast, so this page never changes the countdown itself.
 */
package com.zalsaro.somnus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 「睡眠中」页面：实时进度、阶段说明、音量、暂停、唤醒/叫醒(跳过)。
 */
public class SleepingActivity extends AppCompatActivity {

    private TextView txtMode, txtRemain, txtPhase, txtStage, txtState, txtVol, btnPlayPause;
    private ProgressBar prog;
    private SeekBar volSeek;
    private final Handler h = new Handler(Looper.getMainLooper());
    private long totalMs = 0;
    private int mode = SleepService.MODE_NAP;
    private boolean localPaused = false;
    private int zeroCount=0;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        ThemeMode.apply(this);
        Diag.install(this);
        setContentView(R.layout.activity_sleeping);
        txtMode = findViewById(R.id.txtSleepMode);
        txtRemain = findViewById(R.id.txtRemain);
        txtPhase = findViewById(R.id.txtPhase);
        txtStage = findViewById(R.id.txtStageList);
        txtState = findViewById(R.id.txtState);
        txtVol = findViewById(R.id.txtVol);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        prog = findViewById(R.id.progPhase);
        volSeek = findViewById(R.id.volSeek);

        mode = getIntent() != null ? getIntent().getIntExtra("mode", SleepService.MODE_NAP) : SleepService.MODE_NAP;
        totalMs = getIntent() != null ? getIntent().getLongExtra("totalMs", 0) : 0;
        // With no positive length in the intent, mode 0 uses the stored nap minutes, mode 2 the
        // stored light-music minutes and any other mode a fixed seven hours (25,200,000 ms). This
        // total only serves as the progress denominator.
        if (totalMs <= 0) totalMs = mode == SleepService.MODE_NAP ? Store.getNapMin(this) * 60000L : (mode == SleepService.MODE_LIGHT ? Store.getLightMin(this) * 60000L : 7 * 3600000L);
        txtMode.setText(mode == SleepService.MODE_NAP ? "午睡中" : (mode == SleepService.MODE_LIGHT ? "轻音乐中" : "晚安中"));
        if (mode == SleepService.MODE_LIGHT) { // 轻音乐：不做叫醒，隐藏该钮
            findViewById(R.id.btnSkip).setVisibility(View.GONE);
        }

        int vol = Store.getVolMax(this); volSeek.setProgress(vol); txtVol.setText(vol+"%");
        volSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // Only user drags (u true) reach the service. The setProgress call above also fires
            // this listener, but it only updates the label.
            @Override public void onProgressChanged(SeekBar b,int p,boolean u){ txtVol.setText(p+"%"); if(u) SleepService.setVolume(SleepingActivity.this,p); }
            @Override public void onStartTrackingTouch(SeekBar b){} @Override public void onStopTrackingTouch(SeekBar b){}
        });

        // The local copy drives the button label; a click flips it before telling the service.
        localPaused = SleepService.isPaused;
        btnPlayPause.setText(localPaused?"继续":"暂停");
        btnPlayPause.setOnClickListener(v -> {
            localPaused=!localPaused;
            btnPlayPause.setText(localPaused?"继续":"暂停");
            txtState.setText(localPaused?"已暂停 · 倒计时已冻结":"播放中");
            SleepService.togglePause(SleepingActivity.this, localPaused);
            Toast.makeText(this, localPaused?"已暂停，回来点「继续」":"已继续，倒计时顺延", Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.btnStop).setOnClickListener(v -> {
            SleepService.abort(this);
            toast(mode==SleepService.MODE_LIGHT?"已结束轻音乐":"已结束助眠"); finish();
        });
        findViewById(R.id.btnSkip).setOnClickListener(v -> { skipToWake(); toast("正在唤醒…"); });   // 唤醒 / 叫醒
    }

    /**
     * Removing before posting keeps a single tick chain even if onResume runs twice without
     * onPause.
     */
    @Override protected void onResume() { super.onResume(); if (SleepService.isPaused != localPaused){ localPaused=SleepService.isPaused; btnPlayPause.setText(localPaused?"继续":"暂停"); } h.removeCallbacks(tick); h.post(tick); }
    @Override protected void onPause() { super.onPause(); h.removeCallbacks(tick); }

    private final Runnable tick = new Runnable() { @Override public void run() {
        long left = SleepService.remainMs;
        // A stopped service closes the page at once, before any zero counting.
        if (!SleepService.isRunning) { finish(); return; }
        // If the remaining time stays at or below zero for more than 10 straight ticks (over about
        // 5 s) while the service still reports running, the page closes itself. Any positive
        // reading resets the count.
        if (left<=0){ if(++zeroCount>10){ Diag.log("睡眠页：剩余时间为 0 且服务未收尾，强制返回"); finish(); return; } } else zeroCount=0;
        update(left); h.postDelayed(this, 500);
    }};

    private void update(long leftMs) {
        long sec = leftMs/1000, m = sec/60, s = sec%60;
        txtRemain.setText(String.format("%02d:%02d", m, s));
        txtPhase.setText(SleepService.phaseLabel);
        // Shows the elapsed share. For example, a total of 1,800,000 ms with 450,000 ms left gives
        // 1,350,000*100/1,800,000 = 75. Clamping keeps a remaining time above the total, or below
        // zero, on a valid bar.
        int pct = totalMs>0 ? (int)(((totalMs-leftMs)*100)/totalMs) : 0;
        if (pct<0) pct=0; if (pct>100) pct=100; prog.setProgress(pct);
        if (SleepService.isPaused) txtState.setText("已暂停 · 倒计时已冻结"); else txtState.setText("播放中");
        if (mode==SleepService.MODE_LIGHT){ // 轻音乐：无入睡/唤醒阶段
            txtStage.setText("轻音乐播放中 · 恒定音量，不走入睡/唤醒曲线\n时间到自动淡出停止，不响铃不震动");
        } else if (mode==SleepService.MODE_NAP){
            txtStage.setText(napStageText());
        } else {
            txtStage.setText("① 入睡引导 4% → 低频掩蔽，帮助入睡\n② 深睡维持 78% → 遮蔽环境噪声，睡得沉\n③ 浅睡过渡 3% → 渐渐变浅，为起床做准备\n④ 静默唤醒 5% → 不吵醒你，只亮屏提示");
        }
    }

    /**
     * 午睡各段时长随午睡总长按比例缩放（各段有下限）：
     * ① 入睡 3/30 → ② 浅睡 17/30 → ③ 自然预醒 7/30 → ④ 唤醒取余量（自然唤醒时唤醒段最多 3 分钟，多出部分并入 ②）。
     */
    private String napStageText(){
        // A 60-minute nap gives 6, 34 and 14 minutes, leaving 6 for wake. With natural wake, wake
        // is cut to 3 minutes and the other 3 go to stage two (37). A 30-minute nap gives 3, 17, 7
        // and 3, and natural wake moves nothing.
        long napMs = Store.getNapMin(this)*60000L;
        boolean natural = Store.getWakeMode(this)==Store.WAKE_NATURE;
        long fallAsleep = Math.max(napMs*3/30, 5000L);
        long lightSleep = Math.max(napMs*17/30, 10000L);
        long preWake = Math.max(napMs*7/30,  5000L);
        long wake= napMs - fallAsleep - lightSleep - preWake;
        // Wake is raised to 5 s when the other stages use up the total, so the listed times can
        // add up to more than the nap.
        if (wake < 5000L) wake = 5000L;
        if (natural){ long f = Math.min(wake, 3*60000L); if (f < 60000L) f = Math.min(wake, 60000L); lightSleep += wake - f; wake = f; }
        return "① 入睡引导 "+dur(fallAsleep)+" → 低频掩蔽，帮助入睡\n"
            + "② 浅睡维持 "+dur(lightSleep)+" → 锁定浅睡层，醒后不昏沉\n"
            + "③ 自然预醒 "+dur(preWake)+" → 渐渐变浅，降低起床的昏沉感\n"
            + (natural ? "④ 自然唤醒 "+dur(wake)+" → 音效缓缓推强后淡出，只发通知，不响铃不震动"
                      : "④ 强唤醒 "+dur(wake)+" → 准点叫醒，醒后最清醒");
    }
    private static String dur(long ms){
        // Rounds to whole seconds first, so 89,600 ms shows as "1 分 30 秒" and 30,000 ms as "30 秒".
        long sec = Math.round(ms/1000.0);
        if (sec < 60) return sec+" 秒";
        long mn = sec/60, rs = sec%60; return rs==0 ? mn+" 分钟" : mn+" 分 "+rs+" 秒";
    }

    private void skipToWake() {
        // 发广播给服务，提前推进到唤醒阶段
        try {
            Intent it = new Intent(SleepService.ACTION_SKIP);
            // Restricts delivery to receivers in this app. A failure is only logged, and the toast
            // still shows.
            it.setPackage(getPackageName());
            sendBroadcast(it);
        } catch (Throwable t) {
            Diag.err("跳过阶段失败: " + t);
        }
    }

    private void toast(String s){ Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
