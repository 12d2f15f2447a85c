/*
 * Controls playback: main sound, overlay sound and level, gain, start, stop.
 */
package com.zalsaro.somnus;

/**
 * 音频输出接口：主音效、叠加音效、音量与启停。
 */
public interface SoundSink {
    void setMain(String soundId);

    void setAux(String soundId, float ratio);

    void setGain(float gain);

    void start();

    void stop();

    boolean isPlaying();
}
