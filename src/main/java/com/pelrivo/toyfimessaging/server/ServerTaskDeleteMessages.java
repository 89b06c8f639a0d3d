/*
 * Deletes chosen messages from the server, but only those found among the messages of the user's
 * group, and records which ones it deleted so the caller can update its local lists. When offline
 * or with no user, it reports no connection without contacting the server.
 */
package com.pelrivo.toyfimessaging.server;

import com.crittercism.app.Crittercism;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.pelrivo.toyfimessaging.ToyApp;

import java.util.ArrayList;
import java.util.List;

abstract class ServerTaskDeleteMessages extends ServerTask
{
	private UserProfile user;
	private List<ModelUserMessage> messages;
	private List<ModelUserMessage> messagesDeleted;
	
	public ServerTaskDeleteMessages(UserProfile inUser,
									List<ModelUserMessage> inMessages)
	{
		this.user = inUser;
		this.messages = inMessages;
		this.messagesDeleted = new ArrayList<ModelUserMessage>();		
	}
	
	public List<ModelUserMessage> getMessagesDeleted()
	{
		return (this.messagesDeleted);
	}
	
	@Override
	protected ServerOpStatus doInBackground(Void... params) 
	{
		ServerOpStatus result;
    	ToyApp tapp = ToyApp.getInstance();
    	
		if ((tapp.isOnline() == true) &&
			(this.user != null))
		{		
			try
			{		
				// do all deletes based on list of user's group messages
				ParseQuery<ParseObject> query = ParseQuery.getQuery(ModelUserMessage.CLASSNAME);
				query.whereEqualTo(ModelUserMessage.Field.GROUP.key, user.parseUser.getParseObject(ParseUserExtendedField.GROUP.key));
				List<ParseObject> userMessageObjs = query.find();

				for (ModelUserMessage messageToDelete : this.messages)
				{
					for (ParseObject userMessageObj : userMessageObjs)
					{
						// Matches by object ID: asking to delete A and B when the group holds A
						// and C deletes A, skips B and still reports SUCCESS with only A recorded.
						if (userMessageObj.getObjectId().equals(messageToDelete.getObjectId()) == true)
						{
							userMessageObj.delete();
 							// Removing during the for-each works only because the loop breaks
 							// right after; it also shrinks the list that later matches search.
 							userMessageObjs.remove(userMessageObj);		
 							this.messagesDeleted.add(messageToDelete);
 							break;
						}
					}
					
					if (userMessageObjs.size() <= 0)
					{
						// no group messages left to match against
						break;
					}
				}
				
				result = ServerOpStatus.SUCCESS;
			}
			catch (ParseException err)
			{		
				// messagesDeleted keeps whatever was deleted before the failure, and the caller
				// still acts on it.
				Crittercism.logHandledException(err);
				result = parseError(err);
			}
			catch (Exception err)
			{
				Crittercism.logHandledException(err);
				result = ServerOpStatus.ERROR_UNKNOWN;
			}
		}
		else
		{
			result = ServerOpStatus.ERROR_NOCONNECTION;
		}

		return (result); 
	}

}
