/*
 * Sends an invitation email to a given address through a Parse cloud function, built from
 * localized sender, subject and body strings, with the body naming the inviting user's email. When
 * offline or with no user, it returns no connection; Parse errors are mapped through parseError,
 * and any other exception becomes an unknown error.
 */
package com.pelrivo.toyfimessaging.server;

import android.content.Context;

import com.crittercism.app.Crittercism;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.ToyApp;

import java.util.HashMap;

abstract class ServerTaskInviteFriend extends ServerTask
{
    /**
     * Name of the cloud function called and the keys of the parameter map it receives.
     */
    private final static String CLOUDFUNCTION_INVITEFRIEND 	= "myMandrillFunction";
    private final static String CLOUDFUNCTIONPARAM_SENDER 	= "sender";
    private final static String CLOUDFUNCTIONPARAM_EMAIL 	= "email";
    private final static String CLOUDFUNCTIONPARAM_SUBJECT 	= "subject";
    private final static String CLOUDFUNCTIONPARAM_BODY 	= "body";
    
	private UserProfile user;
	private Context context;
	private String destEmail;

	
	public ServerTaskInviteFriend(UserProfile inUser, 
								  Context inContext,
								  String inDestEmail)
	{
		this.user = inUser;
		this.context = inContext;
		this.destEmail = inDestEmail;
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
				// The mail names the account only; the password never leaves the device.
				String emailBody = tapp.localizeString(R.string.emailbody_friendadd,
													   new Object[] {user.getEmail()});
				    		    		
	    		HashMap<String, String> cloudFuncParms 	= new HashMap<String, String>();
	    		
	    		// send email via cloud function
	    		cloudFuncParms.put(CLOUDFUNCTIONPARAM_SENDER, context.getResources().getString(R.string.emailsender));
	    		cloudFuncParms.put(CLOUDFUNCTIONPARAM_EMAIL, destEmail);
	    		cloudFuncParms.put(CLOUDFUNCTIONPARAM_SUBJECT, context.getResources().getString(R.string.emailsubject_friendadd));
	    		cloudFuncParms.put(CLOUDFUNCTIONPARAM_BODY, emailBody);
	    		// callFunction blocks until the function returns, so it belongs in doInBackground;
	    		// its return value is ignored, and only a thrown exception marks failure.
	    		ParseCloud.callFunction(CLOUDFUNCTION_INVITEFRIEND, cloudFuncParms); 
	    		
				result = ServerOpStatus.SUCCESS;
			}
			catch (ParseException err)
			{		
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
