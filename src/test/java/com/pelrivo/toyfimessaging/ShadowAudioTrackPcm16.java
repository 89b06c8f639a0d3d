package com.pelrivo.toyfimessaging;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Host fix: Robolectric's AudioTrack takes byte and buffer writes only; a device also takes 16-bit
 * samples, which the app writes. They go on as little-endian bytes.
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrackPcm16 extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        // Two bytes per sample, so 100 shorts become 200 bytes.
        ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, offset, size);
        // The byte write counts bytes. Halving gives samples again, so 200 bytes written reports
        // 100.
        return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
    }
}
