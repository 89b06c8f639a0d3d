/*
 * Entry screen for a signed-out user, whose login, sign-up and help buttons share one click
 * listener that switches on the view id to open the matching screen. Each start drops any recorded
 * audio and pending toy messages held by the app object, then offers the login tutorial unless it
 * is already marked completed.
 */
package com.pelrivo.toyfimessaging;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrivo.toyfi.R;

public class ActivityMain extends AppActivity {
	private static final String TUTORIAL_TAG = "tut";

	@Override
	public void onBackPressed() {
		tryExit();
	}

	@Override
	protected void onStart() {
	    super.onStart();
        // Clearing these on every start means coming back here from a later screen leaves no
        // leftover recording or send queue.
        ToyApp.getInstance().setRecordedAudio(null);
        ToyApp.getInstance().clearToySendMessages();

        tryShowTutorial();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        final ActivityMain main = this;
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View widget) {
                switch (widget.getId())
                {
                    case R.id.btnLogin:{
                        startActivity(new Intent(main, ActivityLogin.class));
                        break;
                    }
                    case R.id.btnRegister:{
                        startActivity(new Intent(main, ActivitySignUp.class));
                        break;
                    }
                    case R.id.btnHelp:{
                        startActivity(new Intent(main, ActivityHelp.class));
                        break;
                    }
                }
            }
        };

        findViewById(R.id.btnLogin).setOnClickListener(clickListener);
        findViewById(R.id.btnRegister).setOnClickListener(clickListener);
        findViewById(R.id.btnHelp).setOnClickListener(clickListener);
	}

    /**
     * Plays the LOGIN tutorial only while it is incomplete and no fragment is attached under
     * TUTORIAL_TAG, so a repeated start does not stack a second player. Input stays disabled until
     * the player reports back, and the tutorial is marked completed only when hasCompleted is
     * true, so a tutorial cut short plays again on the next start.
     */
    private void tryShowTutorial() {
        final TutorialMan tutorialMan = ToyApp.getInstance().tutorialMan;
        if(!tutorialMan.isCompleted(TutorialMan.Tutorial.LOGIN))
        {
            if (getFragmentManager().findFragmentByTag(TUTORIAL_TAG) == null)
            {
                NotificationPlayer tutorialPlayer = tutorialMan.createTutorialPlayer(TutorialMan.Tutorial.LOGIN, getFragmentManager());
                enableInput(false);
                tutorialPlayer.setOnCompleteListener(new NotificationPlayer.OnCompleteListener() {
                    @Override
                    public void onComplete(NotificationPlayer player, boolean hasCompleted) {
                        enableInput(true);
                        if(hasCompleted)
                            tutorialMan.markCompleted(TutorialMan.Tutorial.LOGIN);
                    }
                });
                tutorialPlayer.play(TUTORIAL_TAG);
            }
        }
    }
}
