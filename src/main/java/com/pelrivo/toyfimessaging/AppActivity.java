/*
 * Base activity that the app's screens extend for shared behaviour: home and back buttons wired in
 * onPostCreate, a slide-in transition and keyboard dismissal on every startActivity, and helpers
 * for notification and progress dialogs. Two flags gate input. allowInput makes the whole window
 * untouchable through FLAG_NOT_TOUCHABLE, and allowBack greys out the back button; the default
 * back handling acts only when both are true. One ProgressDialog is reused while its style matches
 * and rebuilt when switching between indeterminate and horizontal styles. Touch is restored in
 * onStop and reapplied from allowInput in onStart, so the window does not stay blocked while
 * another screen is shown.
 */
package com.pelrivo.toyfimessaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.pelrivo.toyfi.R;

/**
 * Android activity with some utility code for this app
 */
public class AppActivity extends Activity {
	//---------------------------------------------------------------
	private ProgressDialog progressDialog;
	/**
	 * Looked up in onPostCreate; stays null for layouts without a back button.
	 */
	private View btnBack;
	/**
	 * Records the style progressDialog was built with, so each show method knows when it must
	 * rebuild the dialog.
	 */
	private boolean isHorizontalProgressDialog = false;
	private boolean allowInput = true;
	private boolean allowBack = true;

	public boolean isEnabledBackInput() { return allowBack && allowInput; }

	//---------------------------------------------------------------
	public void enableInput(boolean enabled) {
		allowInput = enabled;
		setInputState(enabled);
	}

	//---------------------------------------------------------------
	public void enableBackInput(boolean enabled) {
		// Skips when unchanged; before onPostCreate assigns btnBack, only the flag changes and no
		// view is touched.
		if(allowBack == enabled)
			return;
		allowBack = enabled;
		if(null != btnBack) {
			if(enabled) { btnBack.setEnabled(true); btnBack.setAlpha(1); }
			else { btnBack.setEnabled(false); btnBack.setAlpha(0.5f); }
		}
	}

	//---------------------------------------------------------------
	/* (non-Javadoc)
	 * @see android.app.Activity#startActivity(android.content.Intent)
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Every launch, including those from the goTo helpers, closes the keyboard and replaces
		// the default transition.
		closeSoftKeyboard();
		overridePendingTransition(R.anim.slide_in_right, R.anim.freeze);
	}

	//---------------------------------------------------------------
	/* (non-Javadoc)
	 * @see android.app.Activity#startActivity(android.content.Intent, android.os.Bundle)
	 */
	@Override
	public void startActivity(Intent intent, Bundle options) {
		super.startActivity(intent, options);
		closeSoftKeyboard();
		overridePendingTransition(R.anim.slide_in_right, R.anim.freeze);
	}

	//---------------------------------------------------------------
	@Override
	public void onBackPressed() {
		// Subclasses that override this, such as the send screen, check isEnabledBackInput
		// themselves.
		if(allowInput && allowBack)
			super.onBackPressed();
	}

	//---------------------------------------------------------------
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		// Reapplies the saved input state, because onStop always restores touch.
		setInputState(allowInput);
		super.onStart();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// Restores touch while the screen is hidden; onStart reapplies allowInput when it returns.
		setInputState(true);
		super.onStop();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View widget) {
				// One shared listener dispatches by view id; any other id is ignored.
				switch(widget.getId()) {
				case R.id.btnHome: goToHome(); break;
				case R.id.btnBack: onBackPressed(); break;
				}
			}
		};

		View btnHome = findViewById(R.id.btnHome);
		if(null != btnHome)
			btnHome.setOnClickListener(clickListener);

		btnBack = findViewById(R.id.btnBack);
		if(null != btnBack)
			btnBack.setOnClickListener(clickListener);

		//------------------------------------------------
		TextView txtAppVersion = (TextView)findViewById(R.id.txtAppVersion);
		if(null != txtAppVersion) {
			txtAppVersion.setText(ToyApp.getInstance().getAppVersion() );
		}
		super.onPostCreate(savedInstanceState);
	}

	//---------------------------------------------------------------
	protected void goToMainOnline() {
		Intent intent = new Intent(this, ActivityMainOnline.class);
		// CLEAR_TOP returns to an existing instance and finishes the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	//---------------------------------------------------------------
	protected void goToHome() {
		Intent intent = new Intent(this, ActivityMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	//---------------------------------------------------------------
	protected void goToFirmwareUpdate() {
		final Activity activity = this;
		showNotificationDialog(R.string.firmwareupdate_title,  R.string.firmwareupdate_msg,
				new DialogInterface.OnDismissListener() {
					@Override public void onDismiss(DialogInterface dialog) {
						// The update screen opens only once the notice has been dismissed.
						startActivity(new Intent(activity, ActivityFirmwareUpdate.class));
					}
				});
	}

	//---------------------------------------------------------------
	protected void tryExit() {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.exit_app_title)
		.setMessage(R.string.exit_app_msg)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// minimize instead of shutting down
				moveTaskToBack(true);
			}
		})
		.setNegativeButton(R.string.no, null)
		.show();
	}

	//---------------------------------------------------------------
	protected void showIndeterminateProgressDialog(int stringResId) {
		showIndeterminateProgressDialog(getString(stringResId));
	}
	//---------------------------------------------------------------
	protected void showIndeterminateProgressDialog(String message) {
		// A horizontal dialog is hidden so that an indeterminate one is built; an existing
		// indeterminate dialog is reused with the new message.
		if(null != progressDialog && isHorizontalProgressDialog)
			hideProgressDialog();
	    // No dialog is created or shown while the activity is finishing.
	    if (!isFinishing())
	    {
			if (progressDialog == null)
			{
				isHorizontalProgressDialog = false;
		        progressDialog = new ProgressDialog(this);
		        progressDialog.setCancelable(false);
		        progressDialog.setIndeterminate(true);
		    }
			progressDialog.setMessage(message);
	        if (!progressDialog.isShowing())
	            progressDialog.show();
	    }
	}

	//---------------------------------------------------------------
	protected void showDeterministicProgressDialog(float pct, int stringResId) {
		showDeterministicProgressDialog(pct, getString(stringResId));
	}
	//---------------------------------------------------------------
	protected void showDeterministicProgressDialog(float pct, String message) {
		if(null != progressDialog && !isHorizontalProgressDialog)
			hideProgressDialog();
	    if (!isFinishing())
	    {
			if (progressDialog == null)
			{
				isHorizontalProgressDialog = true;
		        progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.setMax(100);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			}
			// pct is a fraction: 0.42 becomes progress 42 of max 100.
			progressDialog.setProgress(Math.round(pct * 100));
			progressDialog.setMessage(message);
	        if (!progressDialog.isShowing())
	            progressDialog.show();
	    }
	}

	//---------------------------------------------------------------
	protected void hideProgressDialog() {
		// A dialog that exists but is not showing is kept and reused by the next show call.
		if(null != progressDialog && progressDialog.isShowing()) {
			// A failed dismiss is logged as a handled exception, and the reference is dropped
			// anyway.
			try { progressDialog.dismiss(); }
			catch(IllegalArgumentException e) { Crittercism.logHandledException(e); }
			progressDialog = null;
		}
	}

	//---------------------------------------------------------------
	protected void showNotificationDialog(int stringIdTitle, int stringIdMessage) {
		showNotificationDialog(stringIdTitle, stringIdMessage, null);
	}
	protected void showNotificationDialog(int stringIdTitle, int stringIdMessage, DialogInterface.OnDismissListener onDismiss) {
		Resources resources = getResources();
		showNotificationDialog(resources.getString(stringIdTitle), resources.getString(stringIdMessage), onDismiss);
	}

	//---------------------------------------------------------------
	protected void showNotificationDialog(String title, String message) {
		showNotificationDialog(title, message, null);
	}
	protected void showNotificationDialog(String title, String message, DialogInterface.OnDismissListener onDismiss) {
		// While finishing, no dialog is shown, so the caller's onDismiss follow-up never runs.
		if(!isFinishing()) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.cont, null);
			if(null != onDismiss)
				dialogBuilder.setOnDismissListener(onDismiss);
			dialogBuilder.show();
		}// if !isFinishing
	}

	//---------------------------------------------------------------
	protected void closeSoftKeyboard() {
		View focusView = getCurrentFocus();
		if(null != focusView) {
			InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	//---------------------------------------------------------------
	private void setInputState(boolean enabled) {
		Window window = getWindow();
		// FLAG_NOT_TOUCHABLE stops the window from receiving touch events; clearing it restores
		// them.
		if(enabled)
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		else
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,  WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}
}
