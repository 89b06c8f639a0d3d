/*
 * Fetches every message object whose group pointer matches the signed-in user's group and wraps
 * each one as a ModelUserMessage, read through getResult after the task ends. A user without a
 * group gets an empty list and SUCCESS, and no query is made. The early error return leaves result
 * null.
 */
package com.pelrivo.toyfimessaging.server;

import com.crittercism.app.Crittercism;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.pelrivo.toyfimessaging.ToyApp;

import java.util.ArrayList;
import java.util.List;

abstract class ServerTaskRetrieveMessageList extends ServerTask {

    private UserProfile user;
    private List<ModelUserMessage> result;

    public ServerTaskRetrieveMessageList(UserProfile inUser) {
        super();
        user = inUser;
    }

    public List<ModelUserMessage> getResult() {
        return result;
    }

    @Override
    protected ServerOpStatus doInBackground(Void... params) {

        // A null user is reported with the same status as being offline.
        if (!ToyApp.getInstance().isOnline() || user == null) {
            return ServerOpStatus.ERROR_NOCONNECTION;
        }

        // user doesn't have a group, return empty message list.
        ParseObject userGroup = user.getParseUser().getParseObject(ParseUserExtendedField.GROUP.key);
        // The empty list lets callers treat a group-less user like a group with no messages rather
        // than as a failure.
        if (userGroup == null) {
            result = new ArrayList<ModelUserMessage>();
            return ServerOpStatus.SUCCESS;
        }

        // otherwise, retrieve messages for the user's group
        try {
            ParseQuery<ParseObject> query = ParseQuery.getQuery(ModelUserMessage.CLASSNAME);
            query.whereEqualTo(ModelUserMessage.Field.GROUP.key, userGroup);
            // find blocks until the server answers, so result is only built once all matching
            // objects are in hand.
            List<ParseObject> userMessageObjs = query.find();

            result = new ArrayList<ModelUserMessage>();
            // Each message is built with the current ParseUser next to the stored object, one
            // wrapper per returned object and in the order returned.
            for (ParseObject userMessageObj : userMessageObjs) {
                ModelUserMessage userMessage = new ModelUserMessage(userMessageObj, user.getParseUser());
                result.add(userMessage);
            }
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
