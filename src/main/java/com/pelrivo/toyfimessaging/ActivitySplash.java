package com.pelrivo.toyfimessaging;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.crittercism.app.Crittercism;
import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.server.ServerEventListener;
import com.pelrivo.toyfimessaging.server.ServerOpStatus;
import com.pelrivo.toyfimessaging.server.ServerProxy;

public class ActivitySplash extends AppActivity {

	private Handler eventHandler = new Handler();
	private static final int AUTO_FORWARD_DELAYMS_LOGIN = 1000;
	private static final int AUTO_FORWARD_DELAYMS_NOLOGIN = 2000;

	@Override
	public void onBackPressed() {
		// Disable hardware back button on this screen
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Initialize crash reporter with AppID
		Crittercism.initialize(getApplicationContext(), ToyApp.getInstance().getAppMetaData("crittercismKey"));
        
        // Make screen fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // SET SCREEN UP
        setContentView(R.layout.activity_splash);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Handle login state
		final ServerProxy serverProxy = ToyApp.getInstance().serverProxy;		
		// A stored earlier login picks the shorter delay (1000 ms) and an automatic login;
		// otherwise the app goes offline after 2000 ms.
		final boolean hasLoggedInPrevious = serverProxy.hasLoginPrevious();
		
		if (hasLoggedInPrevious) {
			// Automatically proceed to next screen after delay
			eventHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Show progress dialog
					showIndeterminateProgressDialog(R.string.processing);
		
					// Proceed to login
					serverProxy.loginPrevious(new ServerEventListener() {

						@Override
						public void onComplete(ServerOpStatus status) {
							// Hide progress dialog
							hideProgressDialog();
		
							// Handle result
							switch (status) {
							case SUCCESS:
								// Advance to main screen
								goToNextScreen(true);
								break;
		
							default:
								// Show notification
								showNotificationDialog(status.stringIdTitle, status.stringIdMessage,
										new DialogInterface.OnDismissListener() {
		
									@Override
									public void onDismiss(DialogInterface dialog) {
										// Advance to main screen (LOCAL DEMO mode)
										goToNextScreen(false);
									}
								});
		
								break;
							}
						}
					});
				}
			}, AUTO_FORWARD_DELAYMS_LOGIN);
			
		} else {
			// Automatically proceed to next screen after delay
			eventHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Advance to next screen
					goToNextScreen(false);
				}
			}, AUTO_FORWARD_DELAYMS_NOLOGIN);
		}
	}

	@Override
	protected void onStop() {
		// The next start posts the forward again, so the pending one goes.
		eventHandler.removeCallbacksAndMessages(null);
		super.onStop();
	}

	private void goToNextScreen(boolean isOnline) {
        Class<?> c = isOnline ? ActivityMainOnline.class : ActivityMain.class;
        // Go to main screen
        final Intent intent = new Intent(this, c);
        startActivity(intent);
	}
}
