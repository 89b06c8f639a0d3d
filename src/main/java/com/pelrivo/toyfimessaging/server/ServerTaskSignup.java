/*
 * Registers a new Parse user, generates and uploads that user's security key, and then either
 * joins a pending invite's group or creates a fresh group. doInBackground first looks up an invite
 * for the signup email. It builds the user through createNewUser, with the invited group and owner
 * false, or with no group and owner true. It then signs up and stores the key. activeUser is set
 * before the invite is closed or the group is made, and errors are logged and mapped to a
 * ServerOpStatus.
 */
package com.pelrivo.toyfimessaging.server;

import android.util.Log;

import com.crittercism.app.Crittercism;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.pelrivo.toyfimessaging.ToyApp;

import java.util.List;

abstract class ServerTaskSignup extends ServerTask {

    private String userName;
    private String password;
    private String email;
    private UserProfile activeUser;

    public ServerTaskSignup(String inUserName, String inPassword, String inEmail) {
        userName = inUserName;
        email = inEmail;
        password = inPassword;
        if (password == null) {
            password = "";
        }
    }

    public UserProfile getActiveUser() {
        return activeUser;
    }

    @Override
    protected ServerOpStatus doInBackground(Void... params) {
        if (!ToyApp.getInstance().isOnline()) {
            return ServerOpStatus.ERROR_NOCONNECTION;
        }

        try {
            // Is this user being invited into a group?
            Log.d("ServerSignUp", "Checking for member invite");
            ParseObject userGroup = null;
            // Only the first pending invite found is used, and a null result means the user signs
            // up as the owner of a new group.
            ParseObject groupMemberInvite = tryGetPendingGroupMemberInvite(email);
            if (groupMemberInvite != null) {
                Log.d("ServerSignUp", "Member invite found!");
                userGroup = groupMemberInvite.getParseObject(ModelGroupMember.Field.GROUP.key);
                assert (userGroup != null);
            }

            Log.d("ServerSignUp", "Signing up new user");
            ParseUser newUser = createNewUser(userName, password, email, userGroup);
            // signUp must succeed before the key is generated, because generateSecurityKey
            // receives the registered user.
            newUser.signUp();
            String userSecurityKey = ModelSecurity.generateSecurityKey(newUser);
            // A key the server didn't keep would be replaced by another at the next login
            if (!uploadSecurityKey(newUser, userSecurityKey)) {
                return ServerOpStatus.ERROR_UNKNOWN;
            }
            activeUser = new UserProfile(newUser, userSecurityKey, this.password);
            // Create user's group
            if (groupMemberInvite != null) {
                Log.d("ServerSignUp", "Clearing member invite");
                // update the outstanding invite
                groupMemberInvite.put(ModelGroupMember.Field.PENDING.key, 0);
                groupMemberInvite.put(ModelGroupMember.Field.MEMBER.key, newUser);
                try {
                    groupMemberInvite.save();
                } catch (ParseException err) {
                    // If the immediate save fails, saveEventually queues the update for later, so
                    // a failed save here does not fail the signup.
                    groupMemberInvite.saveEventually();
                }
            } else {
                // This path matches the owner flag true set by createNewUser when there is no
                // invite.
                tryCreateUserGroup(newUser);
            }
        } catch (ParseException err) {
            Crittercism.logHandledException(err);
            Log.i("ServerSignUp", "Sign up op failed - " + err.getLocalizedMessage());
            return parseError(err);
        } catch (Exception err) {
            Crittercism.logHandledException(err);
            return ServerOpStatus.ERROR_UNKNOWN;
        }

        return ServerOpStatus.SUCCESS;
    }

    // Does the provided email address match a pending group member invite?
    private ParseObject tryGetPendingGroupMemberInvite(String email) throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(ModelGroupMember.CLASSNAME);
        query.whereEqualTo(ModelGroupMember.Field.EMAIL.key, email);
        query.whereEqualTo(ModelGroupMember.Field.PENDING.key, 1);
        List<ParseObject> groupMemberInviteList = query.find();
        // Several matches yield whichever comes first in the query's order, and no match yields
        // null.
        return groupMemberInviteList.size() > 0 ? groupMemberInviteList.get(0) : null;
    }

    private ParseUser createNewUser(String userName, String password, String email, ParseObject userGroup) {
        ParseUser user = new ParseUser();
        user.setUsername(userName);
        user.setEmail(email);
        user.setPassword(password);

        // The display name starts out equal to the username, and the KEY field is filled with the
        // email address.
        user.put(ParseUserExtendedField.DISPLAYNAME.key, userName);
        user.put(ParseUserExtendedField.KEY.key, email);
        if (userGroup != null) {
            user.put(ParseUserExtendedField.ISOWNER.key, false);
            user.put(ParseUserExtendedField.GROUP.key, userGroup);
        } else {
            user.put(ParseUserExtendedField.ISOWNER.key, true);
        }

        return user;
    }
}
