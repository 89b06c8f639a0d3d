/*
 * Drives a toy firmware update through toyManager and mirrors its progress in a progress dialog.
 * Each onResume starts a new update, and onPause cancels any running one. Start and stop are
 * paired: start adds the keep-screen-on flag and shows a dialog, while stop clears the flag, hides
 * the dialog and reports the result. Stop is reached either from the task's onComplete or from a
 * successful cancel in onPause. Success and failure dialogs call goToHome when dismissed.
 */
package com.pelrivo.toyfimessaging;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.toy.EventListenerToyTaskUpdateFirmware;
import com.pelrivo.toyfimessaging.toy.IdToyTask;
import com.pelrivo.toyfimessaging.toy.StatusToyTask;

public class ActivityFirmwareUpdate extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_firmwareupdate);
    }

    @Override
    protected void onResume() {
        // The update starts on every resume. Since onPause cancels the task, coming back after a
        // pause begins a new update rather than resuming the old one.
        onFirmwareUpdateStart();
        super.onResume();
    }

    @Override
    protected void onPause() {
        ToyApp app = ToyApp.getInstance();
        // The stop path runs here only when cancelTask returns true, and it passes FAIL_CANCELLED.
        // That clears the screen flag and the dialog but shows no result message.
        if (app.toyManager.cancelTask(IdToyTask.UPDATEFIRMWARE)) {
            onFirmwareUpdateStop(StatusToyTask.FAIL_CANCELLED);
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // back button is disabled while the update runs
    }

    private void onFirmwareUpdateStart() {
        // keep screen on during this process
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // start the box in searching state
        showIndeterminateProgressDialog(R.string.searching);

        // kick it all off
        ToyApp.getInstance().toyManager.updateFirmwareAsync(new EventListenerToyTaskUpdateFirmware() {
            @Override
            public void onStatusUpdate(UpdateStatus update) {
                // Any op other than these three leaves the current dialog unchanged.
                switch (update.op) {
                    case SEARCHING:
                        showIndeterminateProgressDialog(R.string.searching);
                        break;

                    case CONNECTING:
                        showIndeterminateProgressDialog(R.string.connecting);
                        break;

                    case UPLOADING:
                        // UPLOADING switches to a determinate dialog driven by update.pct.
                        showDeterministicProgressDialog(update.pct, R.string.firmwareupdate_active_msg);
                        break;
                }
            }

            @Override
            public void onComplete(StatusToyTask status) {
                // Every completion status goes through the same stop routine as a cancel from
                // onPause.
                onFirmwareUpdateStop(status);
            }
        });
    }

    private void onFirmwareUpdateStop(StatusToyTask status) {
        // restore screen timeout interval
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // shut down the update dialog
        hideProgressDialog();

        switch (status) {
            case SUCCESS:
                showNotificationDialog(R.string.firmwareupdate_success_title, R.string.firmwareupdate_success_msg,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                goToHome();
                            }
                        });
                break;

            // A cancelled task only gets the cleanup above, with no dialog.
            case FAIL_CANCELLED:
                break;

            default:
                // failure message
                showNotificationDialog(R.string.firmwareupdate_fail_title, R.string.firmwareupdate_fail_msg,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                goToHome();
                            }
                        });
                break;
        }
    }
}
