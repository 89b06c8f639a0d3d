/*
 * Toy menu screen with push-message, playtime and friends buttons, where the first two need
 * Bluetooth Low Energy before moving on. validateBle lets the action proceed, shows a dialog when
 * the device lacks support or reports unstable Bluetooth, or asks the system to enable Bluetooth
 * using the action's Op ordinal as request code; onActivityResult maps that code back and repeats
 * the click. Each start releases the toy device and turns demo mode off, which onClickPlayTime
 * turns back on, and may play the push-message tutorial.
 */
package com.pelrivo.toyfimessaging;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.server.ServerProxy;
import com.pelrivo.toyfimessaging.toy.ToyManager;

public class ActivityMainToy extends AppActivity {
	// Background Play
	enum Op { PUSHMESSAGE, PLAYTIME }

    // Tutorial
    private static final String TUTORIAL_TAG = "tut";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintoy);

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId())
                {
                    case R.id.btnPushMessage:
                        onClickPushMessage();
                        break;
                    case R.id.btnPlaytime:
                        onClickPlayTime();
                        break;
                    case R.id.btnFriends:
                        onClickFriends();
                        break;
                }
            }
        };

        findViewById(R.id.btnPushMessage).setOnClickListener(buttonListener);
        findViewById(R.id.btnFriends).setOnClickListener(buttonListener);
        findViewById(R.id.btnPlaytime).setOnClickListener(buttonListener);
	}

    @Override
    protected void onStart() {
        ToyApp.getInstance().toyManager.deviceRelease();
        ToyApp.getInstance().setDemoMode(false);

        tryShowTutorial();

        super.onStart();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Activity Results Handling (Bluetooth Activation etc.)                 //
    ///////////////////////////////////////////////////////////////////////////
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an accepted request re-runs the action. The switch relies on every request code
		// this screen issues being an Op ordinal: a result for code 1 maps to PLAYTIME and calls
		// onClickPlayTime, which now finds Bluetooth on and proceeds.
		if(RESULT_OK == resultCode)
		{
			// Re-invoke the operation that was waiting for Bluetooth (request code is its ordinal)
			switch(Op.values()[requestCode])
			{
			case PUSHMESSAGE:
				onClickPushMessage();
				break;
			case PLAYTIME:
				onClickPlayTime();
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

    ///////////////////////////////////////////////////////////////////////////
    // Intro Tutorial                                                        //
    ///////////////////////////////////////////////////////////////////////////
    private boolean tryShowTutorial() {
        boolean tutorialShown = false;

        final TutorialMan tutorialMan = ToyApp.getInstance().tutorialMan;
        ServerProxy serverProxy = ToyApp.getInstance().serverProxy;
        // The push-message tutorial is offered only when there are toy messages to push and it is
        // not yet completed; a start with zero messages shows nothing and leaves it pending.
        if(serverProxy.getToyMessageCount() > 0 && !tutorialMan.isCompleted(TutorialMan.Tutorial.PUSHMESSAGE))
        {
            if (getFragmentManager().findFragmentByTag(TUTORIAL_TAG) == null)
            {
                NotificationPlayer tutorialPlayer = tutorialMan.createTutorialPlayer(TutorialMan.Tutorial.PUSHMESSAGE, getFragmentManager());
                enableInput(false);
                tutorialPlayer.setOnCompleteListener(new NotificationPlayer.OnCompleteListener() {
                    @Override
                    public void onComplete(NotificationPlayer player, boolean hasCompleted) {
                        enableInput(true);
                        if(hasCompleted)
                        {
                            tutorialMan.markCompleted(TutorialMan.Tutorial.PUSHMESSAGE);
                        }
                    }
                });
                tutorialPlayer.play(TUTORIAL_TAG);
                tutorialShown = true;
            }
        }

        return tutorialShown;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Click Handling                                                        //
    ///////////////////////////////////////////////////////////////////////////

    private void onClickPushMessage() {
        ToyApp appInst = ToyApp.getInstance();
        ServerProxy serverProxy = appInst.serverProxy;

        // A count of zero or less ends here with a dialog before Bluetooth is checked, so an empty
        // list never triggers an enable request.
        if(serverProxy.getToyMessageCount() <= 0)
            // Nothing to play
            showNotificationDialog(R.string.nomessages_title, R.string.nomessages_msg);
        else if(validateBle(Op.PUSHMESSAGE))
        {
            // The sorted toy messages are placed on the app object for whichever screen is opened
            // next.
            appInst.setToySendMessages(serverProxy.getToyMessagesSorted());
            // Goto appropriate screen based on whether a toy is connected
            startActivity(new Intent(this, appInst.toyManager.hasDevice() ? ActivityToySendMessage.class : ActivityToyLink.class));
        }
    }

    private void onClickFriends() {
        startActivity(new Intent(this, ActivityMainFriends.class));
    }

    private void onClickPlayTime() {
        // Demo mode is set only after the Bluetooth checks pass; onStart clears it again when this
        // screen returns.
        if(validateBle(Op.PLAYTIME))
        {
            // Mark demo mode in case it's used
            ToyApp.getInstance().setDemoMode(true);
            startActivity(new Intent(this, ActivityRecordMessage.class));
        }
    }

    /**
     * Sets up Bluetooth if needed
     * @param op Operation to re-invoke after Bluetooth becomes enabled
     * @return true if caller can proceed with the operation now. False if the caller needs to wait.
     */
    private boolean validateBle(Op op) {
        // Checks run in order: support, stability, then whether the adapter is on. Only an enabled
        // adapter returns true; the other cases return false, and of those only the
        // disabled-adapter case leads to a retry, through onActivityResult.
        boolean validated = false;

		ToyManager toyManager = ToyApp.getInstance().toyManager;
        if(!toyManager.hasBleSupport())
            showNotificationDialog(R.string.blenosupport_title, R.string.blenosupport_msg);
        else if(toyManager.isBleUnstable())
            showNotificationDialog(R.string.bledisabled_title, R.string.bledisabled_msg);
        else
        {
            // Device should support Bluetooth. Let's make sure Bluetooth is enabled
            BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
            if(!blueAdapter.isEnabled())
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The ordinal becomes the request code, for example 0 for PUSHMESSAGE, so the
                // result can tell which action to resume.
                startActivityForResult(enableBtIntent, op.ordinal());
            }
            else
                validated = true;
        }

        return validated;
	}
}
