/*
 * Shows each message as a list row with its sender and send time, and sends taps on a row's play
 * and delete buttons to one Listener. getView tags each button with its row view, and tags the row
 * view with the message it currently shows. onClick follows that chain back to the message and its
 * index before calling the listener.
 */
package com.pelrivo.toyfimessaging;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.server.ModelUserMessage;

import java.util.List;

class MessageListAdapter extends ArrayAdapter<ModelUserMessage> implements View.OnClickListener {
    private int layoutId;
    private Listener listener;

    /**
     * The row layout must contain btnPlay, btnDel, textUserName and textTimestamp, since getView
     * looks them up without null checks.
     */
    public MessageListAdapter(Context context, int inLayoutId, List<ModelUserMessage> inMessages) {
        super(context, inLayoutId, inMessages);

        layoutId = inLayoutId;
    }

    public void setItemListener(Listener inListener) {
        listener = inListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflating through the context cast to Activity means this adapter must be built with
            // an Activity context.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            view = inflater.inflate(layoutId, parent, false);

            // Play button
            View btn = view.findViewById(R.id.btnPlay);
            btn.setOnClickListener(this);
            // Buttons are wired only when a row is first inflated; tagging them with the row lets
            // a recycled row still lead to its current message.
            btn.setTag(view);

            // Delete button
            btn = view.findViewById(R.id.btnDel);
            btn.setOnClickListener(this);
            btn.setTag(view);
        }

        ModelUserMessage userMessage = getItem(position);

        TextView textUserName = (TextView)view.findViewById(R.id.textUserName);
        textUserName.setText(userMessage.getSender());

        TextView textTimestamp = (TextView)view.findViewById(R.id.textTimestamp);
        textTimestamp.setText(userMessage.getSendDateString());

        // Re-tagging on every call keeps a recycled row pointing at the message it now shows, not
        // the one it first showed.
        view.setTag(userMessage);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (null != listener) {
            ModelUserMessage userMessage = (ModelUserMessage)((View)v.getTag()).getTag();
            // The index comes from ArrayAdapter's equality lookup and is -1 if the message is no
            // longer in the list.
            int idx = getPosition(userMessage);
            switch (v.getId()) {
            case R.id.btnPlay:
                listener.onPlay(idx, userMessage, v);
                break;
            case R.id.btnDel:
                listener.onDelete(idx, userMessage, v);
                break;
            }
        }
    }

    public interface Listener {
        public void onPlay(int idx, ModelUserMessage userMessage, View v);
        public void onDelete(int idx, ModelUserMessage userMessage, View v);
    }
}
