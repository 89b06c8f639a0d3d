/*
 * Logs a user in on the Parse backend, makes sure the account has a group and a security key, and
 * then publishes a UserProfile through getActiveUser. doInBackground checks connectivity, drops
 * any cached session and logs in. It then picks the key: one passed to the constructor wins, else
 * the stored key is downloaded, else a new key is generated and uploaded. Each failure is logged
 * to Crittercism and returned as a ServerOpStatus, and activeUser is assigned only on the path
 * that returns SUCCESS.
 */
package com.pelrivo.toyfimessaging.server;

import com.crittercism.app.Crittercism;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.pelrivo.toyfimessaging.ToyApp;

abstract class ServerTaskLogin extends ServerTask {
    private String userName;
    private String password;
    private String securityKey;
    private UserProfile activeUser;

    public ServerTaskLogin(String inUserName, String inPassword)
    {
        this( inUserName, inPassword, null );
    }

    public ServerTaskLogin(String inUserName, String inPassword, String inSecurityKey) {
        super();
        assert( inUserName != null );
        this.userName = inUserName;
        this.password = inPassword;
        // A null password becomes the empty string, so neither logIn nor the UserProfile built
        // later ever receives null.
        if (this.password == null)
        {
            this.password = "";
        }
        this.securityKey = inSecurityKey;
    }

    public UserProfile getActiveUser()
    {
        return activeUser;
    }

    @Override
    protected ServerOpStatus doInBackground(Void... params) {
        if (!ToyApp.getInstance().isOnline()) {
            return ServerOpStatus.ERROR_NOCONNECTION;
        }

        // Ends a session left by an earlier user, so the login below starts with no current user.
        if ( ParseUser.getCurrentUser() != null )
        {
            ParseUser.logOut();
        }

        try {
            ParseUser parseUser = ParseUser.logIn(userName, password);

            // Try to create a user group.
            // If a user group already exists, this is ignored.
            ParseObject userGroup = parseUser.getParseObject( ParseUserExtendedField.GROUP.key );
            // A group is created only when the account has no group pointer; an account that
            // already has one keeps it.
            if ( userGroup == null )
            {
                tryCreateUserGroup( parseUser );
            }

            // Download the user's security key
            // or upload a new security key if one doesn't already exist.
            String userSecurityKey = securityKey;
            if ( userSecurityKey == null )
            {
                userSecurityKey = downloadSecurityKey( parseUser );
            }
            // This point is reached only when no key was passed in and none could be downloaded.
            // If the upload fails, the login fails with ERROR_UNKNOWN and activeUser is never set.
            if ( userSecurityKey == null )
            {
                userSecurityKey = ModelSecurity.generateSecurityKey( parseUser );
                // A key the server didn't keep would be replaced by another at the next login
                if ( !uploadSecurityKey( parseUser, userSecurityKey ) )
                {
                    return ServerOpStatus.ERROR_UNKNOWN;
                }
            }
            activeUser = new UserProfile( parseUser, userSecurityKey, this.password );
        } catch (ParseException err) {
            Crittercism.logHandledException(err);
            // parseError turns the Parse error into a specific status, while any other exception
            // becomes ERROR_UNKNOWN.
            return parseError(err);
        } catch (Exception err) {
            Crittercism.logHandledException(err);
            return ServerOpStatus.ERROR_UNKNOWN;
        }

        return ServerOpStatus.SUCCESS;
    }
}
