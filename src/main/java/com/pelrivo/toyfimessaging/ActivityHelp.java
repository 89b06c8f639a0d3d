/*
 * Help screen with three buttons routed through one click listener. One plays the introduction
 * tutorial, obtained from tutorialMan, as a fragment under HELP_TAG, with input disabled until
 * playback completes. Another opens the FAQ address from string resources in a browser via
 * ACTION_VIEW. The third starts ActivityChangePassword.
 */
package com.pelrivo.toyfimessaging;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pelrivo.toyfi.R;

public class ActivityHelp extends AppActivity {

    /**
     * One tag serves both for playing the tutorial and for finding an already active one, so both
     * uses must match.
     */
    private static final String HELP_TAG = "help_tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View widget) {
                switch(widget.getId()) {
                    case R.id.btnHelp:
                        onClickHelp();
                        break;
                    case R.id.btnFaq:
                        onClickFaq();
                        break;
                    case R.id.btnPassword:
                        onClickChangePassword();
                        break;
                }
            }
        };

        findViewById(R.id.btnHelp).setOnClickListener(clickListener);
        findViewById(R.id.btnFaq).setOnClickListener(clickListener);
        findViewById(R.id.btnPassword).setOnClickListener(clickListener);
    }

    private void onClickHelp() {
        FragmentManager fragmentManager = getFragmentManager();
        // A fragment found under HELP_TAG means a tutorial is already playing.
        Fragment fragmentActive = fragmentManager.findFragmentByTag(HELP_TAG);

        // ignore clicks while the tutorial is already being played
        if (fragmentActive == null) {
            TutorialMan tutorialMan = ToyApp.getInstance().tutorialMan;
            NotificationPlayer tutorialPlayer = tutorialMan.createTutorialPlayer(TutorialMan.Tutorial.INTRODUCTION, fragmentManager);
            // Input stays disabled until the completion listener runs, and it is re-enabled
            // whether or not playback succeeded.
            enableInput(false);
            // The listener is attached before play() so it is in place when playback begins.
            tutorialPlayer.setOnCompleteListener(new NotificationPlayer.OnCompleteListener() {
                @Override
                public void onComplete(NotificationPlayer player, boolean success) {
                    enableInput(true);
                }
            });
            tutorialPlayer.play(HELP_TAG);
        }
    }

    private void onClickFaq() {
        // The FAQ address comes from string resources and is handed to whatever app handles
        // ACTION_VIEW for it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_faq)));
        startActivity(browserIntent);
    }

    private void onClickChangePassword() {
        startActivity(new Intent(this, ActivityChangePassword.class));
    }
}
