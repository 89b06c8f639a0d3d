/*
 * Login screen. It pre-fills the email and password from serverProxy.getLastUserCredentials() when
 * it returns a non-null value. On click, tryLogin checks the email format and a non-empty password
 * locally, then calls serverProxy.login behind an indeterminate progress dialog. On SUCCESS it
 * moves on through goToMainOnline; any other status shows its own title and message.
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

public class ActivityLogin extends AppActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // auto-fill last used user credentials if possible
        ServerProxy.Credentials userCreds = ToyApp.getInstance().serverProxy.getLastUserCredentials();
        // A null result leaves both fields as the layout defines them.
        if (userCreds != null) {
            ((EditText)findViewById(R.id.txtEmail)).setText(userCreds.userName);
            ((EditText)findViewById(R.id.txtPassword)).setText(userCreds.password);
        }

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryLogin();
			}
		});
	}
	
	private void tryLogin() {
        String email = ((EditText)findViewById(R.id.txtEmail)).getText().toString();
        String password = ((EditText)findViewById(R.id.txtPassword)).getText().toString();

        // The email is checked before the password, so a bad email with an empty password reports
        // only the email problem.
        if (!StringUtil.isValidEmail(email)) {
            showNotificationDialog(R.string.emailinvalid_title, R.string.emailinvalid_msg);
        } else if (password.length() <= 0) {
            showNotificationDialog(R.string.passwordmissing_title, R.string.passwordmissing_msg);
        } else {
            this.showIndeterminateProgressDialog(R.string.connecting);

            ToyApp app = ToyApp.getInstance();
            app.serverProxy.login(email, password, new ServerEventListener() {
                @Override
                public void onComplete(ServerOpStatus status) {
                    // The progress dialog is hidden before branching, so it goes away on every
                    // status.
                    hideProgressDialog();
                    switch(status) {
                        case SUCCESS:
                            goToMainOnline();
                            break;
                        // Each status other than SUCCESS shows the title and message resource ids
                        // it carries; the user stays on this screen.
                        default:
                            showNotificationDialog(status.stringIdTitle, status.stringIdMessage);
                            break;
                    }
                }
            });
        }
	}
}
