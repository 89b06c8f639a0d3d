/*
 * Drives the toy's Bluetooth LE link task from a single screen. Pressing Connect keeps the screen
 * on, blinks the connect icon and starts the toy manager's asynchronous device link, and its
 * completion result decides the UI in onConnectStop. Leaving the screen cancels a running link,
 * and the back button also releases the device. Once the link succeeds, Continue opens the toy
 * send screen.
 */
package com.pelrivo.toyfimessaging;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.toy.EventListenerToyTask;
import com.pelrivo.toyfimessaging.toy.IdToyTask;
import com.pelrivo.toyfimessaging.toy.StatusToyTask;
import com.pelrivo.toyfimessaging.toy.ToyManager;
import com.caldafen.uihelper.ViewBlinker;

/* "BLE connect" screen.
 * Allow user to connect BLE device connection */
public class ActivityToyLink extends AppActivity {

	private ImageButton buttonConnect;
	private ImageButton buttonContinue;
	private ImageView iconStatus;
	/**
	 * Blinks the connect icon while a link is in progress and shows it steadily once the toy is
	 * found.
	 */
	private ViewBlinker iconConnectBlinker;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toylink);
        
        // Cache for later use        
        iconConnectBlinker = new ViewBlinker(findViewById(R.id.iconConnect), false);
        
        iconStatus = (ImageView)findViewById(R.id.iconStatus);
        buttonConnect = (ImageButton)findViewById(R.id.btnConnect);
        buttonContinue = (ImageButton)findViewById(R.id.btnContinue);
        
        final Activity activity = this;
        final View.OnClickListener eventHandler = new View.OnClickListener() {
            @Override
            public void onClick(final View widget) {
                switch(widget.getId()) {
                case R.id.btnConnect:
                    onConnectStart();
                    break;
                    
                case R.id.btnContinue:
                    startActivity(new Intent(activity, ActivityToySendMessage.class));
                    break;
                }            
            }
        };

        // Setup button events
        buttonConnect.setOnClickListener(eventHandler);
        buttonContinue.setOnClickListener(eventHandler);
	}

	@Override
	protected void onStart() {
		// Each return to the screen resets it to the idle state (no status image, Connect enabled,
		// Continue hidden), so the UI no longer shows an earlier link result.
		showStatus(Status.OFF);
		buttonConnect.setVisibility(View.VISIBLE);
		buttonConnect.setEnabled(true);
		buttonContinue.setVisibility(View.INVISIBLE);
		iconConnectBlinker.stop();
		iconConnectBlinker.setVisibility(false);
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		// Force task cancellation when user exits from this screen
		final ToyManager toyManager = ToyApp.getInstance().toyManager;
		// When cancelTask reports true, onConnectStop runs with FAIL_CANCELLED. That lands in its
		// default branch, which clears the keep-screen-on flag and re-enables Connect.
		if (toyManager.cancelTask(IdToyTask.DEVICELINK)) {
			// Pretend task is complete
			onConnectStop(StatusToyTask.FAIL_CANCELLED);
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// force device release
        final ToyManager toyManager = ToyApp.getInstance().toyManager;
		// The link is cancelled before the device is released, and only then does the screen
		// close.
		toyManager.cancelTask(IdToyTask.DEVICELINK);
		toyManager.deviceRelease();
		super.onBackPressed();
	}
	
	private void onConnectStart() {
		// START DEVICE LINK
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		showStatus(Status.CONNECT);
		// Connect is re-enabled only in the default branch of onConnectStop, so a second link
		// cannot start while one is pending.
		buttonConnect.setEnabled(false);
		iconConnectBlinker.start();
		
		// Kick off BLE connect routine		
		final ToyManager toyManager = ToyApp.getInstance().toyManager;
		toyManager.deviceLinkAsync(true,
				new EventListenerToyTask() {
					@Override
					public void onComplete(StatusToyTask result) {
						onConnectStop(result);
					}
				});
	}
	
	private void onConnectStop(StatusToyTask statusLink) {		
		iconConnectBlinker.stop();
		
		// FAIL_REQUIREFIRMWAREUPDATE still shows the toy as found before opening the firmware
		// update, while SUCCESS swaps Connect for Continue.
		switch(statusLink) {
		case FAIL_REQUIREFIRMWAREUPDATE:
			showStatus(Status.SUCCESS);
			iconConnectBlinker.setVisibility(true);			
            goToFirmwareUpdate();
            break;
			
		case SUCCESS:
			showStatus(Status.SUCCESS);
			iconConnectBlinker.setVisibility(true);			
			buttonConnect.setVisibility(View.INVISIBLE);
			buttonContinue.setVisibility(View.VISIBLE);
			break;

		// Dismissing the dialog goes back, which cancels the link task and releases the device
		// before the screen closes.
		case FAIL_ERROR:
			showStatus(Status.FAIL);
			showNotificationDialog(R.string.blebaderror_title, R.string.blebaderror_msg,
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Doing this automatically cancels pending events
							onBackPressed();
						}
			});		
			break;

   // FAIL_CANCELLED and any status not listed above end here.
   default:
			// Failure with error
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			buttonConnect.setEnabled(true);
			showStatus(Status.FAIL);
			break;
		}
	}
	
	/**
	 * OFF hides the image without changing its drawable; every other value loads its resId and
	 * shows it.
	 */
	private void showStatus(Status value) {
    	switch(value) {
    	case OFF:
            iconStatus.setVisibility(View.INVISIBLE);
            break;
            
    	default:
    		iconStatus.setImageResource(value.resId);
    		iconStatus.setVisibility(View.VISIBLE);
    		break;
    	}
	}
		
	private enum Status {
        OFF,
        CONNECT(R.drawable.findingtoy_text),
        SUCCESS(R.drawable.toyfound),
        FAIL(R.drawable.oops_no_toy);
		
        public final int resId;
		
        /**
         * OFF carries -1, which is never used because showStatus hides the image for OFF instead
         * of loading a drawable.
         */
        private Status() {
            this(-1);
        }
		
        private Status(final int inResId) {
            resId = inResId;
        }		
	}
	
}
