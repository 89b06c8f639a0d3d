/*
 * Downloads local copies of a list of messages in the background by calling cacheSync on each one,
 * reporting no connection when offline and an unknown error for any exception.
 */
package com.pelrivo.toyfimessaging.server;

import com.crittercism.app.Crittercism;
import com.pelrivo.toyfimessaging.ToyApp;

import java.util.List;

abstract class ServerTaskCacheMessageFiles extends ServerTask
{
	private List<ModelUserMessage> messageList;
	
	public ServerTaskCacheMessageFiles(List<ModelUserMessage> inMessageList)
	{
		this.messageList = inMessageList;
	}
	
	@Override
	protected ServerOpStatus doInBackground(Void... params) 
	{
		ServerOpStatus result;
    	ToyApp tapp = ToyApp.getInstance();
    	
		try
		{
			if (tapp.isOnline())
			{
				for (ModelUserMessage messageCurr : this.messageList)
				{
					// The loop stops at the first exception, so later messages are not cached in
					// that run.
					messageCurr.cacheSync();
				}

				result = ServerOpStatus.SUCCESS;
			}
			else
			{
				result = ServerOpStatus.ERROR_NOCONNECTION;
			}
		}
		catch (Exception err)
		{
			Crittercism.logHandledException(err);
			result = ServerOpStatus.ERROR_UNKNOWN;
		}				
		
		return (result); 
	}
}
