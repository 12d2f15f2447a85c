/*
 * Drives a sleep-sound session as a timeline of phases, each fading volume linearly between two
 * percentages while naming which sounds to play. The static curve builders produce phase arrays;
 * start() hands one to the engine, which applies the first phase's sounds to the SoundSink. It
 * then polls every 100 ms on the main thread to set gain, report progress through Cb and advance
 * phases. pause()/resume() freeze and shift the timeline, and skipToWake() jumps to a shortened
 * final phase. User overrides from setBaseSound/setAuxSound replace each phase's own sound choices
 * whenever a phase is applied.
 */
package com.zalsaro.somnus;

import android.os.Handler;
import android.os.Looper;

/** 节律引擎：按时间线切换音效与音量 */
public class RhythmEngine {

    /**
     * Both callbacks run on the main looper; onTick's gain is already scaled by volMax and
     * remainMs covers all remaining phases, not just the current one.
     */
    public interface Cb {
        void onTick(int phaseIdx, Phase phase, float gain, long remainMs);
        void onFinish();
    }

    /**
     * One timeline segment whose volume moves linearly from fromPct to toPct over durationMs,
     * playing noiseId with mixId blended at mixRatio.
     */
    public static class Phase {
        public final long durationMs;
        public final int fromPct, toPct;      // 音量百分比
        public final String noiseId;
        public final String mixId;            // 混音叠加（可 null）
        public final float mixRatio;
        public final String label;
        public Phase(long durationMs, int fromPct, int toPct, String noiseId, String mixId, float mixRatio, String label) {
            this.durationMs = durationMs; this.fromPct = fromPct; this.toPct = toPct; this.noiseId = noiseId;
            this.mixId = mixId; this.mixRatio = mixRatio; this.label = label;
        }
    }

    /** 小睡曲线：按总分钟数生成四段（入睡→浅睡→预醒→唤醒），终点 100% */
    public static Phase[] napCurve(int totalMin) { return napCurve(totalMin, false); }
    /** 轻唤醒：唤醒段压缩到 ≤3min，省出的时间补给浅睡维持，终点仅 70% */
    public static Phase[] napCurve(int totalMin, boolean lightWake) {
        long min = totalMin;
        // Each share scales with total minutes: for 30 min, p12 = 180 s, p3 = 1020 s and p4 = 420
        // s, and the floors keep very short naps from producing near-zero phases.
        long p12 = Math.max(min * 180_000L / 30, 5_000L);
        long p3 = Math.max(min * 1_020_000L / 30, 10_000L);
        long p4 = Math.max(min * 420_000L / 30, 5_000L);
        // For 30 min the wake phase gets 1800 s - 1620 s = 180 s; when floors make rest negative
        // (e.g. totalMin 0), wake is forced to 5 s, so the curve runs longer than requested.
        long rest = min * 60_000L - p12 - p3 - p4;    // 剩余 = 唤醒段
        long wake = rest >= 5_000L ? rest : 5_000L;
        long p5;
        // Light wake caps the wake phase at 3 min and moves the excess into p3. For 60 min, wake
        // is 360 s, so p5 = 180 s and p3 grows from 2040 s to 2220 s, keeping the total at 60 min.
        if (lightWake) {
            p5 = Math.min(wake, 180_000L);
            if (p5 < 60_000L) p5 = Math.min(wake, 60_000L);
            p3 += wake - p5;
        } else {
            p5 = wake;
        }
        int endPct = lightWake ? 70 : 100;
        return new Phase[]{
            new Phase(p12, 40, 65, "pink", null, 0f, "入睡引导"),
            new Phase(p3, 65, 45, "pink", null, 0f, "浅睡维持"),
            new Phase(p4, 45, 25, "pink", "night", 0.18f, "自然预醒"),
            new Phase(p5, 25, endPct, "night", "pink", 0.30f, lightWake ? "自然唤醒" : "强唤醒"),
        };
    }

    /** 夜间助眠：按目标总时长生成阶段曲线（入睡→深睡→浅睡→唤醒） */
    public static Phase[] nightCurve(long totalMs) {
        // For 8 h (28,800,000 ms): p1 = 1,152,000, p5 = 1,440,000, p4 = 864,000, and p2 takes the
        // remaining 25,344,000, so the sum matches unless the minimums push it over.
        long p1 = Math.max(totalMs * 4 / 100, 60_000L);
        long p5 = Math.max(totalMs * 5 / 100, 120_000L);
        long p4 = Math.max(totalMs * 3 / 100, 60_000L);
        long p2 = Math.max(totalMs - p1 - p4 - p5, 60_000L);
        return new Phase[]{
            new Phase(p1, 35, 55, "pink", null, 0f, "入睡引导"),
            new Phase(p2, 55, 40, "brown", null, 0f, "深睡维持"),
            new Phase(p4, 40, 20, "brown", null, 0f, "浅睡过渡"),
            new Phase(p5, 20, 0, "brown", null, 0f, "静默唤醒"),
        };
    }

    private final SoundSink sink;
    private final Cb cb;
    /**
     * Bound to the main looper, so tick, the callbacks and SoundSink gain changes all happen on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Phase[] phases;
    private int cur = 0;
    /**
     * Wall-clock start of the current phase; resume() shifts it forward by the paused span so
     * elapsed-in-phase excludes pauses.
     */
    private long phaseStart = 0;
    private boolean running = false, paused = false;
    private long pausedAt = 0, pausedTotalMs = 0;   // 暂停时刻与累计暂停时长
    private int volMax = Store.DEF_VOL_MAX;                        // 用户音量上限（百分比）
    private long totalMs = 0;                       // 当前曲线总时长（ms）

    // 用户自选主底噪与叠加（非 null 时覆盖阶段设定）
    private String baseId = null;
    private String auxBaseId = null;
    private float auxBaseRatio = 0f;

    /** 设置主底噪基底（null 恢复跟随曲线） */
    public void setBaseSound(String id) { this.baseId = (id == null || id.isEmpty()) ? null : id; }

    /** 设置用户选定的混音叠加（null/比例≤0.01 = 跟随曲线；否则混入该白噪音） */
    public void setAuxSound(String id, float ratio) {
        // A ratio of 0.01 or less counts as no overlay, clearing both id and ratio so the phase's
        // own mix is used again.
        this.auxBaseId = (id == null || id.isEmpty() || ratio <= 0.01f) ? null : id;
        this.auxBaseRatio = this.auxBaseId == null ? 0f : ratio;
    }

    /**
     * User choices win over the phase's settings; they take effect only when applyPhase runs (at
     * start, on phase change or on skip).
     */
    private String effectiveMain(Phase ph) { return baseId != null ? baseId : ph.noiseId; }
    private String effectiveAuxId(Phase ph) { return auxBaseId != null ? auxBaseId : ph.mixId; }
    private float effectiveAuxRatio(Phase ph) { return auxBaseId != null ? auxBaseRatio : ph.mixRatio; }

    public RhythmEngine(SoundSink sink, Cb cb) { this.sink = sink; this.cb = cb; }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            long now = System.currentTimeMillis();
            long inPhase = now - phaseStart;
            Phase p = phases[cur];
            // A zero-length phase is treated as already complete, so it jumps straight to toPct
            // and advances on this same tick.
            float frac = p.durationMs <= 0 ? 1f : (float) inPhase / p.durationMs;
            if (frac > 1f) frac = 1f;
            float k = curveGain(p.fromPct, p.toPct, frac) * (volMax / 100f);
            sink.setGain(k);
            if (cb != null) {
                long remain = p.durationMs - inPhase;
                // Adds the full durations of all later phases to what is left of the current one.
                for (int i = cur + 1; i < phases.length; i++) remain += phases[i].durationMs;
                cb.onTick(cur, p, k, remain);
            }
            if (inPhase >= p.durationMs) {
                cur++;
                // The new phase starts at this tick's time, so any overshoot past the old phase's
                // end (up to one 100 ms interval) is dropped rather than carried over.
                phaseStart = now;
                if (cur >= phases.length) {
                    running = false; handler.removeCallbacks(tick);
                    if (cb != null) cb.onFinish();
                    return;
                }
                applyPhase(phases[cur]);
            }
            handler.postDelayed(this, 100);
        }
    };

    /**
     * 音量曲线：线性插值百分比，钳到 [0,100] 后开方换算为增益。
     */
    public static float curveGain(int fromPct, int toPct, float frac) {
        // Example: 40→65% at frac 0.5 gives 52.5%, gain sqrt(0.525) ≈ 0.725, and with volMax 70
        // the sink receives about 0.507.
        float pct = fromPct + (toPct - fromPct) * frac;
        if (pct < 0f) pct = 0f;
        if (pct > 100f) pct = 100f;
        return (float) Math.sqrt(pct / 100f);
    }

    public void start(Phase[] phases) {
        // Stopping first clears pause state and any pending tick, so restarting never leaves two
        // tick loops running.
        stop();
        if (phases == null || phases.length == 0) return;
        this.phases = phases;
        this.cur = 0;
        this.totalMs = 0;
        for (Phase p : phases) totalMs += p.durationMs;
        running = true;
        phaseStart = System.currentTimeMillis();
        applyPhase(phases[0]);
        handler.removeCallbacks(tick);
        handler.post(tick);
        Diag.log("节律引擎启动，共 " + phases.length + " 段，总时长 " + (totalMs/60000) + " 分钟"
                + "，主音效 " + (baseId != null ? baseId + "（用户选定）" : "跟随曲线")
                + "，叠加 " + (auxBaseId != null ? auxBaseId + " " + (int)(auxBaseRatio * 100) + "%（用户选定）" : "跟随曲线"));
    }

    private void applyPhase(Phase p) {
        sink.setMain(effectiveMain(p));
        sink.setAux(effectiveAuxId(p), effectiveAuxRatio(p));
        Diag.log("进入阶段：" + p.label + " 音量 " + p.fromPct + "%→" + p.toPct + "%");
    }

    public void stop() {
        running = false; paused = false; pausedTotalMs = 0; handler.removeCallbacks(tick);
    }

    /** 暂停：冻结倒计时与音量驱动，记录暂停时刻（恢复时顺延 phaseStart 校正） */
    public void pause() {
        if (!running || paused) return;
        paused = true; pausedAt = System.currentTimeMillis();
        handler.removeCallbacks(tick);
        Diag.log("节律引擎已暂停，倒计时冻结");
    }

    /** 恢复：把暂停期间流逝的时间计入 phaseStart，倒计时与音量曲线无缝衔接 */
    public void resume() {
        if (!running || !paused) return;
        // A negative span, from the clock moving backwards, is treated as zero so the timeline
        // never moves back.
        long e = System.currentTimeMillis() - pausedAt;
        if (e < 0) e = 0;
        phaseStart += e; pausedTotalMs += e;
        paused = false;
        handler.removeCallbacks(tick); handler.post(tick);
        Diag.log("节律引擎已恢复，倒计时顺延 " + (e / 1000) + " 秒");
    }

    /** 还剩多少毫秒 */
    public long remainMs() {
        if (phases == null || cur >= phases.length) return 0;
        // Uses the wall clock directly, so while paused this keeps shrinking until resume() shifts
        // phaseStart.
        long r = phases[cur].durationMs - (System.currentTimeMillis() - phaseStart);
        for (int i = cur + 1; i < phases.length; i++) r += phases[i].durationMs;
        return r > 0 ? r : 0;
    }

    /**
     * 跳过剩余阶段：把当前位置截到最后的唤醒阶段，并缩到 10-20 秒内渐强到 100% 后结束。
     */
    public void skipToWake() {
        if (phases == null || cur >= phases.length) return;
        int last = phases.length - 1;
        Phase lp = phases[last];
        // A third of the final phase, clamped into 10–20 s, e.g. 180 s gives 20 s and 24 s gives
        // 10 s.
        long wakeMs = Math.max(10_000L, Math.min(20_000L, lp.durationMs / 3));
        int newFrom = lp.fromPct;
        // Always 100, so a fade-to-silence ending such as nightCurve's 20→0 becomes a rise from
        // 20 to 100.
        int newTo = 100;
        // Overwrites the last slot of the array passed to start(), which is stored without
        // copying, while totalMs keeps the original sum.
        phases[last] = new Phase(wakeMs, newFrom, newTo, lp.noiseId, lp.mixId, lp.mixRatio, lp.label);
        cur = last;
        // While paused the wake phase starts at the pause, so resume's shift makes it begin then.
        phaseStart = paused ? pausedAt : System.currentTimeMillis();
        applyPhase(phases[last]);
        Diag.log("跳过剩余阶段，" + (wakeMs/1000) + " 秒内渐强到 100% 后结束");
    }

    public int currentPhase() { return cur; }
    public boolean isPaused() { return paused; }
    public boolean isRunning() { return running; }
    public long pausedTotalMs() { return pausedTotalMs; }
    /**
     * Picked up by the next tick, so a change is heard within about 100 ms.
     */
    public void setVolMax(int vMax) { this.volMax = vMax; }
    public long totalMs() { return totalMs; }
}
