/*
 * Asks the Parse backend to send a password-reset email to destEmail, which is passed on
 * unchecked. The task returns ERROR_NOCONNECTION when offline and SUCCESS once
 * requestPasswordReset returns. A ParseException is mapped through parseError, and any other
 * exception becomes ERROR_UNKNOWN.
 */
package com.pelrivo.toyfimessaging.server;

import com.crittercism.app.Crittercism;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.pelrivo.toyfimessaging.ToyApp;

abstract class ServerTaskPasswordReset extends ServerTask {
    private String destEmail;

    public ServerTaskPasswordReset(String inDestEmail) {
        super();
        destEmail = inDestEmail;
    }

    @Override
    protected ServerOpStatus doInBackground(Void... params) {

        if (!ToyApp.getInstance().isOnline()) {
            return ServerOpStatus.ERROR_NOCONNECTION;
        }

        try {
            ParseUser.requestPasswordReset(destEmail);
        } catch (ParseException err) {
            Crittercism.logHandledException(err);
            return parseError(err);
        } catch (Exception err) {
            Crittercism.logHandledException(err);
            return ServerOpStatus.ERROR_UNKNOWN;
        }

        return ServerOpStatus.SUCCESS;
    }
}
