package com.pelrivo.toyfimessaging.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrivo.toyfi.R;

/**
 * Shows one content layout inside the notify frame; a tap on it, or Back, dismisses it and tells
 * the listener.
 */
public class DialogNotify extends DialogFragment {
    private static final String ARG_CONTENT = "content";
    /**
     * A plain field, not kept in the arguments, so a dialog the system recreates has no listener
     * until one is set again.
     */
    private OnDismissListener dismissListener;

    /**
     * Must be called before the dialog is shown, because onCreateView reads the layout id from the
     * arguments.
     */
    public void setContent(int layoutResId) {
        // Kept in the arguments, which a dialog restored after a configuration change gets back.
        Bundle args = new Bundle();
        args.putInt(ARG_CONTENT, layoutResId);
        setArguments(args);
    }

    public void setDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_notify, container, false);
        inflater.inflate(getArguments().getInt(ARG_CONTENT), (ViewGroup) view.findViewById(R.id.dialogcontent), true);
        // The listener is on the root view, so a tap anywhere in the frame dismisses.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs before the listener, so the dialog is already dismissed when the listener is told.
        super.onDismiss(dialog);
        if (null != dismissListener) {
            dismissListener.onDismiss(dialog);
        }
    }

    public interface OnDismissListener {
        public void onDismiss(DialogInterface dialog);
    }
}
