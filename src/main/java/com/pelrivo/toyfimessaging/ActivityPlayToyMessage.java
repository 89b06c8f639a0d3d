/*
 * Plays one message handed over by the app object, with a listen button and a heart icon that
 * blinks until the message has been heard once. onListen uses a WAV player when the message has a
 * URI and otherwise an in-memory player fed with its audio data; either player's completion marks
 * the message heard and calls resetState. resetState also runs on every resume and pause, so
 * leaving the screen stops playback and re-enables the button.
 */
package com.pelrivo.toyfimessaging;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.toy.ToyAudioMessage;
import com.pelrivo.toyfimessaging.wav.WavAudioPlayer;
import com.caldafen.audio.AudioPlayerMem;
import com.caldafen.uihelper.ViewBlinker;

public class ActivityPlayToyMessage extends AppActivity {
	private ToyAudioMessage audioMessage;
	private ImageButton buttonListen;
	private AudioPlayerMem audioPlayerMem;
    private WavAudioPlayer audioPlayerUri;
    private ViewBlinker iconBlink;
    /**
     * Starts true and turns false after the first finished playback; it decides whether resetState
     * starts or stops the blink.
     */
    private boolean isUnplayed = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playmessage);

        iconBlink = new ViewBlinker(findViewById(R.id.imageHeartBlink), false);
		buttonListen = (ImageButton)findViewById(R.id.btnListen);

        ToyApp appInst = ToyApp.getInstance();
		audioMessage = appInst.getToyPlayMessage();
        // The message is taken and then cleared, so this screen keeps the only reference to it
        // from here on and hands it to the screen that replaces it on a configuration change.
        if (getLastNonConfigurationInstance() != null)
            audioMessage = (ToyAudioMessage) getLastNonConfigurationInstance();
        appInst.clearToyPlayMessage();

		buttonListen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onListen();
			}
		});
	}

    @Override
    public Object onRetainNonConfigurationInstance() {
        return audioMessage;
    }

    @Override
    protected void onResume() {
        resetState();
        super.onResume();
    }

    @Override
    protected void onPause() {
        resetState();
        super.onPause();
    }

    private void resetState()
    {
        // Each player is stopped and dropped, so at most one exists and a later onListen starts
        // fresh.
        buttonListen.setEnabled(true);
        if(audioPlayerUri != null)
        {
            audioPlayerUri.stop();
            audioPlayerUri = null;
        }
        if(audioPlayerMem != null)
        {
            audioPlayerMem.stop();
            audioPlayerMem = null;
        }
        if(isUnplayed)
            iconBlink.start();
        else
            iconBlink.stop();
    }

    private void onListen() {
        // The button stays disabled until a completion or pause calls resetState, so taps cannot
        // start overlapping playback.
        buttonListen.setEnabled(false);
        iconBlink.stop();
        String uri = audioMessage.getUri();
        // A non-null URI selects the WAV player; null falls back to the audio returned by
        // getAudioSync.
        if(uri != null)
        {
            audioPlayerUri = new WavAudioPlayer();
            audioPlayerUri.setListener(new AudioPlayerMem.Listener() {
                @Override
                public void onPlayStateChanged(AudioPlayerMem player, boolean isPlaying) {
                }

                @Override
                public void onComplete(AudioPlayerMem player) {
                    isUnplayed = false;
                    resetState();
                }
            });
            audioPlayerUri.play(uri);
        }
        else
        {
            audioPlayerMem = new AudioPlayerMem();
            audioPlayerMem.setListener(new AudioPlayerMem.Listener() {
                @Override
                public void onPlayStateChanged(AudioPlayerMem player, boolean isPlaying) {
                }

                @Override
                public void onComplete(AudioPlayerMem player) {
                    isUnplayed = false;
                    resetState();
                }
            });
            audioPlayerMem.play(audioMessage.getAudioSync());
        }
    }
}
