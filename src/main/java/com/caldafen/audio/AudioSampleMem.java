package com.caldafen.audio;

import android.media.AudioFormat;

/**
 * PCM audio held in memory, with the format it was recorded or decoded in.
 */
public class AudioSampleMem {
    private short[] data;
    private int sampleRate;
    private int channelConfig;
    private int audioFormat;

    /**
     * The array is kept as given, not copied.
     */
    public AudioSampleMem(short[] inData, int inSampleRate, int inChannelConfig, int inAudioFormat) {
        this.data = inData;
        this.sampleRate = inSampleRate;
        this.channelConfig = inChannelConfig;
        this.audioFormat = inAudioFormat;
    }

    public short[] getData() {
        return data;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    /**
     * One frame holds a sample for each channel.
     */
    public int getFramesNum() {
        // Any channel config other than CHANNEL_OUT_STEREO counts as one channel, so 1600 stereo
        // samples make 800 frames.
        return data.length / (channelConfig == AudioFormat.CHANNEL_OUT_STEREO ? 2 : 1);
    }

    public int getDataSizeBytes() {
        // Counts samples, not frames. 800 samples at 16 bits take 1600 bytes; only
        // ENCODING_PCM_8BIT uses one byte each.
        return data.length * (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
    }
}
