/*
 * Sends a queue of recorded audio messages to a connected toy, one message per tap of the send
 * button, cycling through the queue. On create it takes the pending messages from the app object
 * and then clears them there. A timer started in onStart polls every RECONNECT_INTERVAL_MS and
 * reconnects the toy manager whenever it is neither connected nor busy. The activity is the toy
 * manager's event listener only while resumed: incoming toy audio shows a progress dialog, is
 * uploaded to the server when a user is signed in outside demo mode, and is then handed to the
 * playback screen. Leaving through back asks for confirmation first; outside demo mode, after at
 * least one successful send, the delivered messages are deleted on the server before
 * disconnecting.
 */
package com.pelrivo.toyfimessaging;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.server.ModelUserMessage;
import com.pelrivo.toyfimessaging.server.ServerEventListener;
import com.pelrivo.toyfimessaging.server.ServerOpStatus;
import com.pelrivo.toyfimessaging.toy.EventListenerToyManager;
import com.pelrivo.toyfimessaging.toy.EventListenerToyTask;
import com.pelrivo.toyfimessaging.toy.IdToyTask;
import com.pelrivo.toyfimessaging.toy.StatusToyTask;
import com.pelrivo.toyfimessaging.toy.ToyAudioMessage;
import com.pelrivo.toyfimessaging.toy.ToyManager;
import com.caldafen.audio.AudioSampleMem;
import com.caldafen.uihelper.ViewCycler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityToySendMessage extends AppActivity
	implements EventListenerToyManager
{
	//----------------------------------------------------------
	private enum Status {
		/**
		 * Each status maps to the drawable shown in iconStatus; setStatus also enables the send
		 * button only for READY.
		 */
		READY(R.drawable.toyfound),
		SENDING(R.drawable.sending),
		SUCCESS(R.drawable.success);

		public final int resId;
		private Status() { this(-1); }
		private Status(int inResId) {
			resId = inResId;
		}
	}// Status

	//----------------------------------------------------------
	public final static int RECONNECT_INTERVAL_MS = 1000;
	private ImageButton buttonSend;
	private ViewCycler iconConnectAnim;
	private ImageView iconStatus;
	private TextView textMessageCounter;
	/**
	 * Holds only the disconnect-confirmation dialog; setActiveDialog cancels whatever was held
	 * before replacing it.
	 */
	private Dialog activeDialog;
	/**
	 * Queue taken from the app in onCreate; indexed round-robin by toyMessageSendIdx, so it must
	 * be non-empty once sending starts.
	 */
	private List<ToyAudioMessage> toyMessages;
	/**
	 * Distinct messages with at least one successful send, used to build the server delete list on
	 * leaving.
	 */
	private List<ToyAudioMessage> toyMessagesSent = new ArrayList<>();
	private Timer timer;
	/**
	 * toyMessageSendIdx starts at -1 so the first tap advances it to 0; toyMessageSentNum counts
	 * every successful send, repeats included.
	 */
	private int toyMessageSendIdx, toyMessageSentNum;

	//----------------------------------------------------------
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toysendmessage);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//--------------------------------------
		View[] iconConnectImages = new View[] {
			findViewById(R.id.dotsPhoneCloud),
			findViewById(R.id.dotsCloudToy)
		};
		ToyApp appInst = ToyApp.getInstance();
		toyMessages = appInst.getToySendMessages();
		toyMessageSendIdx = -1;
		toyMessageSentNum = 0;
		appInst.clearToySendMessages();
		assert(null != toyMessages);
		//--------------------------------------
		iconConnectAnim = new ViewCycler(iconConnectImages);
		iconStatus = (ImageView)findViewById(R.id.iconStatus);
		//--------------------------------------
		buttonSend = (ImageButton)findViewById(R.id.btnSend);
		textMessageCounter = (TextView)findViewById(R.id.textMessageCount);
		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSendMessageStart();
			}
		});
		//--------------------------------------
		updateMessageCounterDisplay();
		updateUiEnableState();
		setStatus(Status.READY);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Created only when absent, so a repeated onStart never stacks timers; the first poll runs
		// immediately at delay 0.
		if(null == timer) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer's own background thread, not the UI thread.
					tryReconnect();
				}
			}, 0, RECONNECT_INTERVAL_MS);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The device is released only when the activity is really closing, not when it is merely
		// hidden behind another screen.
		if(isFinishing()) {
			ToyManager toyManager = ToyApp.getInstance().toyManager;
			toyManager.deviceRelease();
		}
		// A cancelled Timer cannot be rescheduled, so the reference is dropped and onStart builds
		// a new one.
		if(null != timer) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ToyManager toyManager = ToyApp.getInstance().toyManager;
		// The listener is cleared again in onPause, so toy events that arrive while paused are not
		// handled here.
		toyManager.setEventListener(this);
		updateUiEnableState();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ToyApp.getInstance().toyManager.setEventListener(null);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ToyManager toyManager = ToyApp.getInstance().toyManager;
		// cancelTask returns true when a send was pending; the stop handler then runs with
		// FAIL_CANCELLED to reset the animation and status.
		if(toyManager.cancelTask(IdToyTask.SENDAUDIOMESSAGE)) {
			onSendMessageStop(StatusToyTask.FAIL_CANCELLED);
		}
		toyManager.cancelActiveTask();
		toyManager.disconnect();
	}

	@Override
	public void onBackPressed() {
		// Back is disabled by updateUiEnableState while a send is active, so the confirmation is
		// offered only between sends.
		if(isEnabledBackInput()) {
			setActiveDialog(new AlertDialog.Builder(this)
			.setTitle(R.string.confirmdisconnect_title)
			.setMessage(R.string.confirmdisconnect_msg)
			.setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Demo mode, or a session with no successful send, has nothing to delete on
					// the server and just disconnects.
					if(!ToyApp.getInstance().isDemoMode() && toyMessageSentNum > 0) {
						doMessageDeleteAndDisconnectAndScreenBack();
					}
					else {
						doDisconnectAndScreenBack();
					}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show());
		}
	}

	//----------------------------------------------------------
	// EventListenerToyManager
	@Override public void onReadyStateChange(ToyManager toyManager, boolean connected) {
		updateUiEnableState();
	}
	@Override public void onAudioNotificationStart(ToyManager toyManager) {
		onReceiveMessageStart();
	}
	@Override public void onAudioNotificationStop(ToyManager toyManager, boolean completed, AudioSampleMem audio) {
		onReceiveMessageUpload(completed, audio);
	}

	//----------------------------------------------------------
	private void doMessageDeleteAndDisconnectAndScreenBack() {
		ArrayList<ModelUserMessage> deleteList = new ArrayList<>();
		// Only the messages that were delivered are deleted, each once, e.g. 2 messages sent 5
		// times deletes 2.
		int deleteCount = toyMessagesSent.size();
		for(int audioIdx = 0; audioIdx < deleteCount; ++audioIdx) {
			ToyAudioMessage audioMessage = toyMessagesSent.get(audioIdx);
			// Only extras that are ModelUserMessage can be deleted; any other extras are skipped.
			if(audioMessage.getExtra() instanceof ModelUserMessage) {
				deleteList.add((ModelUserMessage)audioMessage.getExtra());
			}
		}
		// With nothing to delete, the screen disconnects at once without a server call or progress
		// dialog.
		if(deleteList.size() <= 0) {
			doDisconnectAndScreenBack();
		}
		else {
			showIndeterminateProgressDialog(R.string.deleting);
			// The disconnect and close follow whatever status the delete returns.
			ToyApp.getInstance().serverProxy.deleteMessages(deleteList, new ServerEventListener() {
				@Override public void onComplete(ServerOpStatus status) {
					hideProgressDialog();
					doDisconnectAndScreenBack();
				}
			});
		}
	}

	//----------------------------------------------------------
	private void doDisconnectAndScreenBack() {
		ToyManager toyManager = ToyApp.getInstance().toyManager;
		toyManager.disconnect();
		finish();
	}

	//----------------------------------------------------------
	private void updateUiEnableState() {
		ToyManager toyManager = ToyApp.getInstance().toyManager;
		boolean sendActive = toyManager.isTaskActive(IdToyTask.SENDAUDIOMESSAGE);
		// Send is enabled only when the toy is connected and no send task is running; back is
		// blocked only during a send.
		buttonSend.setEnabled(toyManager.isConnected() && !sendActive);
		enableBackInput(!sendActive);
	}

	//----------------------------------------------------------
	private void tryReconnect() {
 		ToyManager toyManager = ToyApp.getInstance().toyManager;
		// Any active task, including a connect already underway, skips the poll, so a one-second
		// interval never starts overlapping connects.
		if(!toyManager.isConnected() && !toyManager.hasActiveTask()) {
			Log.i("ActivityToySendMessage", "Connection lost; re-establishing...");
			connectStart();
		}
	}
	private void connectStart() {
		ToyManager toyManager = ToyApp.getInstance().toyManager;
		toyManager.connectAsync(new EventListenerToyTask() {
			@Override public void onComplete(StatusToyTask status) {
				connectStop(status);
			}
		});
	}
	private void connectStop(StatusToyTask status) {
		// A firmware-update failure routes to the update screen; cancelled or successful connects
		// need nothing; any other failure shows an error whose dismissal opens the disconnect
		// confirmation.
		switch(status) {
		case FAIL_REQUIREFIRMWAREUPDATE:
			goToFirmwareUpdate();
			break;
		case FAIL_CANCELLED:
		case SUCCESS:
			break;
		default:
			showNotificationDialog(R.string.blebaderror_title, R.string.blebaderror_msg, new DialogInterface.OnDismissListener() {
				@Override public void onDismiss(DialogInterface dialog) {
					onBackPressed();
				}
			});
			break;
		}// switch
	}//connectStop

	//----------------------------------------------------------
	private void onSendMessageStart() {
		// Round-robin over the queue: with 3 messages the index runs 0, 1, 2, 0, ...
		++toyMessageSendIdx;
		if(toyMessageSendIdx >= toyMessages.size())
			toyMessageSendIdx = 0;
		setStatus(Status.SENDING);
		iconConnectAnim.start();
		updateMessageCounterDisplay();
		ToyApp appInst = ToyApp.getInstance();
		// Demo mode sends with a null key; otherwise the signed-in user's key is passed, so an
		// active user is required here.
		String securityKey = appInst.isDemoMode() ? null : appInst.serverProxy.getActiveUser().getSecurityKey();
		appInst.toyManager.sendAudioMessageAsync(toyMessages.get(toyMessageSendIdx), securityKey, new EventListenerToyTask() {
			@Override
			public void onComplete(StatusToyTask status) {
				onSendMessageStop(status);
			}
		});
		// Called after the send task starts, so the task counts as active and both send and back
		// become disabled.
		updateUiEnableState();
	}//onSendMessageStart
	
	//----------------------------------------------------------
	private void onSendMessageStop(StatusToyTask status) {
		// Refreshes first so send and back re-enable now that the task has ended, before the
		// status icon is changed.
		updateUiEnableState();
		iconConnectAnim.stop();
		switch(status) {
		case FAIL_REQUIREFIRMWAREUPDATE:
			setStatus(Status.READY);
			goToFirmwareUpdate();
			break;
		// A hard error shows a notice and then disconnects and closes, unlike the other failures,
		// which only return to READY.
		case FAIL_ERROR:
			showNotificationDialog(R.string.blebaderror_title, R.string.blebaderror_msg, new DialogInterface.OnDismissListener() {
				@Override public void onDismiss(DialogInterface dialog) {
					doDisconnectAndScreenBack();
				}
			});
			break;
		case SUCCESS:
			setStatus(Status.SUCCESS);
			// Counted only on success; the delivered messages are the ones deleted on leaving.
			++toyMessageSentNum;
			// contains keeps each message once in the sent list even when it is sent several
			// times.
			if(!toyMessagesSent.contains(toyMessages.get(toyMessageSendIdx)))
				toyMessagesSent.add(toyMessages.get(toyMessageSendIdx));
			break;
		default:
			setStatus(Status.READY);
			break;
		}
	}//onSendMessageStop

	//----------------------------------------------------------
	private void onReceiveMessageStart() {
		// Cancels the confirmation dialog so it does not stay open behind the incoming-message
		// progress dialog.
		setActiveDialog(null);
		showIndeterminateProgressDialog(R.string.messageincoming);
	}
	private void onReceiveMessageUpload(boolean completed, final AudioSampleMem audio) {
		ToyApp appInst = ToyApp.getInstance();
		// Upload happens only for complete audio outside demo mode with a signed-in user; every
		// other case goes straight to the stop handler.
		if(completed && null != audio && !appInst.isDemoMode() && null != appInst.serverProxy.getActiveUser()) {
			appInst.serverProxy.uploadMessage(ModelUserMessage.MessageType.APP, audio, new ServerEventListener() {
				@Override public void onComplete(ServerOpStatus status) {
					if(status == ServerOpStatus.SUCCESS) {
						onReceiveMessageStop(true, audio);
					}
					else {
						hideProgressDialog();
						// On upload failure the server status supplies the error text; after
						// dismissal the stop handler runs with completed false, so nothing is
						// played.
						showNotificationDialog(status.stringIdTitle, status.stringIdMessage, new DialogInterface.OnDismissListener() {
							@Override public void onDismiss(DialogInterface dialog) {
								onReceiveMessageStop(false, audio);
							}});
					}
				}
			});
		}
		else {
			onReceiveMessageStop(completed, audio);
		}
	}
	private void onReceiveMessageStop(boolean completed, final AudioSampleMem audio) {
		hideProgressDialog();
		// An incomplete transfer only hides the progress dialog; complete but empty audio shows a
		// failure notice; otherwise the audio is stored on the app and the playback screen opens.
		if(completed) {
			if(completed && null == audio) {
				showNotificationDialog(R.string.messageincomingfail_title, R.string.messageincomingfail_msg);
			}
			else {
				ToyApp.getInstance().setToyPlayMessage(audio);
				startActivity(new Intent(ActivityToySendMessage.this, ActivityPlayToyMessage.class));
			}
		}//if(completed)
	}

	//----------------------------------------------------------
	private void setStatus(Status status) {
		// In onSendMessageStop this runs after updateUiEnableState, so a SUCCESS status leaves
		// send disabled until updateUiEnableState runs again.
		buttonSend.setEnabled(status == Status.READY);
		iconStatus.setImageResource(status.resId);
	}

	//----------------------------------------------------------
	private void setActiveDialog(Dialog inActiveDialog) {
		// At most one tracked dialog: the previous one is cancelled first, and passing null just
		// cancels it.
		if(null != activeDialog)
			activeDialog.cancel();
		activeDialog = inActiveDialog;
	}

	//----------------------------------------------------------
	private void updateMessageCounterDisplay() {
		ToyApp appInst = ToyApp.getInstance();
		// No counter is shown in demo mode or when the layout has no counter view.
		if(null == appInst || null == textMessageCounter || appInst.isDemoMode())
			return;
		// Shows a 1-based position: before any send the index -1 clamps to 0 and shows 1 of N;
		// with 3 messages, the third tap (index 2) shows 3 of 3.
		textMessageCounter.setText(appInst.localizeString(R.string.message_count, new Object[] {Math.max(0, toyMessageSendIdx)+1, toyMessages.size()}));
	}

}
