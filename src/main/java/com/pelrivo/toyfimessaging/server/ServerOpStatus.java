/*
 * Outcomes of server operations. Each error carries string resource ids for a title and a message.
 * SUCCESS has -1 for both, so callers must rule it out before looking up strings.
 */
package com.pelrivo.toyfimessaging.server;

import com.pelrivo.toyfi.R;

public enum ServerOpStatus {
    SUCCESS,
    ERROR_NOCONNECTION(R.string.server_noconnection_title, R.string.server_noconnection_msg),
    ERROR_LOGINFAIL(R.string.server_loginerror_title, R.string.server_loginerror_msg),
    ERROR_SIGNUPFAIL(R.string.server_signuperror_title, R.string.server_signuperror_msg),
    ERROR_UNVERIFIEDACCOUNT(R.string.server_unverifiedaccount_title, R.string.server_unverifiedaccount_msg),
    ERROR_UNKNOWN(R.string.server_unknownerror_title, R.string.server_unknownerror_msg);

    public final int stringIdTitle;
    public final int stringIdMessage;

    /**
     * -1 means there is no string resource for this status.
     */
    ServerOpStatus() {
        this( -1, -1 );
    }

    ServerOpStatus(int inStringIdTitle, int inStringIdMessage) {
        stringIdTitle = inStringIdTitle;
        stringIdMessage = inStringIdMessage;
    }
}
