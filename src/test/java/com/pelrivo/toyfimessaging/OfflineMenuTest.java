/*
 * Drives the offline start menu under Robolectric. The first test checks three things about the
 * login tutorial, a dialog fragment tagged "tut": it blocks touch on the window until it is
 * clicked away, clicking it records the LOGIN tutorial as done, and it does not come back when the
 * activity restarts. The second test marks that tutorial done beforehand so no dialog covers the
 * buttons. It then checks which screen each button starts and that Back brings up the exit dialog.
 */
package com.pelrivo.toyfimessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelrivo.toyfi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OfflineMenuTest {
    /**
     * True while the window has FLAG_NOT_TOUCHABLE set; the tutorial test expects it set while the
     * tutorial is up and cleared after.
     */
    static boolean inputOff(AppActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    @Test
    public void loginTutorialBlocksInputUntilDismissedAndShowsOnce() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        // Runs the queued main-looper work so the tutorial fragment has been added before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment tutorial = (DialogFragment) main.getFragmentManager().findFragmentByTag("tut");
        assertNotNull(tutorial);
        assertTrue(inputOff(main));
        // The first child of the dialog's content holder is the TextView of the current page.
        TextView page = (TextView) ((android.view.ViewGroup) tutorial.getView().findViewById(R.id.dialogcontent)).getChildAt(0);
        assertEquals(main.getString(R.string.popup_login1), page.getText().toString());

        tutorial.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(inputOff(main));
        assertTrue(ToyApp.getInstance().tutorialMan.isCompleted(TutorialMan.Tutorial.LOGIN));

        // Stopping and starting the same activity shows whether a completed tutorial would be
        // shown again.
        controller.stop().start();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getFragmentManager().findFragmentByTag("tut"));
    }

    @Test
    public void buttonsOpenTheirScreensAndBackAsksToExit() {
        ToyApp.getInstance().tutorialMan.markCompleted(TutorialMan.Tutorial.LOGIN);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The two arrays are matched by index: button i must start screens[i].
        int[] buttons = {R.id.btnLogin, R.id.btnRegister, R.id.btnHelp};
        Class<?>[] screens = {ActivityLogin.class, ActivitySignUp.class, ActivityHelp.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.exit_app_title), shadowOf(exit).getTitle().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(main.isFinishing());
    }
}
