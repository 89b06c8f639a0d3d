/*
 * Records a short voice message: one toggle starts the recorder and, on the second press, stops it
 * in the background under a progress dialog. When the recorder delivers its data, the recording
 * goes to the app object and the review screen opens. The heart icon's alpha follows the recording
 * level, and pausing the screen cancels any recording in progress.
 */
package com.pelrivo.toyfimessaging;

import android.content.Intent;
import android.media.AudioFormat;
import android.os.Bundle;
import android.view.View;

import com.pelrivo.toyfi.R;
import com.caldafen.audio.AudioRecorderMem;

public class ActivityRecordMessage extends AppActivity{
	// Audio
	private static final int SAMPLERATE = 8000;
	private static final int CHANNELCONFIG = AudioFormat.CHANNEL_IN_MONO;
	/**
	 * Caps a take at 10000 ms, which at 8000 mono samples per second comes to at most 80,000
	 * samples.
	 */
	private static final int RECORDINGMAX_MS = 10000; // 10 seconds
	
	// Audio Data
	private AudioRecorderMem audioRecorder;
	
	// Animation
	private View toggleRecord;
	private View iconRecordLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recordmessage);

		iconRecordLevel = findViewById(R.id.imageHeart);
        iconRecordLevel.setAlpha(0f);
		toggleRecord = findViewById(R.id.toggleRecord);
		toggleRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToggleRecord();
			}
		});
		
		audioRecorder = new AudioRecorderMem(SAMPLERATE, CHANNELCONFIG, RECORDINGMAX_MS);
		audioRecorder.setListener(new AudioRecorderMem.Listener() {
			@Override
			public void onStateChange(boolean isRecording) {
                // A state change resets the level to zero, hiding the heart until new level
                // reports arrive.
                onRecordLevelChange(0);
			}
			
			@Override
			public void onRecordingLevelChange(float level) {
				onRecordLevelChange(level);
			}
			
			@Override
			public void onDataReady(short[] rawData) {
				// When done in background
				onFinishRecording();
			}
		});
	}

	@Override
	protected void onPause() {
		cancelRecording();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Just in case
		audioRecorder.stop(true);
		super.onDestroy();
	}
	
	private void onRecordLevelChange(float level) {
		// Levels above 0.01 get a 0.2 floor plus twice the level, capped at 1: 0.005 gives 0.01,
		// 0.1 gives 0.4, and 0.5 gives 1.2, which clamps to 1.
		float alpha = Math.min(1f, (level > 0.01f ? 0.2f : 0f) + level * 2);
		iconRecordLevel.setAlpha(alpha);
	}


	///////////////////////////////////////////////////////////////////////////
    // Event Handling                                                        //
    ///////////////////////////////////////////////////////////////////////////

	private void onToggleRecord() {
        // The selected state doubles as the recording flag: selected means recording has started,
        // unselected means it is being stopped.
        toggleRecord.setSelected(!toggleRecord.isSelected());
        if(toggleRecord.isSelected())
            audioRecorder.start();
        else
        {
            showIndeterminateProgressDialog(R.string.saving);
            audioRecorder.stopAsync();
        }
	}
	
	private void onFinishRecording() {
        // Closes the saving dialog opened in onToggleRecord.
        hideProgressDialog();
        ToyApp.getInstance().setRecordedAudio(audioRecorder.getRecording());
        startActivity(new Intent(this, ActivityReviewRecording.class));
    }

	/**
	 * Stops recording and discards the audio whenever the user
	 * leaves the Activity, so the mic is not kept open.
	 */
	private void cancelRecording() {
        toggleRecord.setSelected(false);
        // Just in case
        if(audioRecorder.isRecording())
            audioRecorder.stopAsync(true);
    }
}
