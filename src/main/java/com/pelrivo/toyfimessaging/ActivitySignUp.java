/*
 * Registers a new account. The register button reads the email, password and confirmation fields
 * and validates them; if they pass, it calls the server proxy's signUp behind a progress dialog.
 * On SUCCESS the completion listener moves to the online main screen; on any other status it shows
 * the dialog text carried by that status.
 */
package com.pelrivo.toyfimessaging;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.server.ServerEventListener;
import com.pelrivo.toyfimessaging.server.ServerOpStatus;
import com.pelrivo.toyfimessaging.server.ServerProxy;
import com.pelrivo.toyfimessaging.util.StringUtil;

public class ActivitySignUp extends AppActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        // Hookup events
        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryRegister();				
			}
		});
	}
	
	private void tryRegister() {
		
		// Validate inputs
		final String email = ((EditText) findViewById(R.id.txtEmail)).getText().toString();
		final String password = ((EditText) findViewById(R.id.txtPassword)).getText().toString();
		final String passwordConfirm = ((EditText) findViewById(R.id.txtConfirmPassword)).getText().toString();
		
		// Only the first failed check shows a dialog; for example, an invalid email with
		// mismatched passwords reports just the email problem.
		if (!StringUtil.isValidEmail(email)) {
			showNotificationDialog(R.string.emailinvalid_title, R.string.emailinvalid_msg);
			
		} else if (password.length() <= 0) {
			showNotificationDialog(R.string.passwordmissing_title, R.string.passwordmissing_msg);
			
		} else if (password.length() > 0 && !password.equals(passwordConfirm)) {
			showNotificationDialog(R.string.passwordmismatch_title, R.string.passwordmismatch_msg);
			
		} else {
			// Show progress dialog
			showIndeterminateProgressDialog(R.string.connecting);

			// Proceed to register user
			final ServerProxy serverProxy = ToyApp.getInstance().serverProxy;
			serverProxy.signUp(email, password, new ServerEventListener() {
				@Override
				public void onComplete(ServerOpStatus status) {
					// Hide progress dialog
					hideProgressDialog();
					
					// Every status other than SUCCESS reaches default and shows its own title and
					// message.
					switch(status) {
					case SUCCESS:
						goToMainOnline();
						break;
						
					default:
						showNotificationDialog(status.stringIdTitle, status.stringIdMessage);
					}
				}
			});
		}	
	}

}
