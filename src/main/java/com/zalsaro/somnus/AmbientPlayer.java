/*
 * Plays one looping main ambient track with an optional second looping track mixed under it, and
 * all volume work runs as 16 ms ticks posted to a main-looper Handler. The public setters record
 * mainId, auxId, auxRatio and gain. Once started, they call applyMain and applyAux, which load
 * local files into MediaPlayers, or switch to the NoiseSynth fallback when the main file is
 * absent. Every volume change goes through applyVolumes, which reads the shared gain, the
 * crossfade progress and the aux fade progress. Those progress fields use a negative value to mean
 * idle, and stop, pause and resume cancel or repost the tick Runnables to keep them consistent.
 */
package com.zalsaro.somnus;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * 环境音播放器：主音效（播放本地音频文件，自动循环 + 切换时交叉淡入淡出）
 * + 叠加音效（第二路音轨，音量 = 全局音量 × 自身占比，与主音效同时播放混音）。
 *
 *  - 文件已下载时用 MediaPlayer 循环播放本地音频文件；
 *  - 文件未下载时降级到 NoiseSynth 实时合成；
 *  - 切换主音效走交叉淡入淡出；
 *  - 主音效 == 叠加音效时忽略叠加。
 */
public class AmbientPlayer implements SoundSink {
    /**
     * Application context rather than the caller's context; it is used only to look up sound
     * files.
     */
    private final Context app;
    /**
     * All three fade ticks run on this handler, and each reposts itself every 16 ms until its
     * progress reaches 1.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    /** 降级合成（始终存在，文件缺失时启用） */
    private final NoiseSynth fallback = new NoiseSynth();
    /**
     * While true, the main sound comes from the synth, no MediaPlayer is held, and gain and the
     * overlay mix go to fallback instead.
     */
    private boolean usingFallback = false;

    /** 当前主音效播放器（正在放的） */
    private MediaPlayer cur;
    /** 即将淡入的下一段（主音效切换时） */
    private MediaPlayer nxt;
    /** 当前叠加音效播放器（第二路音轨，可为 null） */
    private MediaPlayer aux;

    /** 对应的本地文件，用于判断是否需要重载 */
    private File curFile;
    /**
     * File being loaded into nxt during a crossfade; it moves into curFile when the fade
     * completes.
     */
    private File nxtFile;
    private File auxFile;

    private String mainId = "pink";
    /**
     * A null auxId together with auxRatio 0 means no overlay; ratios at or below 0.01 are treated
     * as off everywhere.
     */
    private String auxId = null;
    private float auxRatio = 0f;
    private float gain = 0.3f;
    private boolean started = false;
    private boolean paused = false;        // 播放暂停态（与 started 独立：stop 清零，pause 保留可恢复）

    /** 主音效淡入淡出进度 0→1 */
    private float fadeT = -1f;
    /** 叠加音效独立淡入进度 0→1（叠加独立淡入，不做交叉） */
    private float auxFadeT = -1f;

    /** 播放开始时全局音量淡入时长（毫秒）。为 0 即不淡入（默认）。 */
    private long fadeInMs = 0;
    /** 淡入目标音量（start 时被置为期望的全局音量，淡入阶段经 target × 进度 得到实时音量）。 */
    private float fadeInTarget = 1f;
    /** 淡入进度 0→1；<0 表示未在淡入。完成后 gain 复位为 target。 */
    private float fadeInT = -1f;

    /**
     * Startup fade: each tick adds 16/fadeInMs to the progress and sets gain to target times
     * progress. For example, fadeInMs 800 gives 0.02 per tick, about 50 ticks, and a target of 0.3
     * is at 0.15 by the 25th tick.
     */
    private final Runnable fadeInTick = new Runnable() {
        @Override public void run() {
            // A tick still queued after stop or pause has reset the progress to -1 exits without
            // touching gain.
            if (fadeInT < 0) return;
            fadeInT += 16f / fadeInMs;
            if (fadeInT >= 1f) {
                fadeInT = -1f;
                gain = fadeInTarget;            // 收敛到目标，保证全局音量被精确复位
                applyVolumes();
                return;
            }
            gain = fadeInTarget * fadeInT;
            applyVolumes();
            h.postDelayed(this, 16);
        }
    };

    /**
     * Crossfade tick: the progress grows by 16/450 per tick, so a switch takes about 29 ticks. At
     * the end the old player is released, nxt becomes cur, and volumes are reapplied so it carries
     * the full gain.
     */
    private final Runnable fadeTick = new Runnable() {
        @Override public void run() {
            if (fadeT < 0) return;
            fadeT += 16f / FADE_MS;
            if (fadeT >= 1f) {
                release(cur);
                cur = nxt; curFile = nxtFile;
                nxt = null; nxtFile = null; fadeT = -1f;
                applyVolumes();
                try { if (cur != null) cur.start(); } catch (Throwable t) { Diag.err("切换后启动失败: " + t); }
                Diag.log("已切换到环境音 " + mainId);
                return;
            }
            applyVolumes();
            // 确保下一段已在播放
            if (nxt != null) {
                // applyMain only prepares nxt; it is started here after applyVolumes has already
                // set its volume near zero, about gain × 0.056 on the first tick.
                try { if (!nxt.isPlaying()) nxt.start(); } catch (Throwable ignored) {}
            }
            h.postDelayed(this, 16);
        }
    };

    /**
     * The aux fade-in uses the same 450 ms step as the crossfade but ends with auxFadeT parked at
     * 1, which applyVolumes treats like idle (factor 1).
     */
    private final Runnable auxFadeTick = new Runnable() {
        @Override public void run() {
            if (auxFadeT < 0) return;
            auxFadeT += 16f / FADE_MS;
            if (auxFadeT >= 1f) { auxFadeT = 1f; applyVolumes(); return; }
            applyVolumes();
            h.postDelayed(this, 16);
        }
    };

    private static final long FADE_MS = 450;

    public AmbientPlayer(Context ctx) { this.app = ctx.getApplicationContext(); }

    // ===== SoundSink 公开接口 =====

    @Override public void setMain(String soundId) {
        if (soundId == null) soundId = "pink";
        // Skips reloading when the same id is already playing from a file or from the synth.
        // Before start, or after stop, neither is active, so the id is stored again.
        if (soundId.equals(mainId) && (cur != null || usingFallback)) return;
        mainId = soundId;
        // 主音效不能与叠加同 id，此处兜底再清一次
        if (auxId != null && auxId.equals(mainId)) clearAux();
        // Before start only the id is recorded; start() loads it later.
        if (started) applyMain();
    }

    @Override public void setAux(String id, float ratio) {
        // The ratio is clamped to [0,1], and anything at or below 0.01 then counts as removing the
        // overlay.
        if (ratio < 0) ratio = 0; if (ratio > 1) ratio = 1;
        if (id == null || id.isEmpty() || ratio <= 0.01f) {
            auxId = null; auxRatio = 0f;
            clearAux();
            return;
        }
        // 主音效 == 叠加音效 → 忽略叠加
        if (id.equals(mainId)) {
            Diag.log("叠加音效与主音效相同（" + id + "），已忽略");
            auxId = null; auxRatio = 0f;
            clearAux();
            return;
        }
        // Same id with a ratio change under 0.005 leaves the player untouched and only refreshes
        // volumes, so small slider moves do not rebuild it.
        if (id.equals(auxId) && Math.abs(ratio - auxRatio) < 0.005f) { applyVolumes(); return; }
        auxId = id; auxRatio = ratio;
        if (started) applyAux();
    }

    @Override public void setGain(float g) {
        if (g < 0) g = 0; if (g > 1) g = 1;
        gain = g;
        applyVolumes();
    }

    @Override public void start() {
        if (started) return;
        started = true;
        applyMain();
        applyAux();
    }

    /** 开始播放，可同时指定主音效 id */
    public void start(String soundId) {
        // Unlike start(), this runs even when already started, so a repeated call reloads the
        // tracks and, with a fade-in set, restarts the fade from zero.
        if (soundId == null) soundId = "pink";
        mainId = soundId;
        if (auxId != null && auxId.equals(mainId)) clearAux();
        started = true;
        // 淡入：从 0 音量起、按 fadeInMs 爬升到期望 gain；启动音轨后立即降到 0 再由 tick 抬升，
        //       并取消上一次尚在进行的淡入（即第二次 start 不会叠加淡入）。
        if (fadeInMs > 0) {
            // A fade-in still ramping keeps its target, so a repeated start does not aim lower.
            if (fadeInT < 0) fadeInTarget = gain;   // targetGain（期望的全局音量）
            gain = 0f;             // 起音归零（杜绝爆音）
            // Because gain is zero here, a first-time cur starts silent and the aux player is
            // scaled to zero too.
            applyMain();           // 切到目标音轨
            applyAux();
            h.removeCallbacks(fadeInTick);
            fadeInT = 0f;
            h.postDelayed(fadeInTick, 16);   // 首个 tick 把原音量抬起
        } else {
            applyMain();
            applyAux();
        }
    }

    @Override public void stop() {
        // Afterwards setMain and setAux only record ids until the next start.
        started = false;
        paused = false;
        h.removeCallbacks(fadeTick);
        h.removeCallbacks(auxFadeTick);
        h.removeCallbacks(fadeInTick);
        // A fade-in cut short leaves gain at its target, as pause does.
        if (fadeInT >= 0) gain = fadeInTarget;
        fadeT = -1f; auxFadeT = -1f; fadeInT = -1f;
        release(nxt); nxt = null; nxtFile = null;
        release(cur); cur = null; curFile = null;
        release(aux); aux = null; auxFile = null;
        usingFallback = false;
        try { fallback.stop(); } catch (Throwable ignored) {}
    }

    /** 暂停当前播放（保留播放状态，可恢复）。 */
    public void pause() {
        if (!started || paused) return;
        paused = true;
        h.removeCallbacks(fadeTick);
        h.removeCallbacks(auxFadeTick);
        // 终止残留的起始淡入并复位到目标音量，避免后续 resume 拿到 0 音量。
        if (fadeInT >= 0) { h.removeCallbacks(fadeInTick); fadeInT = -1f; gain = fadeInTarget; applyVolumes(); }
        // fadeT and auxFadeT are kept, with only their ticks removed, so resume can continue a
        // crossfade or aux fade from where it stopped.
        pauseMp(cur); pauseMp(nxt); pauseMp(aux);
        // The synth is muted through its gain rather than stopped; resume restores it with the
        // current gain.
        if (usingFallback) { try { fallback.setGain(0f); } catch (Throwable ignored) {} }
        Diag.log("播放已暂停");
    }

    /** 恢复播放（续上未完成的淡入淡出并重算音量）。 */
    public void resume() {
        if (!started || !paused) return;
        paused = false;
        if (usingFallback) { try { fallback.setGain(gain); } catch (Throwable ignored) {} }
        resumeMp(cur); resumeMp(nxt); resumeMp(aux);
        // Reposting continues each unfinished fade from its saved progress.
        if (fadeT >= 0) h.post(fadeTick);
        if (auxFadeT >= 0) h.post(auxFadeTick);
        // applyVolumes returned early while paused, so gain or ratio changes made during the pause
        // take effect only here.
        applyVolumes();
        Diag.log("播放已恢复");
    }

    /** 返回当前是否在播（started && !paused 且音源在放）。 */
    @Override public boolean isPlaying() {
        if (paused || !started) return false;
        if (usingFallback) return fallback.isRunning();
        try { return cur != null && cur.isPlaying(); } catch (Throwable t) { return false; }
    }

    /** 对外一行描述：主音效名 + 叠加音效 + 来源 */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        if (usingFallback) {
            sb.append("实时合成降级（音效未下载）");
        } else {
            sb.append("环境音 ").append(mainId);
            // Size uses integer division, so a 1,500,000-byte file shows as 1464KB.
            if (curFile != null) sb.append("（").append(curFile.length() / 1024).append("KB）");
        }
        if (auxId != null && auxRatio > 0.01f) {
            sb.append(" + 叠加 ").append(auxId).append(" ").append((int)(auxRatio * 100)).append("%");
            // Marks an overlay that was requested but has no player, for example because its file
            // is not downloaded.
            if (aux == null && !usingFallback) sb.append("（未就绪）");
        }
        return sb.toString();
    }

    // ===== 内部：切换主音效（真实文件优先，缺失降级合成）=====

    private void applyMain() {
        File f = SoundLibrary.localFile(app, SoundLibrary.byId(app, mainId));
        // A null file means the main sound is not available locally. The synth then replaces every
        // MediaPlayer, cur and aux included, and mixes the overlay itself through setMix.
        if (f == null) {
            usingFallback = true;
            h.removeCallbacks(fadeTick); fadeT = -1f;
            release(cur); cur = null; curFile = null;
            release(nxt); nxt = null; nxtFile = null;
            release(aux); aux = null; auxFile = null; auxFadeT = -1f; h.removeCallbacks(auxFadeTick);
            try {
                fallback.stop();
                fallback.setGain(gain);
                if (auxId != null && auxRatio > 0.01f) {
                    fallback.setMix(legacyType(auxId), auxRatio);
                } else {
                    fallback.setMix(-1, 0f);
                }
                fallback.start(legacyType(mainId));
            } catch (Throwable e) { Diag.err("降级合成也失败: " + e); }
            Diag.log("音效「" + mainId + "」未下载，已降级为实时合成");
            return;
        }
        // Same file with a live player: a crossfade away from it is cancelled and only the volumes
        // are refreshed.
        if (f.equals(curFile) && cur != null) {
            h.removeCallbacks(fadeTick); fadeT = -1f;
            release(nxt); nxt = null; nxtFile = null;
            applyVolumes(); return;
        } // 同一份音频，无需重载
        usingFallback = false;
        try { fallback.stop(); } catch (Throwable ignored) {}
        // 新建下一段，等待淡入
        release(nxt);
        // build prepares synchronously, so this call blocks until the file is ready to play.
        nxt = build(f);
        nxtFile = f;
        if (nxt == null) return;
        if (cur == null) {
            // 首次播放，直接放
            cur = nxt; curFile = f; nxt = null; nxtFile = null;
            applyVolumes();
            try { cur.start(); } catch (Throwable e) { Diag.err("播放启动失败: " + e); }
            Diag.log("开始播放环境音 " + mainId + " " + (f.length() / 1024) + "KB");
        } else {
            // 交叉淡入淡出
            fadeT = 0f;
            // Removing before posting keeps a switch made mid-fade from running two ticks at
            // double speed.
            h.removeCallbacks(fadeTick);
            h.post(fadeTick);
        }
    }

    private void applyAux() {
        // Nothing is loaded before start or when there is no overlay; start() calls this again.
        if (auxId == null || !started) return;
        if (auxRatio <= 0.01f) return;
        if (usingFallback) {
            // 降级合成支持双轨混音
            try { fallback.setMix(legacyType(auxId), auxRatio); } catch (Throwable ignored) {}
            return;
        }
        File f = SoundLibrary.localFile(app, SoundLibrary.byId(app, auxId));
        if (f == null) {
            Diag.log("叠加音效「" + auxId + "」未下载，本次不叠加");
            release(aux); aux = null; auxFile = null; auxFadeT = -1f; h.removeCallbacks(auxFadeTick);
            return;
        }
        if (f.equals(auxFile) && aux != null) { applyVolumes(); return; }
        release(aux);
        aux = null; auxFile = null;
        auxFadeT = -1f;
        aux = build(f);
        if (aux == null) return;
        auxFile = f;
        // The new overlay begins at volume 0 and is raised by auxFadeTick, so it fades in rather
        // than jumping to full level.
        try { aux.setVolume(0f, 0f); aux.start(); } catch (Throwable e) {
            Diag.err("叠加音轨启动失败: " + e); release(aux); aux = null; auxFile = null; return;
        }
        // 独立淡入（叠加不做交叉）
        auxFadeT = 0f;
        h.removeCallbacks(auxFadeTick);
        h.post(auxFadeTick);
        Diag.log("已开启叠加音效 " + auxId + " 占比 " + (int)(auxRatio * 100) + "%");
    }

    /**
     * Removes only the playing overlay; callers reset auxId and auxRatio themselves where the
     * overlay is really dropped.
     */
    private void clearAux() {
        h.removeCallbacks(auxFadeTick);
        auxFadeT = -1f;
        release(aux); aux = null; auxFile = null;
        if (usingFallback) { try { fallback.setMix(-1, 0f); } catch (Throwable ignored) {} }
    }

    // ===== 内部：MediaPlayer 构建与音量混音 =====

    private MediaPlayer build(File f) {
        // Returns a prepared, looping player, or null on any failure, so every caller checks for
        // null before use.
        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setDataSource(f.getAbsolutePath());
            mp.setLooping(true);
            // 同步准备，保证 start 前已就绪
            mp.prepare();
            return mp;
        } catch (Throwable e) {
            Diag.err("音效播放器创建失败 " + f.getName() + ": " + e);
            return null;
        }
    }

    /**
     * Equal-power crossfade: at fadeT 0.5 the angle is π/4 and both tracks get gain × 0.707, so
     * out² + in² stays gain². For example, gain 0.3 gives about 0.212 each.
     */
    private void applyVolumes() {
        if (paused) return;
        // The synth takes the gain itself; otherwise nothing is set when there is no main player.
        if (usingFallback) { try { fallback.setGain(gain); } catch (Throwable ignored) {} return; }
        if (cur == null) return;
        try {
            if (fadeT >= 0 && nxt != null) {
                // 淡交叉：cos 渐出 + sin 渐入，能量守恒
                float angle = (float) (fadeT * Math.PI / 2);
                float out = gain * (float) Math.cos(angle);
                float in = gain * (float) Math.sin(angle);
                cur.setVolume(out, out); nxt.setVolume(in, in);
            } else {
                cur.setVolume(gain, gain);
                // Outside a crossfade, nxt is held silent.
                if (nxt != null) nxt.setVolume(0f, 0f);
            }
            if (aux != null) {
                // 叠加音量 = 全局音量 × 占比 × 淡入进度（未在淡入时按 1），限幅到 [0,1]
                float t = auxFadeT < 0f ? 1f : auxFadeT;
                // For example, gain 0.3, ratio 0.5 and an aux fade at 0.5 give a volume of 0.075.
                float v = gain * auxRatio * t;
                if (v < 0f) v = 0f; if (v > 1f) v = 1f;
                aux.setVolume(v, v);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * pauseMp touches only playing players. resumeMp calls start on any non-null player, so an nxt
     * that was prepared but not yet started also begins on resume.
     */
    private static void pauseMp(MediaPlayer mp) { if (mp == null) return; try { if (mp.isPlaying()) mp.pause(); } catch (Throwable ignored) {} }
    private static void resumeMp(MediaPlayer mp) { if (mp == null) return; try { mp.start(); } catch (Throwable ignored) {} }

    /** 是否处于暂停态。 */
    public boolean isPaused() { return paused; }

    /** 设置播放开始时的全局音量淡入时长（毫秒；0=不淡入，默认）。 */
    public void setFadeIn(long ms) { fadeInMs = ms < 0 ? 0 : ms; }

    /**
     * Stop, reset and release each get their own try, so a failure in one step still lets the
     * later steps run.
     */
    private void release(MediaPlayer mp) {
        if (mp == null) return;
        try { mp.stop(); } catch (Throwable ignored) {}
        try { mp.reset(); } catch (Throwable ignored) {}
        try { mp.release(); } catch (Throwable ignored) {}
    }

    /** 把新 id 映射回降级合成的旧 type（仅降级场景用） */
    private static int legacyType(String id) {
        // Null and unrecognised ids both map to 1, and several ids share one synth type.
        if (id == null) return NoiseSynth.PINK;
        switch (id) {
            case "white":  return NoiseSynth.WHITE;
            case "brown":  return NoiseSynth.BROWN;
            case "ocean":
            case "rain":
            case "stream":
            case "fire":
            case "cafe":   return NoiseSynth.RAIN;
            case "forest":
            case "wind":   return NoiseSynth.WIND;
            case "night":  return NoiseSynth.BIRD;
            default:       return NoiseSynth.PINK;
        }
    }
}
