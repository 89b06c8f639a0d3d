/*
 * Runs the toy flows end to end against StandInToy, a Bluetooth LE toy built on Robolectric's
 * shadows. The flows are linking, pushing queued server messages, taking a message from the toy,
 * demo playtime, the toy menu's tutorial and Bluetooth prompts, and firmware updates. Tests power
 * on a toy with toyInRange, link it and wait on screen state or on what the toy read. tearDown
 * closes the send screen, cancels the toy manager's task and powers the toy off.
 */
package com.pelrivo.toyfimessaging;

import static com.pelrivo.toyfimessaging.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.server.ModelUserMessage;
import com.pelrivo.toyfimessaging.server.ServerOpStatus;
import com.pelrivo.toyfimessaging.server.ServerProxy;
import com.pelrivo.toyfimessaging.util.Adpcm;
import com.pelrivo.toyfimessaging.wav.WavUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import toystub.StandInToy;

@RunWith(RobolectricTestRunner.class)
@Config(application = BleHostApp.class)
public class ToyTest {
    /**
     * Kept so tearDown can power the toy off; set by toyInRange or directly by a test.
     */
    private StandInToy toy;
    private ActivityController<ActivityToySendMessage> sendController;

    @Before
    public void setUp() {
        grantNetwork();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        if (sendController != null) {
            sendController.pause().stop().destroy();
        }
        // Cancels whatever task the toy manager is still running when the test ends.
        ToyApp.getInstance().toyManager.cancelActiveTask();
        if (toy != null) {
            toy.powerOff();
        }
    }

    private StandInToy toyInRange(String name) {
        // The name is a prefix, a space and the firmware version; "v1.43" is the version the toy
        // reports after a firmware update.
        toy = new StandInToy(name, "v1.43");
        toy.powerOn();
        return toy;
    }

    private static int statusImage(Activity activity) {
        // Returns the resource id the status icon's drawable was created from, so tests can
        // compare it with R.drawable values.
        return shadowOf(((ImageView) activity.findViewById(R.id.iconStatus)).getDrawable()).getCreatedFromResId();
    }

    private ActivityToySendMessage sendScreen() {
        sendController = Robolectric.buildActivity(ActivityToySendMessage.class).setup();
        return sendController.get();
    }

    /** Links the toy on the link screen and goes on to the send screen. */
    private static ActivityController<ActivityToyLink> link() {
        ActivityController<ActivityToyLink> controller = Robolectric.buildActivity(ActivityToyLink.class).setup();
        ActivityToyLink link = controller.get();
        link.findViewById(R.id.btnConnect).performClick();
        // Waits on the continue button, which appears when linking ends, and only then checks the
        // status icon.
        waitFor(() -> link.findViewById(R.id.btnContinue).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.toyfound, statusImage(link));
        return controller;
    }

    @Test
    public void linkFindsTheToyOrReportsNotFoundAndCancelsOnLeaving() {
        ActivityController<ActivityToyLink> controller = Robolectric.buildActivity(ActivityToyLink.class).setup();
        ActivityToyLink link = controller.get();
        link.findViewById(R.id.btnConnect).performClick();
        // With no toy powered on, the search shows the finding image and keeps connect disabled
        // until the search ends.
        assertEquals(R.drawable.findingtoy_text, statusImage(link));
        assertFalse(link.findViewById(R.id.btnConnect).isEnabled());
        waitFor(() -> link.findViewById(R.id.btnConnect).isEnabled());
        // The re-enabled connect button marks the end of the failed search, and no device is kept.
        assertEquals(R.drawable.oops_no_toy, statusImage(link));
        assertFalse(ToyApp.getInstance().toyManager.hasDevice());

        link.findViewById(R.id.btnConnect).performClick();
        // Pausing during a second search cancels it: no task is left and the status stays at not
        // found.
        controller.pause();
        assertEquals(R.drawable.oops_no_toy, statusImage(link));
        assertFalse(ToyApp.getInstance().toyManager.hasActiveTask());
        controller.resume();

        toyInRange("TOYFI_B v1.43");
        link.findViewById(R.id.btnConnect).performClick();
        waitFor(() -> link.findViewById(R.id.btnContinue).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.toyfound, statusImage(link));
        assertTrue(ToyApp.getInstance().toyManager.isConnected());
        assertTrue(toy.isConnected());
        link.findViewById(R.id.btnContinue).performClick();
        assertEquals(ActivityToySendMessage.class.getName(), nextScreen(link));
    }

    /**
     * Pads the encoded audio with zero bytes up to whole 16-byte chunks, since StandInToy stores
     * audio only from 16-byte writes; 33 bytes gives (33 + 15) / 16 * 16 = 48.
     */
    private static byte[] adpcmAsSent(short[] pcm) {
        byte[] adpcm = Adpcm.encodeMem(pcm);
        return Arrays.copyOf(adpcm, (adpcm.length + 15) / 16 * 16);
    }

    private void sendAndWaitForToy(ActivityToySendMessage send) {
        // The app's erase clears the toy's stored message, so a higher erase count together with a
        // non-null message means this send arrived, not an earlier one.
        int erasures = toy.getErasures();
        waitFor(() -> send.findViewById(R.id.btnSend).isEnabled());
        send.findViewById(R.id.btnSend).performClick();
        assertEquals(R.drawable.sending, statusImage(send));
        waitFor(() -> toy.getErasures() == erasures + 1 && toy.getMessageAdpcm() != null);
        waitFor(() -> statusImage(send) == R.drawable.success);
    }

    @Test
    public void pushSendsEachQueuedMessageWithTheUserKeyThenDeletesTheDeliveredOnes() {
        // Two toy messages are uploaded, so the send screen holds a queue of two.
        AccountTest.signedUpUser();
        upload(ModelUserMessage.MessageType.TOY, toneSample(400));
        upload(ModelUserMessage.MessageType.TOY, toneSample(600));
        ServerProxy serverProxy = ToyApp.getInstance().serverProxy;
        List<ModelUserMessage> queued = serverProxy.getToyMessagesSorted();
        ToyApp.getInstance().tutorialMan.markCompleted(TutorialMan.Tutorial.PUSHMESSAGE);
        ActivityMainToy menu = Robolectric.buildActivity(ActivityMainToy.class).setup().get();
        menu.findViewById(R.id.btnPushMessage).performClick();
        assertEquals(ActivityToyLink.class.getName(), nextScreen(menu));

        toyInRange("TOYFI_B v1.43");
        // Links on the link screen first, then opens the send screen with that toy known to the
        // manager.
        link();
        ActivityToySendMessage send = sendScreen();
        assertEquals("1 of 2", text(send, R.id.textMessageCount));
        String key = serverProxy.getActiveUser().getSecurityKey();
        // Three sends over a queue of two: message i % 2 goes out, so the third send wraps back to
        // the first message and the count reads 1 of 2, 2 of 2, then 1 of 2.
        for (int i = 0; i < 3; i++) {
            sendAndWaitForToy(send);
            assertEquals((i % 2 + 1) + " of 2", text(send, R.id.textMessageCount));
            short[] pcm = WavUtil.loadSync(queued.get(i % 2).getUri().toUri()).getData();
            assertArrayEquals(adpcmAsSent(pcm), toy.getMessageAdpcm());
            // The toy reads a 128-character security block, and it must begin with the signed-in
            // user's key.
            assertEquals(128, toy.getMessageKey().length());
            assertTrue(toy.getMessageKey().startsWith(key));
        }

        // Waits for the send button so no send is in progress when Back is pressed.
        waitFor(() -> send.findViewById(R.id.btnSend).isEnabled());
        send.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(send.getString(R.string.confirmdisconnect_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the disconnect finishes the screen and leaves the toy manager unconnected.
        waitFor(send::isFinishing);
        assertFalse(ToyApp.getInstance().toyManager.isConnected());
        ServerOpStatus[] refreshed = {null};
        serverProxy.refreshMessageList(status -> refreshed[0] = status);
        waitFor(() -> refreshed[0] != null);
        // After the server list is refreshed, no toy messages are left, because the delivered ones
        // were deleted.
        assertEquals(0, serverProxy.getToyMessageCount());
    }

    @Test
    public void messageFromTheToyIsUploadedAndPlayedOrReportedWhenCutOff() {
        AccountTest.signedUpUser();
        toyInRange("TOYFI_B v1.43");
        link();
        ToyApp.getInstance().setToySendMessage(toneSample(400));
        ActivityToySendMessage send = sendScreen();
        waitFor(() -> send.findViewById(R.id.btnSend).isEnabled());

        // The toy sends a whole 800-frame tone; the app plays it and it reaches the server as one
        // APP message.
        toy.sendMessage(tone(800), false);
        waitForScreen(send, ActivityPlayToyMessage.class);
        assertEquals(800, ToyApp.getInstance().getToyPlayMessage().getAudioSync().getFramesNum());
        assertEquals(1, ToyApp.getInstance().serverProxy.getAppMessageCount());
        assertEquals(ModelUserMessage.MessageType.APP,
                ToyApp.getInstance().serverProxy.getAppMessagesSorted().get(0).getMessageType());

        waitFor(() -> send.findViewById(R.id.btnSend).isEnabled());
        // With cutOff the toy drops the link half way through its chunks, so the app shows the
        // incoming-failed dialog and opens no player.
        toy.sendMessage(tone(800), true);
        dismissDialog(R.string.messageincomingfail_title);
        assertNull(nextScreen(send));
    }

    @Test
    public void playtimeRecordsAndSendsStraightToTheToyWithoutKeyOrServer() {
        ActivityMainToy menu = Robolectric.buildActivity(ActivityMainToy.class).setup().get();
        menu.findViewById(R.id.btnPlaytime).performClick();
        assertTrue(ToyApp.getInstance().isDemoMode());
        assertEquals(ActivityRecordMessage.class.getName(), nextScreen(menu));

        short[] recorded = recordTone().getData();

        ActivityReviewRecording review = Robolectric.buildActivity(ActivityReviewRecording.class).setup().get();
        review.findViewById(R.id.btnSend).performClick();
        assertEquals(ActivityToyLink.class.getName(), nextScreen(review));
        toyInRange("TOYFI_B v1.43");
        link();
        ActivityToySendMessage send = sendScreen();
        sendAndWaitForToy(send);
        // The toy holds exactly the recorded audio, ADPCM-encoded and padded to 16-byte chunks.
        assertArrayEquals(adpcmAsSent(recorded), toy.getMessageAdpcm());
        // Demo mode sends a fixed key block beginning with BLANK0000 in place of a user key, and
        // no user is signed in.
        assertTrue(toy.getMessageKey().startsWith("BLANK0000"));
        assertEquals("", text(send, R.id.textMessageCount));
        assertNull(ToyApp.getInstance().serverProxy.getActiveUser());
    }

    @Test
    public void toyMenuShowsPushTutorialOnceAndAsksToEnableBluetoothBeforeGoingOn() {
        AccountTest.signedUpUser();
        ActivityMainToy menu = Robolectric.buildActivity(ActivityMainToy.class).setup().get();
        // With no toy message queued, the push tutorial is not shown, and pushing reports that
        // there are no messages.
        assertNull(menu.getFragmentManager().findFragmentByTag("tut"));
        menu.findViewById(R.id.btnPushMessage).performClick();
        dismissDialog(R.string.nomessages_title);

        upload(ModelUserMessage.MessageType.TOY, toneSample(400));
        ActivityController<ActivityMainToy> controller = Robolectric.buildActivity(ActivityMainToy.class).setup();
        menu = controller.get();
        // With one message queued, a fresh menu shows the push tutorial once its looper work has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) menu.getFragmentManager().findFragmentByTag("tut")).getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ToyApp.getInstance().tutorialMan.isCompleted(TutorialMan.Tutorial.PUSHMESSAGE));
        controller.stop().start();
        assertNull(menu.getFragmentManager().findFragmentByTag("tut"));

        // With the adapter off, pushing asks the system to enable Bluetooth through a
        // start-for-result request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        menu.findViewById(R.id.btnPushMessage).performClick();
        Intent request = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(menu).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(ActivityToyLink.class.getName(), nextScreen(menu));
    }

    @Test
    @Config(application = ToyApp.class)
    public void toyMenuWithoutBluetoothLeSaysSo() {
        // Runs under ToyApp rather than the class's BleHostApp; the playtime button then shows the
        // no-BLE-support dialog and starts no screen.
        ActivityMainToy menu = Robolectric.buildActivity(ActivityMainToy.class).setup().get();
        menu.findViewById(R.id.btnPlaytime).performClick();
        dismissDialog(R.string.blenosupport_title);
        assertNull(nextScreen(menu));
    }

    @Test
    public void firmwareUpdateSendsTheOtherSlotsImageAndTheToyComesBackUpdated() throws Exception {
        // A toy on v1.40 makes the link screen offer a firmware update; after the update the toy
        // reports v1.43.
        toyInRange("TOYFI_A v1.40");
        ActivityToyLink link = Robolectric.buildActivity(ActivityToyLink.class).setup().get();
        link.findViewById(R.id.btnConnect).performClick();
        dismissDialog(R.string.firmwareupdate_title);
        assertEquals(ActivityFirmwareUpdate.class.getName(), nextScreen(link));

        ActivityController<ActivityFirmwareUpdate> controller = Robolectric.buildActivity(ActivityFirmwareUpdate.class).setup();
        // Pausing the update screen cancels its task and shows no dialog; after resuming, the
        // update runs to success.
        controller.pause();
        assertFalse(ToyApp.getInstance().toyManager.hasActiveTask());
        assertNull(shownDialog());
        controller.resume();
        dismissDialog(R.string.firmwareupdate_success_title);
        assertEquals(ActivityMain.class.getName(), nextScreen(controller.get()));

        // The toy names itself after the slot taken from the image header's low bit; the bit was
        // set, so it came back as TOYFI_B.
        assertEquals("TOYFI_B v1.43", toy.getName());
        byte[] image = new byte[64];
        // The resource's first 64 bytes must match the toy's image. Array equality also checks
        // length, so the header declared 16 words, 16 × 4 = 64 bytes, four 16-byte blocks.
        try (java.io.InputStream in = link.getResources().openRawResource(R.raw.toyfi_v1_43_img_b)) {
            assertEquals(64, in.read(image));
        }
        assertArrayEquals(image, toy.getFirmwareImage());
    }

    @Test
    public void firmwareUpdateFailsWhenTheUpdatedToyCannotBeReconnected() {
        // With no update version the new image fails and the toy drops every later link, so the
        // updated toy cannot be reconnected.
        toy = new StandInToy("TOYFI_A v1.40", null);
        toy.powerOn();
        ActivityToyLink link = Robolectric.buildActivity(ActivityToyLink.class).setup().get();
        link.findViewById(R.id.btnConnect).performClick();
        dismissDialog(R.string.firmwareupdate_title);
        assertEquals(ActivityFirmwareUpdate.class.getName(), nextScreen(link));
        Robolectric.buildActivity(ActivityFirmwareUpdate.class).setup();
        dismissDialog(R.string.firmwareupdate_fail_title);
    }
}
