/*
 * Plays one in-memory sample at a time through a static-mode AudioTrack, built from the sample's
 * rate, channel mask, format and size. The track and the sample it was built from are kept
 * together, so playing the same sample again restarts the track, while a different sample first
 * releases it. A marker a tenth of a second before the end reports completion and then stops
 * playback. Listener callbacks fire on completion and whenever the playing flag actually changes.
 */
package com.caldafen.audio;

import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayerMem {
    private Listener listener;
    private AudioTrack audioPlayer;
    private AudioSampleMem activeSample;
    private boolean playing;
    private int streamType;

    public AudioPlayerMem() {
        this(AudioManager.STREAM_MUSIC);
    }

    public AudioPlayerMem(int inStreamType) {
        this.streamType = inStreamType;
    }

    public void setListener(Listener inListener) {
        this.listener = inListener;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean play(AudioSampleMem audioSample) {
        if (audioPlayer != null) {
            // Restarting the same sample reuses the track: stop and reloadStaticData rewind the
            // static buffer. Because the playing flag is unchanged, no state-change event fires.
            if (activeSample == audioSample) {
                audioPlayer.stop();
                audioPlayer.reloadStaticData();
                audioPlayer.play();
                return true;
            }
            stop();
        }
        boolean started = false;
        if (audioSample != null) {
            int audioSampleFramesNum = audioSample.getFramesNum();
            // A sample with zero frames, or a null sample, creates no track and returns false,
            // even though any earlier playback has already been stopped.
            if (audioSampleFramesNum > 0) {
                audioPlayer = new AudioTrack(streamType, audioSample.getSampleRate(), audioSample.getChannelConfig(), audioSample.getAudioFormat(), audioSample.getDataSizeBytes(), AudioTrack.MODE_STATIC);
                activeSample = audioSample;
                short[] data = audioSample.getData();
                audioPlayer.write(data, 0, data.length);
// trigger the completion marker shortly before the end of the sample
                audioPlayer.setNotificationMarkerPosition(Math.max(1, audioSampleFramesNum - (audioSample.getSampleRate() / 10)));
                audioPlayer.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                    @Override
                    public void onMarkerReached(AudioTrack track) {
                        // The listener sees onComplete before stop reports onPlayStateChanged with
                        // false.
                        signalComplete();
                        stop();
                    }

                    @Override
                    public void onPeriodicNotification(AudioTrack track) {
                    }
                });
                audioPlayer.play();
                setPlaying(true);
                started = true;
            }
        }
        return started;
    }

    public void stop() {
        if (audioPlayer != null) {
            audioPlayer.pause();
            audioPlayer.release();
            audioPlayer = null;
            activeSample = null;
            setPlaying(false);
        }
    }

    protected void setPlaying(boolean isPlaying) {
        // Only real transitions notify, so repeated stop calls send no duplicate events.
        if (this.playing != isPlaying) {
            this.playing = isPlaying;
            if (listener != null) {
                listener.onPlayStateChanged(this, playing);
            }
        }
    }

    protected void signalComplete() {
        if (listener != null) {
            listener.onComplete(this);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        stop();
        super.finalize();
    }

    public interface Listener {
        void onPlayStateChanged(AudioPlayerMem player, boolean isPlaying);

        void onComplete(AudioPlayerMem player);
    }
}
