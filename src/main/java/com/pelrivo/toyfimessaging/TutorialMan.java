/*
 * Tracks which tutorials the user has finished and builds a NotificationPlayer for a tutorial's
 * sequence of dialog layouts. Finished tutorial names are kept in a list. init loads that list
 * from the app's shared preferences, and each newly completed tutorial writes it back. init must
 * run after ToyApp has set its instance, since loading and saving both reach the preferences
 * through getInstance.
 */
package com.pelrivo.toyfimessaging;

import android.app.FragmentManager;
import android.content.SharedPreferences;

import com.pelrivo.toyfi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TutorialMan {
    private static final String PREFSKEY_TUTORIAL = "tut";
    
    //--
    
    public enum Tutorial {
    	LOGIN(R.layout.dialog_notify_content_login1),
        INTRODUCTION(
                R.layout.dialog_notify_content_instructions6,
                R.layout.dialog_notify_content_instructions1,
                R.layout.dialog_notify_content_instructions2,
                R.layout.dialog_notify_content_instructions3,
                R.layout.dialog_notify_content_instructions4,
                R.layout.dialog_notify_content_instructions5),
        PUSHMESSAGE(R.layout.dialog_notify_content_menu1),
        ;

        public final int[] notifyContent;
        /**
         * The player shows these layouts in the order listed.
         */
        Tutorial(int... inNotifyContent) {
            notifyContent = inNotifyContent;
        }
    }
    
    //--
    
    private List<String> completed = new ArrayList<String>();
    
    public void init() {
    	loadPersist();
    }
    
    public boolean isCompleted(Tutorial tut) {
        return completed.contains(tut.name());
    }
    
    public void markCompleted(Tutorial tut) {
        // Marking a tutorial twice neither duplicates its name nor writes the preferences again.
        if (!isCompleted(tut)) {
            completed.add(tut.name());
            savePersist();
        }
    }

    public NotificationPlayer createTutorialPlayer(Tutorial tut, FragmentManager fragmentManager) {
        return new NotificationPlayer(tut.notifyContent, fragmentManager);
    }

    //--
    
    private void loadPersist() {
    	SharedPreferences persist = ToyApp.getInstance().persist;
    	String prefsString = persist.getString(PREFSKEY_TUTORIAL, "");
    	if (!prefsString.isEmpty()) {
    		completed.clear();
    		// Example: a stored "LOGIN, PUSHMESSAGE" splits on commas and their surrounding
    		// whitespace into LOGIN and PUSHMESSAGE; an empty stored string leaves the list as it
    		// is.
    		completed.addAll(Arrays.asList(prefsString.split("\\s*,\\s*")));
    	}
    }

    private void savePersist() {
    	String prefsString = StringUtils.join(completed, ",");
    	SharedPreferences persist = ToyApp.getInstance().persist;
    	SharedPreferences.Editor persistEd = persist.edit();
    	persistEd.putString(PREFSKEY_TUTORIAL, prefsString);
    	persistEd.commit();
    }
}
