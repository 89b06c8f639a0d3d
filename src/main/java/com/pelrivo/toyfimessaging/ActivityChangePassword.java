/*
 * Runs a password-reset request for an email the user types twice. The button calls
 * tryPasswordChange, which first checks the two fields locally and shows a dialog for the first
 * problem it finds. Only input that passes every check reaches serverProxy.requestPasswordReset,
 * with an indeterminate progress dialog shown meanwhile. The server status then picks one of three
 * dialogs. After a success message is dismissed, the activity finishes.
 */
package com.pelrivo.toyfimessaging;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.server.ServerEventListener;
import com.pelrivo.toyfimessaging.server.ServerOpStatus;
import com.pelrivo.toyfimessaging.util.StringUtil;

public class ActivityChangePassword extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_changepassword);

        // Nothing is validated while the user types; all checks wait for this click.
        findViewById(R.id.btnPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryPasswordChange();
            }
        });
    }

    private void tryPasswordChange() {
        String email = ((EditText) findViewById(R.id.txtEmail)).getText().toString();
        String emailConfirm = ((EditText) findViewById(R.id.txtEmailConfirm)).getText().toString();

        if (email.isEmpty() || emailConfirm.isEmpty()) {
            showNotificationDialog(R.string.emailmissingfield_title, R.string.emailmissingfield_msg);
        } else if (!email.equals(emailConfirm)) {
            showNotificationDialog(R.string.emailmismatch_title, R.string.emailmismatch_msg);
        } else if (!StringUtil.isValidEmail(email)) {
            showNotificationDialog(R.string.emailinvalid_title, R.string.emailinvalid_msg);
        } else {
            this.showIndeterminateProgressDialog(R.string.connecting);

            ToyApp app = ToyApp.getInstance();
            // The dialog shown above stays up until this callback hides it, whatever the status.
            app.serverProxy.requestPasswordReset(email, new ServerEventListener() {
                @Override
                public void onComplete(ServerOpStatus status) {
                    hideProgressDialog();
                    Resources res = getResources();

                    // The status picks the dialog: SUCCESS, ERROR_UNKNOWN, or any other value
                    // through default.
                    switch (status) {
                        case SUCCESS:
                            // The entered email is passed into the localized success text, so the
                            // message names the address the reset went to.
                            String successMsg = ToyApp.getInstance().localizeString(R.string.passwordreset_success_msg, email);
                            showNotificationDialog(res.getString(R.string.passwordreset_success_title), successMsg,
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // The activity closes only when the user dismisses the
                                            // success dialog, so the message stays readable until
                                            // then.
                                            finish();
                                        }
                                    });
                            break;

                        // ERROR_UNKNOWN gets reset-specific failure text containing the email,
                        // instead of the generic strings the status carries.
                        case ERROR_UNKNOWN:
                            String failMsg = ToyApp.getInstance().localizeString(R.string.passwordreset_fail_msg, email);
                            showNotificationDialog(res.getString(R.string.passwordreset_fail_title), failMsg);
                            break;

                        default:
                            // Every other status supplies its own title and message resource ids.
                            showNotificationDialog(status.stringIdTitle, status.stringIdMessage);
                            break;
                    }
                }
            });
        }
    }
}
