/*
 * Plays a fixed sequence of dialog layouts one after another, with each dialog's dismissal showing
 * the next. play starts a run only when none is active, and showNextNotification shows the dialog
 * at contentIdx and advances it. After the last dismissal the run ends and the listener hears
 * completed as true. The play tag marks an active run and names each dialog shown.
 */
package com.pelrivo.toyfimessaging;

import android.app.FragmentManager;
import android.content.DialogInterface;

import com.pelrivo.toyfimessaging.dialog.DialogNotify;

class NotificationPlayer implements DialogNotify.OnDismissListener {
    private String playTag = null;
    private int contentIdx = 0;
    private int contentResIds[];
    private FragmentManager fragmentManager;
    private OnCompleteListener onCompleteListener;

    public NotificationPlayer(int inContentResIds[], FragmentManager inFragmentManager) {
        contentResIds = inContentResIds;
        fragmentManager = inFragmentManager;
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        onCompleteListener = listener;
    }

    public boolean play(String inPlayTag) {
        boolean started;
        // Example: with three layouts, play shows layout 0, the next two dismissals show 1 and 2,
        // and the third reports completion; a second play during that run returns false. An empty
        // array completes at once.
        if (started = (null == playTag)) {
            playTag = inPlayTag;
            contentIdx = 0;
            showNextNotification();
        }
        return started;
    }

    public void onDismiss(DialogInterface dialog) {
        showNextNotification();
    }

    private void showNextNotification() {
        if (null != playTag) {
            if (contentIdx >= contentResIds.length) {
                // finished all notifications
                playTag = null;
                if (null != onCompleteListener) {
                    onCompleteListener.onComplete(this, true);
                }

            } else {
                // show the next notification
                DialogNotify dialog = new DialogNotify();
                dialog.setContent(contentResIds[contentIdx]);
                // Advanced before showing, so this dialog's dismissal moves on to the following
                // layout.
                ++contentIdx;
                dialog.setDismissListener(this);

                try {
                    dialog.show(fragmentManager, playTag);

                } catch (IllegalStateException e) {
                    // the dialog could not be shown; report the sequence as incomplete
                    if (null != onCompleteListener) {
                        onCompleteListener.onComplete(this, false);
                    }
                }
            }
        }
    }

    public interface OnCompleteListener {
        public void onComplete(NotificationPlayer player, boolean completed);
    }
}
