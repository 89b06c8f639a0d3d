package com.pelrivo.toyfimessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import android.media.AudioFormat;

import com.caldafen.audio.AudioSampleMem;
import com.pelrivo.toyfimessaging.server.ModelUserMessage;
import com.pelrivo.toyfimessaging.server.ServerOpStatus;

import com.pelrivo.toyfi.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Shared steps of the tests that run the app's screens against the backend in stubs/backend.
 */
class AppTestSupport {
    /**
     * Shared by every test; the invite mail is checked not to contain it.
     */
    static final String PASSWORD = "secret1";

    static void grantNetwork() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
    }

    /**
     * nanoTime makes each email new, so sign-ups never meet a user left on the backend by an
     * earlier run.
     */
    static String newEmail() {
        return "user" + System.nanoTime() + "@test.example";
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds while the
     * app's background tasks go on.
     */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 30 s of real time.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Moves the looper clock 20 ms so posted and delayed main-thread work runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // Real sleep lets the app's background threads and the backend make progress between
            // checks.
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        fail("timed out");
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A 440 Hz tone of the given length at 8 kHz mono, as the microphone or the toy gives it. */
    static short[] tone(int samples) {
        short[] data = new short[samples];
        for (int i = 0; i < samples; i++) {
            // An amplitude of 8000 stays within the short range. At 8000 Hz, a 440 Hz cycle spans
            // about 18.2 samples.
            data[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        }
        return data;
    }

    static AudioSampleMem toneSample(int samples) {
        return new AudioSampleMem(tone(samples), 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    /**
     * Records on the record screen from a microphone that hears the tone in real time, stops
     * once the level shows, and gives the recording that the review screen gets.
     */
    static AudioSampleMem recordTone() {
        toneMicrophone();
        ActivityRecordMessage record = Robolectric.buildActivity(ActivityRecordMessage.class).setup().get();
        android.view.View heart = record.findViewById(R.id.imageHeart);
        record.findViewById(R.id.toggleRecord).performClick();
        // The heart shows the input level, so an alpha above 0.2 means sound has arrived.
        waitFor(() -> heart.getAlpha() > 0.2f);
        record.findViewById(R.id.toggleRecord).performClick();
        waitForScreen(record, ActivityReviewRecording.class);
        return ToyApp.getInstance().getRecordedAudio();
    }

    /** A microphone that hears the tone in real time; gives the count of samples it has fed. */
    static int[] toneMicrophone() {
        // An array, so the anonymous source can count up and the caller can read the count.
        int[] fed = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Sleeping 10 ms per 80 samples feeds 8000 samples a second, the tone's own rate.
                try { Thread.sleep(10); } catch (InterruptedException e) { }
                // Taking the tail of a longer tone keeps the phase continuous from one read to the
                // next.
                System.arraycopy(tone(fed[0] + 80), fed[0], data, offset, 80);
                fed[0] += 80;
                return 80;
            }
        });
        return fed;
    }

    /** Uploads a message the way the app does and waits until the server has it. */
    static void upload(ModelUserMessage.MessageType type, AudioSampleMem audio) {
        ServerOpStatus[] result = {null};
        // The callback only stores the status; waitFor keeps the looper running until it arrives.
        ToyApp.getInstance().serverProxy.uploadMessage(type, audio, status -> result[0] = status);
        waitFor(() -> result[0] != null);
        assertEquals(ServerOpStatus.SUCCESS, result[0]);
    }

    /** Deletes a stored file from the backend's disk and from the Parse SDK's file cache. */
    static void deleteStoredFile(String name) throws Exception {
        String dir = System.getenv().getOrDefault("TOYFI_BACKEND_DIR", "/tmp/toyfi-backend");
        java.lang.reflect.Method parseCache = Class.forName("com.parse.Parse").getDeclaredMethod("getParseCacheDir");
        parseCache.setAccessible(true);
        // Both copies must go; otherwise the SDK's cache could still serve the file the backend
        // lost.
        for (Path root : new Path[] {Paths.get(dir, "files"), ((java.io.File) parseCache.invoke(null)).toPath()}) {
            try (Stream<Path> files = Files.walk(root)) {
                // Collected into an array first, so nothing is deleted while the walk is still
                // running.
                for (Path file : files.filter(f -> f.getFileName().toString().equals(name)).toArray(Path[]::new)) {
                    Files.delete(file);
                }
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    static String nextScreen(Activity activity) {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started. Robolectric hands each started intent out once.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Waits for the next started screen and checks that it is the given one. */
    static void waitForScreen(Activity activity, Class<?> screen) {
        String[] started = {null};
        // The intent is stored inside the check because reading it consumes it.
        waitFor(() -> (started[0] = nextScreen(activity)) != null);
        assertEquals(screen.getName(), started[0]);
    }

    static AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only an alert that is still showing counts.
        return (dialog instanceof AlertDialog && dialog.isShowing()) ? (AlertDialog) dialog : null;
    }

    /** Waits for an alert with the given title, checks it and dismisses it through its button. */
    static AlertDialog dismissDialog(int titleId) {
        // A ProgressDialog is an AlertDialog too, so the spinner shown during a server call is
        // skipped.
        waitFor(() -> shownDialog() != null && !(shownDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = shownDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(titleId), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button's click posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
