/*
 * Records 16-bit PCM into a fixed-size in-memory buffer on an AsyncTask, then hands the samples to
 * a listener. The constructor picks a rate the device accepts and sizes the buffers. start opens
 * an AudioRecord and launches a task that reads chunks, publishes a level per chunk and resamples
 * to the requested rate if needed. The recording flag and captureTask are shared between the
 * caller's thread and the background loop: clearing the flag ends the loop, and replacing the task
 * makes any older loop and its completion callbacks stand down. stop also waits for the task,
 * while stopAsync returns at once.
 */
package com.caldafen.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;

import java.nio.ShortBuffer;

public class AudioRecorderMem {
    private final static int AUDIOFORMAT_16BIT = AudioFormat.ENCODING_PCM_16BIT;
    private final static int CACHEBUFFER_SECS = 1;
    /**
     * These are tried in ascending order only when the device rejects the requested rate.
     */
    private static final int[] SAMPLERATES_ALTERNATE = new int[]{8000, 11025, 16000, 22050};
    private final static short[] CAPTUREDATA_EMPTY = new short[0];
    private int targetSampleRate;
    /**
     * This is the rate the device records at, which can differ from targetSampleRate and is then
     * undone by resampling.
     */
    private int sampleRate;
    private Listener listener;
    private int cacheSizeBytes;
    private int recordSamplesMax;
    private int channelConfig;
    private AudioRecord recorder;
    private boolean recording = false;
    private volatile AsyncTask<CaptureInput, Float, short[]> captureTask;
    private short[] captureData;
    private float captureAudioLevel = 0;

    public AudioRecorderMem(int inTargetSampleRate, int inChannelConfig, int inDurationMaxMs) {
        this.targetSampleRate = inTargetSampleRate;
        this.sampleRate = chooseTargetSampleRate(inTargetSampleRate, inChannelConfig, AUDIOFORMAT_16BIT);
        this.channelConfig = inChannelConfig;
        int recordBufferBytesMin = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AUDIOFORMAT_16BIT);
        assert (recordBufferBytesMin > 0);
        int channelCount = channelConfigToChannelCount(channelConfig);
        int sampleBytes = audioFormatToSampleBytes(AUDIOFORMAT_16BIT);
        // The cache holds at least one second of audio. For example, 16000 Hz mono 16-bit gives
        // 32000 bytes unless the device minimum is larger.
        cacheSizeBytes = Math.max(recordBufferBytesMin, (sampleRate * CACHEBUFFER_SECS) * channelCount * sampleBytes);
        // The cap counts shorts across all channels at the device rate. For example, 2500 ms at
        // 16000 Hz stereo gives ceil(40000) * 2 = 80000.
        recordSamplesMax = ((int) Math.ceil((double) inDurationMaxMs * sampleRate / 1000)) * channelCount;
        captureData = CAPTUREDATA_EMPTY;
    }

    /**
     * Before any capture, after reset, or after a cancelled capture this wraps an empty array.
     */
    public AudioSampleMem getRecording() {
        // Captures are at the target rate, resampled where the device records at another; the
        // recording config is mapped to the matching output channel mask for playback.
        return new AudioSampleMem(captureData, targetSampleRate, channelConfig == AudioFormat.CHANNEL_OUT_STEREO ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AUDIOFORMAT_16BIT);
    }

    public float getLiveAudioCaptureLevel() {
        return captureAudioLevel;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setListener(Listener inListener) {
        this.listener = inListener;
    }

    public void start() {
        start(MediaRecorder.AudioSource.MIC);
    }

    public void start(int audioSource) {
        // A second start while recording is ignored; the assert only checks that the source
        // matches.
        if (recording) {
            assert (recorder.getAudioSource() == audioSource);
            return;
        }
        // Assigning a new task here makes any older loop see captureTask != this and exit.
        captureTask = new AsyncTask<CaptureInput, Float, short[]>() {
            private static final int READSIZE_SAMPLES_MAX = 1024;

            @Override
            protected short[] doInBackground(CaptureInput... params) {
                CaptureInput captureInput = params[0];
                AudioRecord audioRecord = captureInput.getAudioRecord();
                // The background thread owns the AudioRecord: it starts it, reads until done, then
                // stops and releases it.
                audioRecord.startRecording();
                short[] captureData = captureShorts(audioRecord, captureInput.getRecordSampleMax());
                audioRecord.stop();
                audioRecord.release();
                return captureData;
            }

            @Override
            protected void onPreExecute() {
                signalStateChange(true);
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(short[] result) {
                // A capture replaced by a later start leaves the recorder to that one.
                if (captureTask != null && captureTask != this) return;
                resetRecordingVariables();
                updateRecordingLevel(0);
                setCaptureData(result);
                signalStateChange(false);
                super.onPostExecute(result);
            }


            @Override
            protected void onCancelled(short[] result) {
                // Cancelling sets no capture data, so getRecording keeps the empty array that
                // start set.
                if (captureTask != null && captureTask != this) return;
                resetRecordingVariables();
                updateRecordingLevel(0);
                signalStateChange(false);
                super.onCancelled();
            }

            @Override
            protected void onProgressUpdate(Float... values) {
                updateRecordingLevel(values[0]);
                super.onProgressUpdate(values);
            }

            private short[] captureShorts(AudioRecord audioRecord, int samplesMax) {
                // Room for the full maximum is allocated up front, so reads never grow the buffer.
                ShortBuffer buffer = ShortBuffer.allocate(samplesMax);
                short[] cache = new short[READSIZE_SAMPLES_MAX];
                boolean hasSpace = true;
                // Loop ends on cancel, on stopAsync clearing recording, on a later start replacing
                // this capture, or once the buffer fills.
                while (!isCancelled() && recording && captureTask == this && hasSpace) {
                    int samplesRead = audioRecord.read(cache, 0, READSIZE_SAMPLES_MAX);
                    if (samplesRead > 0) {
                        int bufferRemaining = buffer.remaining();
                        // The last read is cut to the remaining space and marks the buffer full,
                        // which ends the loop.
                        if (samplesRead >= bufferRemaining) {
                            hasSpace = false;
                            samplesRead = bufferRemaining;
                        }
                        buffer.put(cache, 0, samplesRead);
                        float audioVolAcc = 0;
                        for (int sampleIdx = 0; sampleIdx < samplesRead; sampleIdx++) {
                            audioVolAcc += Math.abs(cache[sampleIdx]);
                        }
                        // The level is the mean absolute sample scaled by Short.MAX_VALUE, from 0
                        // to about 1. For example, 512 samples averaging 16384 give about 0.5.
                        publishProgress((audioVolAcc / (samplesRead * Short.MAX_VALUE)));
                    }
                }
                short[] samples;
                if (isCancelled()) {
                    // The null result goes to onCancelled, which ignores it.
                    samples = null;
                } else if (!hasSpace && targetSampleRate == audioRecord.getSampleRate()) {
                    // A full buffer at the target rate is returned as is.
                    samples = buffer.array();
                } else if (targetSampleRate == audioRecord.getSampleRate()) {
                    // trim the buffer to the samples actually captured
                    samples = new short[buffer.position()];
                    System.arraycopy(buffer.array(), 0, samples, 0, buffer.position());
                } else {
                    // The device rate is never below the target, because the fallback rates are
                    // chosen at or above it, so the loop only steps forward through the captured
                    // samples.
                    samples = resampleShorts(targetSampleRate, audioRecord.getSampleRate(), buffer);
                }
                return samples;
            }

            private short[] resampleShorts(int destSampleRate, int srcSampleRate, ShortBuffer buffer) {
                // The output length is captured * dest / src, computed in long so the product
                // cannot overflow. For example, 11025 shorts at 11025 Hz resampled to 8000 Hz give
                // 8000 shorts, each taken from the nearest source index at a step of 1.378125.
                short[] destSample = new short[(int) ((long) buffer.position() * destSampleRate / srcSampleRate)];
                double sampleStep = (double) srcSampleRate / destSampleRate;
                double srcSamplePos = 0;
                short[] srcSamples = buffer.array();
                for (int destSampleIdx = 0; destSampleIdx < destSample.length; destSampleIdx++) {
                    destSample[destSampleIdx] = srcSamples[((int) Math.round(srcSamplePos))];
                    srcSamplePos += sampleStep;
                }
                return destSample;
            }
        };
        // The data is cleared before the task runs, so a read during capture sees nothing stale.
        captureData = CAPTUREDATA_EMPTY;
        // The flag must be set before execute, or the background loop would exit at once.
        recording = true;
        captureTask.execute(new CaptureInput(new AudioRecord(audioSource, sampleRate, channelConfig, AUDIOFORMAT_16BIT, cacheSizeBytes), recordSamplesMax));
    }

    public void stopAsync() {
        stopAsync(false);
    }

    public void stopAsync(boolean cancel) {
        if (captureTask != null) {
            // Clearing the flag lets the loop finish its current read and exit normally, so the
            // data is still delivered through onPostExecute.
            recording = false;
            if (cancel) {
                // cancel(false) does not interrupt the read; the loop notices through isCancelled
                // on its next check.
                captureTask.cancel(false);
            }
        }
    }

    public void stop() {
        stop(false);
    }

    public void stop(boolean cancel) {
        if (captureTask != null) {
            stopAsync(cancel);
            try {
                // This blocks until the background read ends. Any exception, including an
                // interruption or a failure inside the task, is only logged.
                captureTask.get();
            } catch (Exception e) {
                Log.wtf("AudioRecorderMem", e);
            }
            // With captureTask null, the later onPostExecute still passes its check and delivers
            // the data.
            resetRecordingVariables();
        }
    }

    public void reset() {
        stop();
        captureData = CAPTUREDATA_EMPTY;
    }

    @Override
    protected void finalize() throws Throwable {
        stop();
        super.finalize();
    }

    private void resetRecordingVariables() {
        captureTask = null;
        recording = false;
    }

    private int chooseTargetSampleRate(int targetSampleRate, int channelConfig, int audioFormat) {
        // A non-positive result means the device rejects this rate. For example, an unsupported
        // 12000 tries 16000, then 22050, and otherwise falls back to 44100 without checking it.
        if (AudioRecord.getMinBufferSize(targetSampleRate, channelConfig, audioFormat) <= 0) {
            for (int rate : SAMPLERATES_ALTERNATE) {
                if ((rate >= targetSampleRate) && (AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat) > 0)) {
                    return rate;
                }
            }
            targetSampleRate = 44100;
        }
        return targetSampleRate;
    }

    private int channelConfigToChannelCount(int channelConfig) {
        // Any configuration other than CHANNEL_IN_STEREO counts as one channel.
        return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    private int audioFormatToSampleBytes(int audioFormat) {
        // Only 8-bit PCM is one byte; every other format is treated as two.
        return audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
    }

    private void setCaptureData(short[] inData) {
        this.captureData = inData;
        if (listener != null) {
            listener.onDataReady(inData);
        }
    }

    private void signalStateChange(boolean recording) {
        if (listener != null) {
            listener.onStateChange(recording);
        }
    }

    private void updateRecordingLevel(float audioLevel) {
        this.captureAudioLevel=audioLevel;
        if (listener != null) {
            listener.onRecordingLevelChange(audioLevel);
        }
    }

    /**
     * Bundles the recorder and the sample cap into the single argument that execute passes to
     * doInBackground.
     */
    class CaptureInput {
        private int recordSamplesMax;
        private AudioRecord audioRecord;

        public CaptureInput(AudioRecord inAudioRecord, int inRecordSamplesMax) {
            this.recordSamplesMax = inRecordSamplesMax;
            audioRecord = inAudioRecord;
        }

        public int getRecordSampleMax() {
            return recordSamplesMax;
        }

        public AudioRecord getAudioRecord() {
            return audioRecord;
        }
    }

    public interface Listener {
        void onStateChange(boolean isRecording);

        void onRecordingLevelChange(float audioLevel);

        void onDataReady(short[] audioData);
    }
}
