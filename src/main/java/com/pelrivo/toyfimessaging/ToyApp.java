/*
 * Builds the app-wide services at startup and holds transient state shared between screens: demo
 * mode, the last recorded audio, and the messages queued to send to or play on the toy. onCreate
 * creates the services, publishes the instance through a weak static reference, then loads
 * tutorial and friend state. Other classes reach all of it through getInstance. It also answers
 * queries about connectivity, manifest meta-data and the app version, and formats strings.
 */
package com.pelrivo.toyfimessaging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.pelrivo.toyfimessaging.friends.FriendMan;
import com.pelrivo.toyfimessaging.server.ModelUserMessage;
import com.pelrivo.toyfimessaging.server.ServerProxy;
import com.pelrivo.toyfimessaging.toy.ToyAudioMessage;
import com.pelrivo.toyfimessaging.toy.ToyManager;
import com.caldafen.audio.AudioSampleMem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// NOTE: Make sure this application is declared in the AndroidManifest under the
//      application android:name= option.
public class ToyApp extends Application
{
	private static final String PERSIST_ID = "cloudpets";
	
	//--
	
	private static WeakReference<ToyApp> inst;
	
	/**
	 * Null until onCreate has set the reference, or after the instance has been collected.
	 */
	public static ToyApp getInstance() {
		return (null == inst) ? null : inst.get();
	}
	
	// returns true when we report being connected to the internet
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return (netInfo != null && netInfo.isConnected());
	}
	
	//----
	
    private boolean mIsDemoMode = false;

    // This value is held as transient state only.
    public boolean isDemoMode() {
        return mIsDemoMode;
    }
    
    public void setDemoMode(boolean isDemoMode) {
        mIsDemoMode = isDemoMode;
    }

    //----
    
    private AudioSampleMem recordedAudio;
    
    public AudioSampleMem getRecordedAudio() {
    	return recordedAudio;
    }
    
    public void setRecordedAudio(AudioSampleMem recordingSample) {
    	recordedAudio = recordingSample;
    }

    //--
    
    private List<ToyAudioMessage> toySendMessages;
    private ToyAudioMessage toyPlayMessage;
    
    public List<ToyAudioMessage> getToySendMessages() {
    	return toySendMessages;
    }
    
    public void setToySendMessages(List<ModelUserMessage> userMessages) {
    	// Each user message becomes an audio message for its URI, with the original message kept
    	// as its extra; an empty input gives an empty, non-null list.
    	toySendMessages = new ArrayList<ToyAudioMessage>(userMessages.size());
    	for (ModelUserMessage userMessage : userMessages) {
    		ToyAudioMessage audioMessage = new ToyAudioMessage(userMessage.getUri());
    		audioMessage.setExtra(userMessage);
    		toySendMessages.add(audioMessage);
		}
    }
    
    public void setToySendMessage(AudioSampleMem audio) {
        // Replaces any earlier queue with a one-element list holding the given audio.
        toySendMessages = new ArrayList<ToyAudioMessage>(1);
		toySendMessages.add(new ToyAudioMessage(audio));
    }

    public void clearToySendMessages() {
        toySendMessages = null;
    }
    
    public ToyAudioMessage getToyPlayMessage() {
    	return toyPlayMessage;
    }
    
    public void setToyPlayMessage(ModelUserMessage userMessage) {
    	toyPlayMessage = new ToyAudioMessage(userMessage.getUri());
    	toyPlayMessage.setExtra(userMessage);
    }
    
    public void setToyPlayMessage(AudioSampleMem audio) {
    	toyPlayMessage = new ToyAudioMessage(audio);
    }
    
    public void clearToyPlayMessage() {
    	toyPlayMessage = null;
    }
    
    //----
    
    public String localizeString(int id, Object... args) {
    	return localizeString(getString(id), args);
    }
    
    /**
     * With no arguments the text is returned untouched, so a literal percent sign such as in "50%"
     * is never parsed as a format specifier.
     */
    public String localizeString(String format, Object... args) {
        // Skip the formatting if there are no arguments.
        if (0 != args.length) {
            format = String.format(format, args);
        }
        
        return format;
    }

    public String getAppMetaData(AppMetaData metaKey) { return getAppMetaData(metaKey.desc); }
    public String getAppMetaData(AppMetaData metaKey, String defaultValue) { return getAppMetaData(metaKey.desc, defaultValue); }
    /**
     * Returns an empty string when the meta-data bundle can't be read, but null when the bundle
     * exists and the key is absent.
     */
    public String getAppMetaData(String metaKey) {
        String stringValue = "";
        try {
             stringValue = getMetaDataBundle().getString(metaKey);
        } catch (NullPointerException e) {
        }
        return stringValue;
    }
    /**
     * The default is returned both when the key is absent and when the bundle can't be read.
     */
    public String getAppMetaData(String metaKey, String defaultValue) {
        String stringValue = defaultValue;
        try {
            stringValue = getMetaDataBundle().getString(metaKey, defaultValue);
        } catch (NullPointerException e) {
        }
        return stringValue;
    }

    public String getAppVersion() {
        PackageInfo appInfo = getAppPackageInfo();
        // Example: a versionName of "1.2" gives "v 1.2"; missing package info gives an empty
        // string.
        return (null == appInfo) ? "" : "v " + appInfo.versionName;
    }

    public PackageInfo getAppPackageInfo() {
        PackageInfo appInfo = null;
        try {
            appInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appInfo;
    }

    //--

    public ServerProxy serverProxy;
    public ToyManager toyManager;
    public TutorialMan tutorialMan;
    public FriendMan friendMan;
    public SharedPreferences persist;
    

    @Override
    public void onCreate() {
        createServices();
        super.onCreate();

        // Static reference to the running instance
        inst = new WeakReference<ToyApp>(this);
        // tutorialMan.init reads the preferences through getInstance, so it must follow both
        // createServices and the assignment of inst.
        tutorialMan.init();
        friendMan.load();
    }

    private void createServices() {
        serverProxy = new ServerProxy(this);
        toyManager = new ToyManager(this);
        tutorialMan = new TutorialMan();
        friendMan = new FriendMan();
        // A private preferences file for the whole app; TutorialMan stores its progress here.
        persist = getSharedPreferences(PERSIST_ID, MODE_PRIVATE);
    }

    private Bundle getMetaDataBundle() throws NullPointerException {
        // Meta-data on the cached application info may be null, so the package manager is asked
        // again with GET_META_DATA. A missing package becomes a NullPointerException, which the
        // getAppMetaData methods catch.
        Bundle bundle = getApplicationInfo().metaData;
        if (null == bundle) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                bundle = ai.metaData;
            } catch (PackageManager.NameNotFoundException e) {
                throw new NullPointerException();
            }
        }
        return bundle;
    }
}
