/*
 * Shared base for the background server requests: subclasses do the Parse work in doInBackground,
 * and the code that builds each task supplies onPostExecute to handle the resulting status on the
 * UI thread. The helpers map Parse error codes to app statuses, create a user's numbered group,
 * and store or fetch the user's security key as a file on the server.
 */
package com.pelrivo.toyfimessaging.server;

import android.os.AsyncTask;
import android.util.Log;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/*
 * Base class for all server tasks
 */
abstract class ServerTask extends AsyncTask<Void, Void, ServerOpStatus>
{		
	/**
	 * Only three Parse codes get a specific status; every other code becomes ERROR_UNKNOWN.
	 */
	protected ServerOpStatus parseError(ParseException err)
	{
		ServerOpStatus result;
		
		switch (err.getCode())
		{
			case ParseException.CONNECTION_FAILED:
			{
				result = ServerOpStatus.ERROR_NOCONNECTION;
				break;				
			}

			case ParseException.USERNAME_TAKEN:
			{
				result = ServerOpStatus.ERROR_SIGNUPFAIL;
				break;
			}
			
			case ParseException.OBJECT_NOT_FOUND:
			{
				result = ServerOpStatus.ERROR_LOGINFAIL;
				break;
			}
			
			default:
			{
				result = ServerOpStatus.ERROR_UNKNOWN;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns true only once the group is saved and the user record is updated to own it.
	 */
	protected boolean tryCreateUserGroup(ParseUser user)
	{
		boolean result = false;
		
		int nextGroupId = 0;
		
	    Log.d("ServerCreateUserGroup", "Determining group ID");
		
	    try
	    {
	    	ParseQuery<ParseObject> groupQuery = ParseQuery.getQuery(ModelGroup.CLASSNAME);
	    	// Group IDs count up from the highest existing one, so a last group of 41 gives 42;
	    	// with no groups, getFirst throws OBJECT_NOT_FOUND and the ID stays 0.
	    	groupQuery.orderByDescending(ModelGroup.Field.ID.key);
	    	ParseObject groupLast = groupQuery.getFirst();
	    	if (groupLast != null)
	    	{
                nextGroupId = groupLast.getInt(ModelGroup.Field.ID.key) + 1;
	    	}
	    }
	    catch (ParseException err)
	    {
	    	switch (err.getCode())
	    	{
	    	case ParseException.OBJECT_NOT_FOUND:
	    	{
	    		// Leave nextGroupId at zero
	    		break;
	    	}
	    	
	    	default:
	    	{
	    		// Any other query error returns false before anything is created.
	    		return result;
	    	}
	    	}
	    }
	    
	    // Create the user's personal group
		ParseObject group = null;
		
		try
		{   
			Log.d("ServerCreateUserGroup", "Creating group (" + nextGroupId + ")");

			// If the user has no key yet, use their email as the key
			if (user.getString(ParseUserExtendedField.KEY.key) == null)
			{
				user.put(ParseUserExtendedField.KEY.key, user.getEmail());
			}			
		    
			// create parse entry for group
			group = ParseObject.create(ModelGroup.CLASSNAME);
			group.put(ModelGroup.Field.ID.key, nextGroupId);
			// The group's key copies the user's key, which the lines above fill with the email
			// when missing.
			group.put(ModelGroup.Field.KEY.key, user.getString(ParseUserExtendedField.KEY.key));
		    
			// save parse group object
			group.save();		    
		}
		catch (ParseException err)
		{
			Log.d("ServerCreateUserGroup", "Failed to create group (" + nextGroupId + ")");
			return result;
		}
		
		try
		{	
			Log.d("ServerCreateUserGroup", "Updating the user record");
			
		    user.put(ParseUserExtendedField.ISOWNER.key, true);
		    user.put(ParseUserExtendedField.GROUP.key, group);
		    // This save also persists the key put on the user above, which until now existed only
		    // locally.
		    user.save();
		    
		    result = true;
		}
		catch (ParseException err)
		{
		    Log.d("ServerCreateUserGroup", "Failed to update the user record. Rolling back the group");
			// deleteEventually queues the delete instead of waiting, so the method still returns
			// false at once.
			group.deleteEventually();
		}
		
		return (result);
	}	
	
	protected boolean uploadSecurityKey(ParseUser user, String securityKey)
	{
		ParseFile file = new ParseFile(ModelSecurity.generateFileName(), 
									   ModelSecurity.securityKeyToBytes(securityKey), 
									   "application/octet-stream");
		
		ParseObject securityModel = ParseObject.create(ModelSecurity.CLASSNAME);
		securityModel.put(ModelSecurity.Field.FILE.key, file);
		securityModel.put(ModelSecurity.Field.USER.key, user);		
		
		// restrict access to the owning user
		ParseACL userACL = new ParseACL(user);
		securityModel.setACL(userACL);		
		
		// False means the save failed; the caller gets no detail of the Parse error.
		boolean result = true;
		try
		{
			securityModel.save();
		}
		catch (ParseException e)
		{
			result = false;
		}
		
		return result;
	}
	
	protected String downloadSecurityKey(ParseUser user) throws ParseException
	{
		String result = null;
		
		try
		{
			ParseQuery<ParseObject> query = ParseQuery.getQuery(ModelSecurity.CLASSNAME);
			query.whereEqualTo(ModelSecurity.Field.USER.key, user);
			query.whereExists(ModelSecurity.Field.FILE.key);
			// Oldest record first, so with several key files the earliest one that passes
			// isSecurityKeyFile wins; the result is null when none do.
			query.orderByAscending("createdAt");
			List<ParseObject> userSecurityRecords = query.find();
			for (ParseObject securityRecord : userSecurityRecords)
			{
				ParseFile file = securityRecord.getParseFile(ModelSecurity.Field.FILE.key);
				
				if (ModelSecurity.isSecurityKeyFile(file))
				{
					byte[] rawKeyBytes = file.getData();
					result = ModelSecurity.bytesToSecurityKey(rawKeyBytes);
					break;
				}
			}
		}
		catch (ParseException e)
		{
			// A key that can't be read must fail the login, not look like a user without a key
			throw e;
		}
		
		return result;
	}

	/**
	 * Left abstract so each caller must supply its own completion handling, as ServerProxy does
	 * with anonymous subclasses.
	 */
	@Override
	protected abstract void onPostExecute(ServerOpStatus status);
}
