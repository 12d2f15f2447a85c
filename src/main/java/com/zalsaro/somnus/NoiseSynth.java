/*
 * Generates ambient noise in real time and streams 16-bit mono PCM at 22050 Hz to an AudioTrack.
 * start() tears down any previous session, builds the track, resets the generator state and
 * launches a worker thread. The worker fills 20 ms frames by calling one generator per sample,
 * optionally crossfading in a second generator. Control setters write volatile fields that the
 * worker reads once per frame. The filter, envelope and timer fields are touched only by the
 * worker; several generators share them, because rain calls pink and wind calls brown.
 */
package com.zalsaro.somnus;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Random;

/**
 * 离线环境音合成引擎。
 *
 * 用纯数字滤波实时生成白噪声 / 粉红 / 棕色 / 雨 / 风 / 鸟鸣，
 * 音频线程以 MODE_STREAM 持续写入 AudioTrack。
 */
public class NoiseSynth {

    /**
     * Array index matches the type constants below, e.g. NAMES[RAIN] is the rain label.
     */
    public static final String[] NAMES = {"白噪声", "粉红噪声", "棕色噪声", "雨声", "风声", "鸟鸣"};
    public static final int WHITE = 0, PINK = 1, BROWN = 2, RAIN = 3, WIND = 4, BIRD = 5;

    /**
     * Every timing value here is derived from this rate: frame size, rain intervals, bird timing
     * and the LFO step.
     */
    public static final int SAMPLE_RATE = 22050;

    private AudioTrack track;
    private Thread worker;
    /**
     * Volatile because the UI thread writes these while the worker reads them every frame; running
     * false ends the loop at its next check.
     */
    private volatile boolean running = false;
    private volatile boolean paused = false;
    private volatile float gain = 0.3f;
    private volatile int primaryType = PINK;
    private volatile int mixType = -1;        // 混音类型（-1 表示不混音）
    private volatile float mixRatio = 0f;

    private final Random rnd = new Random();

    // 合成器内部状态
    private float pink0, pink1, pink2;       // 粉红（Paul Kellet 滤波）
    private float brownState;                // 棕色（积分）
    private float windLfo;                   // 风调制低频相位
    private float windLfoInc;
    private long rainNextDrop;
    private int rainDropLeft;
    private int rainDropTotal = 1;           // 雨滴总采样（防除零）
    private long birdNext;
    private int birdSamp;
    private float birdPhase, birdFreq, birdAmp;
    private float birdStartFreq, birdFreqTarget;
    private int birdTotal = 1;               // 鸟鸣总采样（防除零）

    public NoiseSynth() {}

    // ---------- 生命周期 ----------
    public synchronized void start(int type) {
        // Stopping first makes start() a restart: the old thread is joined and the old track
        // released before a new one is built.
        stop();
        this.primaryType = type;
        running = true;

        int minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A non-positive value is an error code from getMinBufferSize, so no track is created and
        // running is reset.
        if (minBuf <= 0) {
            Diag.err("AudioTrack 初始化失败，minBufferSize=" + minBuf);
            running = false;
            return;
        }
        // Four times the minimum buffer gives headroom against scheduling hiccups, at the cost of
        // more latency.
        int bufSize = minBuf * 4;
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(bufSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
        } catch (Throwable e) {
            // Falls back to the older stream-type constructor if the builder path throws.
            try {
                track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        bufSize, AudioTrack.MODE_STREAM);
            } catch (Throwable e2) {
                Diag.err("创建 AudioTrack 失败: " + e2);
                running = false;
                return;
            }
        }
        // A track can be constructed yet fail to initialise; play() and write() would then fail,
        // so start releases it through stop() and aborts here.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            Diag.err("AudioTrack 未初始化成功");
            stop();
            return;
        }

        // Generator state is reset before the worker starts, so every session begins from silent
        // filters and picks a fresh wind LFO phase and rate.
        resetStates();
        track.play();
        worker = new Thread(() -> loop(), "SomnusSynth");
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
        Diag.log("音效合成已启动 type=" + type);
    }

    /** 停止合成线程（最多等 600ms）并释放 AudioTrack */
    public synchronized void stop() {
        // Clearing running first lets the worker exit after its current frame; the join waits at
        // most 600 ms and then releases regardless.
        running = false;
        Thread t = worker;
        worker = null;
        if (t != null) {
            try { t.join(600); } catch (Throwable ignore) {}
        }
        AudioTrack tr = track;
        track = null;
        if (tr != null) {
            // 先 stop 再 release
            try { tr.stop(); } catch (Throwable ignore) {}
            try { tr.release(); } catch (Throwable ignore) {}
        }
    }

    // ---------- 控制 ----------
    public void setPaused(boolean p) { paused = p; }
    public boolean isPaused() { return paused; }
    /**
     * Clamped to [0, 1]: 1.4 becomes 1 and -0.2 becomes 0.
     */
    public void setGain(float g) { gain = g < 0 ? 0 : (g > 1 ? 1 : g); }
    public float getGain() { return gain; }
    /**
     * A negative type or a ratio of 0 turns mixing off; the ratio itself is not clamped.
     */
    public void setMix(int type, float ratio) { mixType = type; mixRatio = ratio; }
    public void setType(int type) { primaryType = type; }
    public int getType() { return primaryType; }
    public boolean isRunning() { return running; }

    private void resetStates() {
        pink0 = pink1 = pink2 = 0f;
        brownState = 0f;
        windLfo = rnd.nextFloat() * 6.28f;
        // One LFO cycle lasts 8 to 14 seconds; for 11 s the step is 6.28318 / 11 / 22050 ≈ 2.59e-5
        // radians per sample.
        windLfoInc = (float) (6.28318 / (8 + rnd.nextFloat() * 6) / SAMPLE_RATE);
        rainNextDrop = 0;
        birdNext = 0;
        birdSamp = 0;
        birdAmp = 0;
    }

    // ---------- 合成主循环 ----------
    private void loop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // 22050 / 50 = 441 samples per frame.
        final int FRAME = SAMPLE_RATE / 50;            // 20ms 一帧
        short[] pcm = new short[FRAME];
        long sampleIdx = 0;

        while (running) {
            // stop() 会置空 track，这里取局部快照并判空
            AudioTrack t = track;
            if (t == null) break;

            // Pause keeps writing frames at zero gain, so the track keeps playing silence and the
            // generators keep advancing.
            float g = paused ? 0f : gain;
            int p = primaryType, m = mixType;
            float mr = mixRatio;
            for (int i = 0; i < FRAME; i++) {
                long sIdx = sampleIdx + i;
                float v = synth(p, sIdx);
                // Linear crossfade: with mr = 0.25 the output is 75% primary and 25% mix.
                if (m >= 0 && mr > 0) {
                    float vm = synth(m, sIdx);
                    v = v * (1f - mr) + vm * mr;
                }
                // Scaled to just below full scale and clamped; v = 1.2 at gain 1 gives 38400,
                // which is clamped to 32767.
                int val = (int) (v * g * 32000);
                if (val > 32767) val = 32767;
                if (val < -32768) val = -32768;
                pcm[i] = (short) val;
            }
            sampleIdx += FRAME;
            try {
                // In stream mode this blocking write waits for buffer space, which paces the loop
                // to real time; an exception, such as writing after stop() released the track,
                // ends the thread.
                t.write(pcm, 0, FRAME);
            } catch (Throwable e) {
                // 写入失败（如 track 已 release）时退出循环
                Diag.err("AudioTrack 写入失败: " + e);
                break;
            }
        }
    }

    private float synth(int type, long sIdx) {
        switch (type) {
            case WHITE:  return white();
            case PINK:   return pink();
            case BROWN:  return brown();
            case RAIN:   return rain(sIdx);
            case WIND:   return wind();
            case BIRD:   return bird(sIdx);
            // Unknown type values play pink noise.
            default:     return pink();
        }
    }

    private float white() {
        return (rnd.nextFloat() * 2f - 1f) * 0.35f;
    }

    private float pink() {
        // Paul Kellet 近似粉红滤波
        float white = rnd.nextFloat() * 2f - 1f;
        // Three one-pole low-pass stages, plus a direct white term, sum to an approximately -3
        // dB/octave spectrum; the final 0.22 brings the level down.
        pink0 = 0.99765f * pink0 + white * 0.0990460f;
        pink1 = 0.96300f * pink1 + white * 0.2965164f;
        pink2 = 0.57000f * pink2 + white * 1.0526913f;
        float v = pink0 + pink1 + pink2 + white * 0.1848f;
        return v * 0.22f;
    }

    private float brown() {
        float w = rnd.nextFloat() * 2f - 1f;
        // Leaky integrator: 0.997 drains the sum back toward zero so it cannot drift. It is
        // clamped to ±1, so the output is at most ±3.2 before gain.
        brownState = (brownState + w * 0.02f) * 0.997f;
        if (brownState > 1f) brownState = 1f;
        if (brownState < -1f) brownState = -1f;
        return brownState * 3.2f;
    }

    private float rain(long sIdx) {
        // 底噪 = 柔和粉红，叠加随机滴答
        float v = pink() * 0.8f;
        // While a drop is sounding, no new drop is scheduled; the envelope falls linearly from
        // near 1 to 0 over the drop length.
        if (rainDropLeft > 0) {
            rainDropLeft--;
            // rainDropTotal 由下方 rainNextDrop 赋值时同步写入（非零才会进这里）
            float env = (float) rainDropLeft / rainDropTotal;
            // 0.42 rad per sample is about 1474 Hz at this sample rate.
            float tone = (float) Math.sin(rainDropLeft * 0.42f) * env * 0.45f;
            v += tone;
        } else if (sIdx >= rainNextDrop) {
            // 指数分布间隔，均值约 0.35 秒，最短 800 个采样
            float u = rnd.nextFloat();
            // Inverse-CDF exponential sampling; 0.999 keeps the log finite. For u = 0.5,
            // -ln(0.5005) × 0.35 × 22050 ≈ 5342 samples, and the longest gap is about 53,300
            // samples.
            float interval = (float) (-Math.log(1 - u * 0.999f) * 0.35f * SAMPLE_RATE);
            if (interval < 800) interval = 800;
            rainNextDrop = sIdx + (long) interval;
            // Drops last 700 to 2199 samples, about 32–100 ms; the gap counts from the drop start,
            // so a gap shorter than the drop starts the next one right after.
            rainDropLeft = 700 + rnd.nextInt(1500);
            rainDropTotal = rainDropLeft;
        }
        return v;
    }

    private float wind() {
        // 棕色噪声 + 极慢 LFO 起伏，模拟阵风
        windLfo += windLfoInc;
        if (windLfo > 6.28318f) windLfo -= 6.28318f;
        // Gust gain swings between 0.1 and 1.0 with the LFO.
        float gust = 0.55f + 0.45f * (float) Math.sin(windLfo);
        return brown() * gust * 0.7f;
    }

    private float bird(long sIdx) {
        if (sIdx >= birdNext) {
            // 约每 2-6 秒唱一段
            float u = rnd.nextFloat();
            // Timed from the start of the chirp, 2 to 6 seconds apart, e.g. u = 0.5 gives 88200
            // samples.
            birdNext = sIdx + (long) ((2 + u * 4) * SAMPLE_RATE);
            birdStartFreq = 3000 + rnd.nextFloat() * 3000;
            birdFreqTarget = 3000 + rnd.nextFloat() * 3000;
            // Chirps last 2646 to 5952 samples, about 0.12–0.27 s; setting both fields keeps the
            // progress division away from zero.
            birdTotal = birdSamp = rnd.nextInt(3307) + 2646;
        }
        if (birdSamp <= 0) return 0;
        birdSamp--;
        // Progress runs from just above 0 to 1 over the chirp and drives both the frequency glide
        // and the envelope.
        float prog = 1f - (float) birdSamp / birdTotal;
        // 在起止频率间滑音的短啾鸣
        birdFreq = birdStartFreq + (birdFreqTarget - birdStartFreq) * prog;
        birdPhase += birdFreq * 6.2831855f / SAMPLE_RATE;
        if (birdPhase > 6.28318f) birdPhase -= 6.28318f;
        // Linear attack over the first 15%, then a curved decay: at prog 0.575, (1 − 0.5)^1.6 ≈
        // 0.33.
        float env = prog < 0.15f ? prog / 0.15f : (float) Math.pow(1 - (prog - 0.15f) / 0.85f, 1.6);
        return (float) Math.sin(birdPhase) * env * 0.3f;
    }
}
