/*
 * Robolectric tests of the online home, recording, review, sending and message list screens
 * against the backend. Every byte the app writes to any AudioTrack is gathered in played, so each
 * playback is checked against the sample's size in bytes. Messages are put on the server with
 * upload, and the microphone is the tone feed from toneMicrophone, so recorded and stored samples
 * can be compared with tone().
 */
package com.pelrivo.toyfimessaging;

import static com.pelrivo.toyfimessaging.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.media.AudioFormat;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.caldafen.audio.AudioRecorderMem;
import com.caldafen.audio.AudioSampleMem;
import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.server.ModelUserMessage;
import com.pelrivo.toyfimessaging.server.ServerProxy;
import com.pelrivo.toyfimessaging.wav.WavUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Filled by speaker, and empty at the start of each test instance.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Registered in setUp and removed in tearDown, so a later test's tracks never write into this
     * instance's buffer.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.write(data, 0, data.length);

    @Before
    public void setUp() {
        grantNetwork();
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    private static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void onlineHomeShowsIntroOnceThenRefreshesAndBlinksForWaitingMessages() throws Exception {
        AccountTest.signedUpUser();
        ActivityController<ActivityMainOnline> controller = Robolectric.buildActivity(ActivityMainOnline.class).setup();
        ActivityMainOnline home = controller.get();
        // The introduction opens on the first visit; each page is tapped away while input stays
        // off.
        for (int page = 0; page < TutorialMan.Tutorial.INTRODUCTION.notifyContent.length; page++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(OfflineMenuTest.inputOff(home));
            ((DialogFragment) home.getFragmentManager().findFragmentByTag("tut")).getView().performClick();
        }
        // After the last page no dialog shows and input is back on; with no toy messages yet,
        // neither toy wait image is visible.
        waitFor(() -> shownDialog() == null);
        assertFalse(OfflineMenuTest.inputOff(home));
        assertFalse(visible(home.findViewById(R.id.imageToyWait1)) || visible(home.findViewById(R.id.imageToyWait2)));

        // A toy message is uploaded, then the home is stopped and started, which refreshes it
        // without showing the introduction again.
        upload(ModelUserMessage.MessageType.TOY, toneSample(800));
        controller.stop().start();
        assertNull(home.getFragmentManager().findFragmentByTag("tut"));
        // The toy wait images alternate, so either one being visible means the blink runs; there
        // is no app message, so the messages images stay hidden.
        waitFor(() -> visible(home.findViewById(R.id.imageToyWait1)) || visible(home.findViewById(R.id.imageToyWait2)));
        assertFalse(visible(home.findViewById(R.id.imageMessagesWait1)) || visible(home.findViewById(R.id.imageMessagesWait2)));
        ModelUserMessage toyMessage = ToyApp.getInstance().serverProxy.getToyMessagesSorted().get(0);
        // The fetched message has been downloaded to a local file.
        assertTrue(toyMessage.getUri().toUri().startsWith("file:"));

        upload(ModelUserMessage.MessageType.TOY, toneSample(400));
        ModelUserMessage lost = ToyApp.getInstance().serverProxy.getToyMessagesSorted().get(1);
        // The second toy message's file is deleted by the last segment of its URL, on the backend
        // and in the SDK cache, before the next refresh.
        deleteStoredFile(lost.getUri().getUrl().substring(lost.getUri().getUrl().lastIndexOf('/') + 1));
        controller.stop().start();
        waitFor(() -> shownDialog() == null || !shownDialog().isShowing());
        // Its download fails, so its URI stays the remote one.
        assertFalse(lost.getUri().toUri().startsWith("file:"));

        int[] buttons = {R.id.btnToy, R.id.btnMessages, R.id.btnHelp};
        Class<?>[] screens = {ActivityMainToy.class, ActivityMessageMainOnline.class, ActivityHelp.class};
        // Buttons and the screens they start are paired by index; Back then goes to ActivityMain.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), nextScreen(home));
        }
        home.onBackPressed();
        assertEquals(ActivityMain.class.getName(), nextScreen(home));
    }

    @Test
    public void onlineHomeRefreshesWhenTheIntroCannotGoOn() {
        AccountTest.signedUpUser();
        // The toy message exists before the home opens, so the refresh has something to show.
        upload(ModelUserMessage.MessageType.TOY, toneSample(800));
        ActivityController<ActivityMainOnline> controller = Robolectric.buildActivity(ActivityMainOnline.class).setup();
        ActivityMainOnline home = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment page = (DialogFragment) home.getFragmentManager().findFragmentByTag("tut");
        // The page is dismissed only after the state is saved and the activity is stopped; the
        // home must still turn input on and refresh.
        controller.pause().saveInstanceState(new Bundle()).stop();
        page.getDialog().dismiss();
        assertFalse(OfflineMenuTest.inputOff(home));
        waitFor(() -> visible(home.findViewById(R.id.imageToyWait1)) || visible(home.findViewById(R.id.imageToyWait2)));
    }

    @Test
    public void recordingStartedAgainWhileTheLastOneStopsKeepsGoing() {
        // fed counts the samples the tone microphone has given, 80 every 10 ms.
        int[] fed = toneMicrophone();
        AudioRecorderMem recorder = new AudioRecorderMem(8000, AudioFormat.CHANNEL_IN_MONO, 10000);
        recorder.start();
        waitFor(() -> fed[0] > 0);
        recorder.stopAsync(true);
        // start is called while the asynchronous stop may still be pending; half a second later
        // the recorder must still be recording.
        recorder.start();
        long later = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > later);
        assertTrue(recorder.isRecording());
        recorder.stop(true);
    }

    @Test
    public void recordReviewAndSendUploadsAToyMessage() {
        AccountTest.signedUpUser();
        ActivityMessageMainOnline menu = Robolectric.buildActivity(ActivityMessageMainOnline.class).setup().get();
        menu.findViewById(R.id.btnRecord).performClick();
        assertEquals(ActivityRecordMessage.class.getName(), nextScreen(menu));

        // recordTone stops once the heart image shows a level and returns what the review screen
        // gets.
        AudioSampleMem recorded = recordTone();
        assertEquals(8000, recorded.getSampleRate());
        // More than 100 frames and at most 80000, which is 10 s at 8000 Hz.
        assertTrue(recorded.getFramesNum() > 100 && recorded.getFramesNum() <= 80000);
        // The tone microphone feeds from sample 0, so sample 100 of the recording equals sample
        // 100 of the tone.
        assertEquals(tone(101)[100], recorded.getData()[100]);

        // The review screen is recreated before use, so it must keep the recording across
        // recreation.
        ActivityReviewRecording review = Robolectric.buildActivity(ActivityReviewRecording.class).setup().recreate().get();
        review.findViewById(R.id.btnListen).performClick();
        assertTrue(review.findViewById(R.id.btnListen).isSelected());
        // Listening writes the whole recording to the track, 2 bytes per 16-bit sample.
        assertEquals(recorded.getDataSizeBytes(), played.size());
        review.findViewById(R.id.btnRecordAgain).performClick();
        assertEquals(ActivityRecordMessage.class.getName(), nextScreen(review));

        ConnectivityManager cm = (ConnectivityManager) review.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // The active network is saved, removed to get the no-connection alert, then put back.
        shadowOf(cm).setActiveNetworkInfo(null);
        review.findViewById(R.id.btnSend).performClick();
        dismissDialog(R.string.server_noconnection_title);
        shadowOf(cm).setActiveNetworkInfo(network);

        review.findViewById(R.id.btnSend).performClick();
        dismissDialog(R.string.server_sendmessage_title);
        // A successful send shows its alert, closes the review screen and leaves one toy message
        // on the server.
        assertTrue(review.isFinishing());
        ServerProxy serverProxy = ToyApp.getInstance().serverProxy;
        assertEquals(1, serverProxy.getToyMessageCount());
        ModelUserMessage sent = serverProxy.getToyMessagesSorted().get(0);
        // The stored message is read back as WAV from its URL; its frame count and sample 100 must
        // match the recording.
        AudioSampleMem stored = WavUtil.loadSync(sent.getUri().getUrl());
        assertEquals(recorded.getFramesNum(), stored.getFramesNum());
        assertEquals(recorded.getData()[100], stored.getData()[100]);
    }

    @Test
    public void leavingTheRecordScreenDiscardsTheRecording() {
        ActivityController<ActivityRecordMessage> controller = Robolectric.buildActivity(ActivityRecordMessage.class).setup();
        // Starting a recording and then pausing the screen stops it; the toggle turning unselected
        // shows that it has stopped.
        controller.get().findViewById(R.id.toggleRecord).performClick();
        controller.pause();
        waitFor(() -> !controller.get().findViewById(R.id.toggleRecord).isSelected());
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving discards the recording: no review screen starts and no recorded audio is kept.
        assertNull(nextScreen(controller.get()));
        assertNull(ToyApp.getInstance().getRecordedAudio());
    }

    @Test
    public void listenShowsAppMessagesOldestFirstPlaysAndDeletesThem() {
        String email = AccountTest.signedUpUser();
        ActivityMessageMainOnline menu = Robolectric.buildActivity(ActivityMessageMainOnline.class).setup().get();
        menu.findViewById(R.id.btnListen).performClick();
        // With no app messages, Listen shows the no-messages alert instead of opening the list.
        dismissDialog(R.string.nomessages_title);

        // The 1600-sample message is sent first, so it is the oldest and heads the list.
        upload(ModelUserMessage.MessageType.APP, toneSample(1600));
        upload(ModelUserMessage.MessageType.APP, toneSample(800));
        menu.findViewById(R.id.btnListen).performClick();
        assertEquals(ActivityMessageList.class.getName(), nextScreen(menu));

        ActivityMessageList list = Robolectric.buildActivity(ActivityMessageList.class).setup().get();
        waitFor(() -> shownDialog() == null || !shownDialog().isShowing());
        ListView listView = list.findViewById(R.id.listMessages);
        // Measured and laid out by hand so the ListView creates the row views that getChildAt
        // reads.
        listView.measure(0, 0);
        listView.layout(0, 0, 1000, 2000);
        assertEquals(2, listView.getAdapter().getCount());
        List<ModelUserMessage> messages = ToyApp.getInstance().serverProxy.getAppMessagesSorted();
        assertTrue(messages.get(0).getSendDate().before(messages.get(1).getSendDate()));
        View row = listView.getChildAt(0);
        // Each row shows the sender's email and the message's send date string.
        assertEquals(email, ((android.widget.TextView) row.findViewById(R.id.textUserName)).getText().toString());
        assertEquals(messages.get(0).getSendDateString(), ((android.widget.TextView) row.findViewById(R.id.textTimestamp)).getText().toString());

        row.findViewById(R.id.btnPlay).performClick();
        assertEquals(ActivityPlayToyMessage.class.getName(), nextScreen(list));
        // The play screen is recreated before use; its heart blinks while the message waits to be
        // heard.
        ActivityPlayToyMessage play = Robolectric.buildActivity(ActivityPlayToyMessage.class).setup().recreate().get();
        View heartBlink = play.findViewById(R.id.imageHeartBlink);
        waitFor(() -> visible(heartBlink));
        play.findViewById(R.id.btnListen).performClick();
        // Playing the first row's message writes 1600 samples at 2 bytes each, 3200 bytes;
        // afterwards Listen is disabled and the blink stops.
        waitFor(() -> played.size() == 1600 * 2);
        assertFalse(play.findViewById(R.id.btnListen).isEnabled());
        assertFalse(visible(heartBlink));

        // Deleting the second row removes it from the list and from the server's count.
        listView.getChildAt(1).findViewById(R.id.btnDel).performClick();
        waitFor(() -> listView.getAdapter().getCount() == 1);
        assertEquals(1, ToyApp.getInstance().serverProxy.getAppMessageCount());
    }
}
