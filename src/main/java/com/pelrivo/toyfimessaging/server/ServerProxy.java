/*
 * Wraps the cloud backend for the app: each public request builds one background server task,
 * stores it in taskActive, runs it, and in that task's completion handler updates local state
 * before calling the caller's listener. A successful login or sign-up sets the active user and
 * writes the user name, password and security key to the app's shared preferences, which later
 * logins read back; a failed one clears the active user. Messages are cached in two lists split by
 * message type, filled by refresh and upload and trimmed by delete. Only one task may run at a
 * time, as every request asserts.
 */
package com.pelrivo.toyfimessaging.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.crittercism.app.Crittercism;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.pelrivo.toyfimessaging.ToyApp;
import com.pelrivo.toyfimessaging.server.ModelUserMessage.MessageType;
import com.caldafen.audio.AudioSampleMem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/*
 * Proxy for all communications with our cloud server
 */
public class ServerProxy
{
	// stored login credentials
	public class Credentials
	{
		/**
		 * Built only by getLastUserCredentials, where userName is non-null but password is null if
		 * no password was stored.
		 */
		public final String userName;
		public final String password;
		
		public Credentials(String inUserName, String inPassword)
		{
			userName = inUserName;
			password = inPassword;
		}
	};
	
	// persistance
	private static final String PREFSKEY_USERNAME				= "uname";
	private static final String PREFSKEY_PASSWORD				= "pwd";
	/**
	 * Key for the security key saved after a successful login; login reuses it only for the same
	 * user name as the stored one.
	 */
	private static final String PREFSKEY_SECURITYKEY			= "sec";
	
	// obj comparators
	private static Comparator<ModelUserMessage> sortAscending;
	/**
	 * Both comparators are built lazily on first use and then reused by every later sort.
	 */
	private static Comparator<ModelUserMessage> sortDescending;
    
	// helper utils    
    private static List<ModelUserMessage> sortMessagesByDate(List<ModelUserMessage> messages, boolean isAscending)
    {
    	// Sorts the given list in place and returns that same list, which is why the public
    	// getters pass a clone rather than a cached list.
    	Comparator<ModelUserMessage> sorter;
    	
    	if (isAscending)
    	{
    		if (sortAscending == null)
    		{
    			sortAscending = new Comparator<ModelUserMessage>() {
					@Override
					public int compare(ModelUserMessage lhs,
									   ModelUserMessage rhs) 
					{
						// Despite its name, this comparator puts the newest send date first:
						// compare(day1, day2) returns day2.compareTo(day1), which is positive, so
						// day 2 sorts ahead of day 1.
						return rhs.getSendDate().compareTo(lhs.getSendDate());
					}					
				};
    		}
    		
    		sorter = sortAscending;
    	}
    	else
    	{
    		if (sortDescending == null)
    		{
    			sortDescending = new Comparator<ModelUserMessage>() {
					@Override
					public int compare(ModelUserMessage lhs,
									   ModelUserMessage rhs) 
					{
						// Oldest first; both public sorted getters ask for this order by passing
						// false.
						return lhs.getSendDate().compareTo(rhs.getSendDate());
					}
				};
    		}
    		
    		sorter = sortDescending;
    	}
    	
    	// Collections.sort is stable, so messages with equal send dates keep their cached order.
    	Collections.sort(messages, sorter);
    	return (messages);
    }			
	
	// fields
    private Context context;
    /**
     * Null until a login or sign-up succeeds, and set back to null when a login starts or any
     * login or sign-up fails; tasks receive the value it holds when they are built.
     */
    private UserProfile activeUser;
    /**
     * Each list holds only messages of its own type, with no two equal entries, as addMessage
     * checks.
     */
    private ArrayList<ModelUserMessage> appMessages;
    private ArrayList<ModelUserMessage> toyMessages;
    /**
     * Non-null while a request's task runs; each completion handler clears it before calling its
     * listener, so the listener may start the next request without tripping the assert.
     */
    private AsyncTask<?, ?, ?> taskActive;	
    
    // ctor
    public ServerProxy(Context inContext)
    {
    	// init cloud software
    	Parse.initialize(inContext, 
    					 ServerDef.PARSE_APPID, 
    					 ServerDef.PARSE_CLIENTKEY);
    	    	
        // save fields
        context = inContext;
       
        // init state
        this.appMessages = new ArrayList<ModelUserMessage>();
        this.toyMessages = new ArrayList<ModelUserMessage>();
    }
    
    public boolean hasLoginPrevious()
    {
		ToyApp app = ToyApp.getInstance();
		SharedPreferences persist = app.persist;
		
    	String userNamePrev = persist.getString(PREFSKEY_USERNAME, null);
    	// Only the stored user name decides; a stored name with no password still counts as a
    	// previous login.
    	return (userNamePrev != null);
    }
    
    public UserProfile getActiveUser()
    {
    	return (activeUser);    	
    }
    
    public int getAppMessageCount()
    {
    	return this.appMessages.size();
    }	
    
    public List<ModelUserMessage> getAppMessagesSorted()
    {
    	// The clone keeps the sort from reordering appMessages; the message objects themselves are
    	// shared with the cache.
    	return sortMessagesByDate((List<ModelUserMessage>)appMessages.clone(), false);
    }
    
    public List<ModelUserMessage> getToyMessagesSorted()
    {
    	return sortMessagesByDate((List<ModelUserMessage>)toyMessages.clone(), false);
    }
    
	public int getToyMessageCount()
	{
		return this.toyMessages.size();
	}	    
	
	public int getToyMessageIndex(ModelUserMessage message)
	{
		// Stays -1 for a null message, an APP message, or a TOY message not in the cached list.
		int result = -1;
		
		if (message != null)
		{
			if (message.getMessageType() == MessageType.TOY)
			{
				result = this.toyMessages.indexOf(message);
			}
		}
		
		return (result);
	}	    
 
	public Credentials getLastUserCredentials()
	{
		Credentials result = null;
		if (hasLoginPrevious() == true)
		{
			ToyApp app = ToyApp.getInstance();
			SharedPreferences persist = app.persist;
			
	    	String userName = persist.getString(PREFSKEY_USERNAME, null);
	    	String passWord = persist.getString(PREFSKEY_PASSWORD, null);
	    	
	    	result = new Credentials(userName, passWord);
		}
		
		return (result);
	}
    
	public void signUp(final String user, 
					   final String password,
					   final ServerEventListener eventHandler)
	{
		// Requires that no other task is in flight; the check only runs when Java assertions are
		// enabled.
		assert (taskActive == null);

		ServerTask task = new ServerTaskSignup(user, password, user)
		{
			@Override
		    protected void onPostExecute(ServerOpStatus currStatus) 
			{
				if (currStatus == ServerOpStatus.SUCCESS)
				{
					// Success makes the new account active and stores its credentials; any other
					// status leaves no active user.
					setActiveUser(this.getActiveUser(), user, password);
				}
				else
				{
					clearActiveUser();				
				}
				
				// Cleared before the listener runs so the listener can chain another request.
				taskActive = null;
		        eventHandler.onComplete(currStatus);
		    }		
		};
		
		taskActive = task;
		task.execute();
	}
	
	public void loginPrevious(final ServerEventListener eventHandler)
	{
		// log in with the stored credentials
		ToyApp app = ToyApp.getInstance();
		SharedPreferences persist = app.persist;
		
	    // Any of these may be null, for example when nothing was stored, and they go to the login
	    // task as they are.
	    String userName = persist.getString(PREFSKEY_USERNAME, null);
	    String password = persist.getString(PREFSKEY_PASSWORD, null);
	    String securityKey = persist.getString(PREFSKEY_SECURITYKEY, null);
	    
		doLogin(userName, password, securityKey, eventHandler);
	}
	
	public void login(final String user, 
					  final String password,
					  final ServerEventListener eventHandler)
	{
		String securityKey = null;		
		
		ToyApp app = ToyApp.getInstance();
		SharedPreferences persist = app.persist;
		String userNamePrev = persist.getString(PREFSKEY_USERNAME, null);

		// The reference test covers both names being null, otherwise equals decides; a different
		// user logs in with a null key, so the stored key goes only with the name it was saved
		// under.
		if ((user == userNamePrev) || (user != null && user.equals(userNamePrev)))
		{
			securityKey = persist.getString(PREFSKEY_SECURITYKEY, null);
		}
		
		doLogin(user, password, securityKey, eventHandler);
	}
	
	public void inviteFriend(final String targetEmail,
							 final ServerEventListener eventHandler)
	{
		assert (taskActive == null);
		
		// Uses activeUser as it is now; with no active user the task reports ERROR_NOCONNECTION.
		ServerTask task = new ServerTaskInviteFriend(activeUser, context, targetEmail)
		{
			@Override
		    protected void onPostExecute(ServerOpStatus currStatus) 
			{
				taskActive = null;
		        eventHandler.onComplete(currStatus);
		    }					
		};	

		taskActive = task;
		task.execute();
	}
	
	public void requestPasswordReset(final String emailAddress,
									 final ServerEventListener eventHandler)
	{
		assert (taskActive == null);
		
		ServerTask task = new ServerTaskPasswordReset(emailAddress)
		{
			@Override
		    protected void onPostExecute(ServerOpStatus currStatus) 
			{
				taskActive = null;
		        eventHandler.onComplete(currStatus);
		    }					
		};
		
		taskActive = task;
		task.execute();
	}
	
    public void refreshMessageList(final ServerEventListener eventHandler)
    {
    	assert (taskActive == null);
    	
    	ServerTask task = new ServerTaskRetrieveMessageList(activeUser)
    	{
			@Override
		    protected void onPostExecute(ServerOpStatus currStatus) 
			{
		    	taskActive = null;
		    	
				if (currStatus == ServerOpStatus.SUCCESS)
				{
					// The lists are cleared only on success, so a failed refresh keeps the
					// previous messages.
					clearMessages();
					
					for (ModelUserMessage messageCurr : this.getResult())
					{
						addMessage(messageCurr);
					}
				}
				
		        eventHandler.onComplete(currStatus);
		    }    		
    	};

    	taskActive = task;
    	task.execute();
    }  
    
    public void uploadMessage(final MessageType messageType,            
            				  final AudioSampleMem audioMsg,
            				  final ServerEventListener eventHandler)
    {
    	assert (taskActive == null);
    	
    	ServerTask task = new ServerTaskSendMessage(messageType, activeUser, audioMsg)
    	{
			@Override
		    protected void onPostExecute(ServerOpStatus currStatus) 
			{
		    	taskActive = null;
		    	// Runs whatever the status; addMessage skips a null result.
		    	addMessage(this.getResult());
		        eventHandler.onComplete(currStatus);
		    }    		
    	};

    	taskActive = task;
    	task.execute();
    }	
    
    public void cacheMessageFiles(final MessageType messageType,
    						      final ServerEventListener eventHandler)
    {
    	assert (taskActive == null);
    	
    	// The task receives the live cached list, not a copy; getMessageList gives null for a type
    	// other than TOY or APP.
    	ServerTask task = new ServerTaskCacheMessageFiles(getMessageList(messageType))
    	{
			@Override
		    protected void onPostExecute(ServerOpStatus currStatus) 
			{
		    	taskActive = null;
		        eventHandler.onComplete(currStatus);
		    }    		
    	};

    	taskActive = task;
    	task.execute();    	
    }
    
    public void deleteMessage(final ModelUserMessage targetMessage,
    						  final ServerEventListener eventHandler)
    {
    	// Wraps one message in a list so single and batch deletes share one task.
    	ArrayList<ModelUserMessage> messageList = new ArrayList<ModelUserMessage>();
    	messageList.add(targetMessage);
    	
    	deleteMessages(messageList, eventHandler);
    }
    
    public void deleteMessages(final List<ModelUserMessage> targetMessages,
    						   final ServerEventListener eventHandler)
    {
    	assert (taskActive == null);
    	
    	ServerTask task = new ServerTaskDeleteMessages(activeUser, targetMessages)
    	{
			@Override
		    protected void onPostExecute(ServerOpStatus currStatus) 
			{
		    	taskActive = null;
		    	
				// Only messages the task reports as deleted are removed locally, so this also runs
				// after a partial failure.
				for (ModelUserMessage messageCurr : this.getMessagesDeleted())
				{
					switch (messageCurr.getMessageType())
					{
						case APP:
						{
							appMessages.remove(messageCurr);
							break;
						}
						
						case TOY:
						{
							toyMessages.remove(messageCurr);								
							break;
						}
					}
				}
				
		        eventHandler.onComplete(currStatus);
		    }    		
    	};

    	taskActive = task;
    	task.execute();
    }    
    
	private void doLogin(final String userName, 
						 final String password,
						 final String securityKey,
						 final ServerEventListener eventHandler)
	{
		assert (taskActive == null);

		// Cleared before the task starts so getActiveUser reports no user while a login is
		// pending.
		activeUser = null;

		ServerTask task = new ServerTaskLogin(userName, password, securityKey)
		{	
			@Override
		    protected void onPostExecute(ServerOpStatus currStatus) 
			{
				if (currStatus == ServerOpStatus.SUCCESS)
				{
					setActiveUser(this.getActiveUser(), userName, password);
				}
				else
				{
					clearActiveUser();	
				}
				
				taskActive = null;
		        eventHandler.onComplete(currStatus);
		    }	    		
		};
		
		taskActive = task;
		task.execute();
	}
	
	private void setActiveUser(UserProfile user,
							   String userName,
							   String password)
	{
		// Reports the account's email as the Crittercism user name; clearActiveUser resets it to
		// an empty string.
		Crittercism.setUsername(user.getParseUser().getEmail());
		
		activeUser = user;
		
		// make sure server has up-to-date message language
		Locale defaultLocale = Locale.getDefault();
		// The language code alone, such as "en", not the country part of the locale.
		String currLangName = defaultLocale.getLanguage();
		updateServerLocale(user, currLangName);
		
		// store locally
		persistSetActiveUserInfo(userName, password, user.getSecurityKey());
	}
	
	private void clearActiveUser()
	{
		Crittercism.setUsername("");
		activeUser = null;
	}	
	
	private void persistSetActiveUserInfo(String userName, 
			 							   String password,
			 							   String securityKey)
	{
		ToyApp app = ToyApp.getInstance();
		SharedPreferences persist = app.persist;
		
		SharedPreferences.Editor editor = persist.edit();
	    editor.putString(PREFSKEY_USERNAME, userName);
	    editor.putString(PREFSKEY_PASSWORD, password);
	    editor.putString(PREFSKEY_SECURITYKEY, securityKey);
	    // commit writes synchronously, so the values are stored before the listener hears of
	    // success.
	    editor.commit();		
	}
	
	private void clearMessages()
	{
		this.appMessages.clear();
		this.toyMessages.clear();
	}
	
	/**
	 * Null is ignored; contains compares by equals, so adding a message already cached does
	 * nothing.
	 */
	private void addMessage(ModelUserMessage messageNew)
	{
		if (messageNew != null)
		{
			switch (messageNew.getMessageType())
			{		
			case TOY:
			{
				if (this.toyMessages.contains(messageNew) == false)
				{
					this.toyMessages.add(messageNew);
				}	
				break;
			}
			
			case APP:
			{
				if (this.appMessages.contains(messageNew) == false)
				{
					this.appMessages.add(messageNew);
				}	
				break;
			}
			}
		}
	}	
	
    /**
     * Returns the live field rather than a copy, so callers see later changes to the cache.
     */
    private List<ModelUserMessage> getMessageList(final MessageType messageType)
    {
    	List<ModelUserMessage> result;
    	
    	switch (messageType)
    	{
    	case TOY:
    	{
   			result = toyMessages;
    		break;
    	}
    	
    	case APP:
    	{
   			result = appMessages;
    		break;
    	}
    	
    	default:
    	{
    		result = null;
    		break;
    	}
    	}
    	
    	return (result);
    }			

    /**
     * Links this device's installation record to the user and language; saveEventually queues the
     * save and retries later when offline, so the login result does not wait on it.
     */
    private void updateServerLocale(UserProfile user, String localeId)
    {
    	ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
    	
    	if (parseInstallation != null)
    	{
    		parseInstallation.put(ParseInstallationExtendedField.USER.key, user.parseUser);
    		parseInstallation.put(ParseInstallationExtendedField.LOCALE.key, localeId);
    		parseInstallation.saveEventually();
    	}
    }
}
