/*
 * Converts between WAV file bytes and AudioSampleMem, little-endian throughout. loadSync walks the
 * chunks after the 12-byte RIFF header, taking the format fields from the fmt chunk and the
 * samples from the data chunk. sampleToFileBytesSync writes a fixed 44-byte 16-bit PCM header
 * followed by the samples.
 */
package com.pelrivo.toyfimessaging.wav;

import android.media.AudioFormat;

import com.caldafen.audio.AudioSampleMem;
import com.caldafen.util.FileLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads and writes 16-bit PCM RIFF WAV files.
 */
public class WavUtil {
    private static final int HEADER_SIZE = 44;
    private static final short FORMAT_PCM = 1;

    /**
     * Loads the WAV at a file URI or URL; returns null when it can't be read or isn't 16-bit PCM.
     */
    public static AudioSampleMem loadSync(String uri) {
        byte[] fileBytes = FileLoader.getUriBytesSync(uri);
        // Twelve bytes are enough to hold the two tags checked next.
        if (fileBytes == null || fileBytes.length < 12) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(fileBytes).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.getInt(0) != 0x46464952 || buffer.getInt(8) != 0x45564157) {     // "RIFF", "WAVE"
            return null;
        }
        int channels = 0, sampleRate = 0, bitsPerSample = 0;
        int pos = 12;
        while (pos + 8 <= fileBytes.length) {
            int chunkId = buffer.getInt(pos);
            int chunkSize = buffer.getInt(pos + 4);
            pos += 8;
            if (chunkId == 0x20746d66) {                // "fmt "
                // Bits per sample sits at offset 14 of the fmt body, after the byte rate and block
                // align.
                if (buffer.getShort(pos) != FORMAT_PCM) {
                    return null;
                }
                channels = buffer.getShort(pos + 2);
                sampleRate = buffer.getInt(pos + 4);
                bitsPerSample = buffer.getShort(pos + 14);
            } else if (chunkId == 0x61746164) {         // "data"
                // A data chunk that comes before any fmt chunk leaves bitsPerSample at 0, so it is
                // refused.
                if (bitsPerSample != 16 || channels < 1 || channels > 2) {
                    return null;
                }
                // Clamped to the bytes actually present, so a truncated file yields fewer samples;
                // an odd leftover byte is dropped by the division.
                short[] data = new short[Math.min(chunkSize, fileBytes.length - pos) / 2];
                ((ByteBuffer) buffer.position(pos)).asShortBuffer().get(data);
                return new AudioSampleMem(data, sampleRate,
                        channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
            }
            // Chunks are padded to even length, so a chunk of size 5 is skipped by 6 bytes.
            pos += chunkSize + (chunkSize & 1);
        }
        return null;
    }

    public static byte[] sampleToFileBytesSync(AudioSampleMem sample) {
        short[] data = sample.getData();
        int channels = sample.getChannelConfig() == AudioFormat.CHANNEL_OUT_STEREO ? 2 : 1;
        int dataSize = data.length * 2;
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field, 36 + dataSize: 1636 for 800 mono
        // samples.
        buffer.putInt(0x46464952).putInt(36 + dataSize).putInt(0x45564157);
        buffer.putInt(0x20746d66).putInt(16).putShort(FORMAT_PCM).putShort((short) channels);
        // Byte rate and block align assume 2-byte samples: 8000 Hz mono gives 16000 and 2.
        buffer.putInt(sample.getSampleRate()).putInt(sample.getSampleRate() * channels * 2);
        buffer.putShort((short) (channels * 2)).putShort((short) 16);
        buffer.putInt(0x61746164).putInt(dataSize);
        // The header leaves the position at 44, so the short view starts writing right after it.
        buffer.asShortBuffer().put(data);
        return buffer.array();
    }
}
