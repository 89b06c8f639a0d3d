/*
 * Home screen for a signed-in user, linking to the toy, messages and help screens and showing
 * whether messages are waiting. On each start it clears recorded audio and the toy send queue,
 * then either plays the introduction tutorial or runs the online refresh at once; when the
 * tutorial plays, its completion callback starts the refresh instead. The refresh is a chain of
 * callbacks under one progress dialog: fetch the message list, pre-cache toy message files, then
 * hide the dialog and either report the failure and go home, or start each blinker only when its
 * message count is above zero.
 */
package com.pelrivo.toyfimessaging;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.server.ModelUserMessage;
import com.pelrivo.toyfimessaging.server.ServerEventListener;
import com.pelrivo.toyfimessaging.server.ServerOpStatus;
import com.pelrivo.toyfimessaging.server.ServerProxy;
import com.caldafen.uihelper.ViewCycler;

public class ActivityMainOnline extends AppActivity {
    // Tutorial
    private static final String TUTORIAL_TAG = "tut";

    // UI
    private ViewCycler animToyBlinker, animUserMessageBlinker;

    @Override
    public void onBackPressed() {
        goToHome();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainonline);

        // Each cycler alternates the two wait images of one button; onRefreshOnlineEnd starts or
        // stops them.
        animToyBlinker = new ViewCycler(new View[] {findViewById(R.id.imageToyWait1), findViewById(R.id.imageToyWait2)});
        animUserMessageBlinker = new ViewCycler(new View[] {findViewById(R.id.imageMessagesWait1), findViewById(R.id.imageMessagesWait2)});

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId())
                {
                    case R.id.btnToy:
                        onClickToy();
                        break;
                    case R.id.btnMessages:
                        onClickMessages();
                        break;
                    case R.id.btnHelp:
                        onClickHelp();
                        break;
                }
            }
        };

        findViewById(R.id.btnToy).setOnClickListener(buttonListener);
        findViewById(R.id.btnMessages).setOnClickListener(buttonListener);
        findViewById(R.id.btnHelp).setOnClickListener(buttonListener);
	}

    @Override
    protected void onStart() {
        ToyApp.getInstance().setRecordedAudio(null);
        ToyApp.getInstance().clearToySendMessages();

        // Exactly one path starts the refresh: here when no tutorial was started, or from the
        // tutorial's completion callback otherwise, so the check runs only after the tutorial has
        // closed.
        if(!tryShowTutorial())
            onRefreshOnlineBegin();

        super.onStart();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Start if we are connected to the server                               //
    ///////////////////////////////////////////////////////////////////////////

    private void onRefreshOnlineBegin() {
        showIndeterminateProgressDialog(R.string.checking);
        ToyApp.getInstance().serverProxy.refreshMessageList(new ServerEventListener() {
            @Override
            public void onComplete(ServerOpStatus status) {
                onRefreshOnlineCache(status);
            }
        });
    }

    /**
     * Caching runs only after a successful list refresh; a failed status skips it and goes
     * straight to onRefreshOnlineEnd, which therefore sees the first failure in the chain.
     */
    private void onRefreshOnlineCache(ServerOpStatus status) {
        if(status != ServerOpStatus.SUCCESS)
            onRefreshOnlineEnd(status);
        else
            // Pre-cache toy messages (messages for toys)
            ToyApp.getInstance().serverProxy.cacheMessageFiles(ModelUserMessage.MessageType.TOY, new ServerEventListener() {
                @Override
                public void onComplete(ServerOpStatus status) {
                    onRefreshOnlineEnd(status);
                }
            });
    }

    /**
     * Closes the dialog opened in onRefreshOnlineBegin on every outcome. On failure the status
     * supplies the title and message strings and dismissing goes home; on success, for example two
     * toy messages and zero app messages start the toy blinker and stop the messages blinker.
     */
    private void onRefreshOnlineEnd(ServerOpStatus status) {
        hideProgressDialog();
        if(status != ServerOpStatus.SUCCESS)
            showNotificationDialog(status.stringIdTitle, status.stringIdMessage, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    goToHome();
                }
            });
        else
        {
            ServerProxy serverProxy = ToyApp.getInstance().serverProxy;
            // Show wait indicators
            if(serverProxy.getToyMessageCount() > 0)
                animToyBlinker.start();
            else
                animToyBlinker.stop();

            if(serverProxy.getAppMessageCount() > 0)
                animUserMessageBlinker.start();
            else
                animUserMessageBlinker.stop();
        }
    }

    private void onClickToy() {
	    startActivity(new Intent(this, ActivityMainToy.class));
    }

    private void onClickMessages() {
        startActivity(new Intent(this, ActivityMessageMainOnline.class));
    }

    private void onClickHelp() {
        startActivity(new Intent(this, ActivityHelp.class));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Intro Tutorial                                                        //
    ///////////////////////////////////////////////////////////////////////////

    private boolean tryShowTutorial() {
        // Returns true only when a new tutorial player was started here. If the tutorial is
        // incomplete but a fragment with TUTORIAL_TAG is already attached, it returns false and
        // onStart starts the refresh itself.
        boolean tutorialShown = false;

        final TutorialMan tutorialMan = ToyApp.getInstance().tutorialMan;
        if(!tutorialMan.isCompleted(TutorialMan.Tutorial.INTRODUCTION))
        {
            if (getFragmentManager().findFragmentByTag(TUTORIAL_TAG) == null)
            {
                NotificationPlayer tutorialPlayer = tutorialMan.createTutorialPlayer(TutorialMan.Tutorial.INTRODUCTION, getFragmentManager());
                enableInput(false);
                tutorialPlayer.setOnCompleteListener(new NotificationPlayer.OnCompleteListener() {
                    @Override
                    public void onComplete(NotificationPlayer player, boolean hasCompleted) {
                        enableInput(true);
                        // The refresh below follows whether or not the tutorial was finished; only
                        // the completed flag depends on hasCompleted.
                        if(hasCompleted)
                        {
                            tutorialMan.markCompleted(TutorialMan.Tutorial.INTRODUCTION);
                        }

                        // Do the refresh after dismiss
                        onRefreshOnlineBegin();
                    }
                });
                tutorialPlayer.play(TUTORIAL_TAG);
                tutorialShown = true;
            }
        }

        return tutorialShown;
    }
}
