/*
 * Lets the user play back a freshly recorded audio sample, record again, or send it. The sample is
 * pulled from the app object in onCreate and kept across configuration changes through the
 * retained instance. Sending depends on demo mode. In demo mode it checks Bluetooth LE support and
 * state, hands the sample to the app and opens the toy send or toy link screen; otherwise it
 * uploads the sample through the server proxy behind a progress dialog. Turning Bluetooth on
 * happens asynchronously, so onActivityResult repeats the send once the user agrees.
 */
package com.pelrivo.toyfimessaging;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.server.ModelUserMessage;
import com.pelrivo.toyfimessaging.server.ServerEventListener;
import com.pelrivo.toyfimessaging.server.ServerOpStatus;
import com.pelrivo.toyfimessaging.server.ServerProxy;
import com.pelrivo.toyfimessaging.toy.ToyManager;
import com.caldafen.audio.AudioPlayerMem;
import com.caldafen.audio.AudioSampleMem;

/* "Review Recording" screen.
 * Upload recorded audio, plus "demo mode" send */
public class ActivityReviewRecording extends AppActivity {

	private AudioSampleMem audioSample;
	private AudioPlayerMem audioPlayer;
	private View buttonListen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviewrecording);

        final ActivityReviewRecording activity = this;
        
        final View.OnClickListener eventHandler = new View.OnClickListener() {

            @Override
            public void onClick(View widget) {
                // Stop playing audio on any button click
                audioPlayer.stop();

                switch(widget.getId()) {

                case R.id.btnListen:
                    playAudio();
                    break;
                    
                case R.id.btnSend:
                	onClickSend();
                    break;

                case R.id.btnRecordAgain:
                    startActivity(new Intent(activity, ActivityRecordMessage.class));                	
                    break;
                }            
            }
        };

        buttonListen = findViewById(R.id.btnListen);
        
        // The sample is taken from the app and the slot cleared, so this screen owns the only
        // reference and hands it to the screen that replaces it on a configuration change.
        audioSample = ToyApp.getInstance().getRecordedAudio();
        // After a rotation the previous instance has already cleared the app slot below, so the
        // retained sample replaces whatever getRecordedAudio returned.
        if (getLastNonConfigurationInstance() != null)
            audioSample = (AudioSampleMem) getLastNonConfigurationInstance();
        ToyApp.getInstance().setRecordedAudio(null);

        audioPlayer = new AudioPlayerMem();
        audioPlayer.setListener(new AudioPlayerMem.Listener() {

			@Override
			public void onPlayStateChanged(AudioPlayerMem player,
					boolean isPlaying) {
				
				// Visually indicate playing state
				buttonListen.setSelected(isPlaying);
			}
			
			@Override
			public void onComplete(AudioPlayerMem player) {
				// Nothing to do
			}
        });

        // Hookup events
        buttonListen.setOnClickListener(eventHandler);
        findViewById(R.id.btnSend).setOnClickListener(eventHandler);
        findViewById(R.id.btnRecordAgain).setOnClickListener(eventHandler);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the current sample to the replacement instance, which reads it back in onCreate
		// through getLastNonConfigurationInstance.
		return audioSample;
	}

	@Override
	protected void onPause() {
        // Playback stops whenever the screen leaves the foreground, so audio does not keep playing
        // behind another screen.
        audioPlayer.stop();		
		super.onPause();
	}

	private void playAudio() {
		audioPlayer.play(audioSample);		
	}
	
	private void onClickSend() {
		final ToyApp appInst = ToyApp.getInstance();

		if (appInst.isDemoMode()) {

			final ToyManager toyManager = appInst.toyManager;
						
			// The checks run in order and only the first failing one shows a dialog: no LE
			// support, then an unstable LE stack, then a disabled adapter.
			if (!toyManager.hasBleSupport()) {
				showNotificationDialog(R.string.blenosupport_title, R.string.blenosupport_msg);
				
			} else if (toyManager.isBleUnstable()) {
				showNotificationDialog(R.string.bledisabled_title, R.string.bledisabled_msg);
				
			} else {
		        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (!bluetoothAdapter.isEnabled()) {
					// Prompt user to enable BLE (Async Action)
		            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		            // The request code is the ordinal of the enum constant (0 for
		            // REQUEST_ENABLE_BT_AND_CLICKSEND), and onActivityResult maps it back with
		            // values()[requestCode].
		            startActivityForResult(enableBtIntent, ActivityResult.REQUEST_ENABLE_BT_AND_CLICKSEND.ordinal());					
					
				} else {
					// Pass audio message to Toy manager
					appInst.setToySendMessage(audioSample);
					
					// Go to Send Toy message screen
					final Intent intent = new Intent(ActivityReviewRecording.this, 
							toyManager.hasDevice() ? ActivityToySendMessage.class : ActivityToyLink.class);
	                // The target was chosen above: the send screen when the toy manager already
	                // has a device, otherwise the link screen to connect one first.
	                startActivity(intent);					
				}
			}
			
		}  else {
			// Online (send mode)
			// Show progress dialog
			showIndeterminateProgressDialog(R.string.sending);

			// Upload user message
			final ServerProxy serverProxy = appInst.serverProxy;
			// On completion the listener always hides the progress dialog. It then shows the
			// status's own title and message on failure, or a success dialog whose dismissal
			// leaves the screen.
			serverProxy.uploadMessage(ModelUserMessage.MessageType.TOY, audioSample, new ServerEventListener() {
				@Override
				public void onComplete(ServerOpStatus status) {
					// Hide progress dialog
					hideProgressDialog();
					
					// Show notification dialog
					if (status != ServerOpStatus.SUCCESS) {
						// Error
						showNotificationDialog(status.stringIdTitle, status.stringIdMessage); 
						
					} else {
						// Success
						showNotificationDialog(R.string.server_sendmessage_title, R.string.server_sendmessagesuccess_msg,
								new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								onBackPressed();
							}
						});
					}
				}
			});
		}
	}
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (ActivityResult.values()[requestCode]) {
        case REQUEST_ENABLE_BT_AND_CLICKSEND:
    		// Only an accepted enable request re-runs onClickSend, which now finds the adapter
    		// enabled; a refusal leaves the screen waiting for another click.
    		if (resultCode == RESULT_OK) {
    			onClickSend();
    		}
            break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);        
    }

    /**
     * Request codes for startActivityForResult are the ordinals of these constants, so their order
     * defines the codes.
     */
    enum ActivityResult {
    	REQUEST_ENABLE_BT_AND_CLICKSEND;
    }
}
