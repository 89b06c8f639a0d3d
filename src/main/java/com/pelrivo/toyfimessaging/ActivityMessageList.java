/*
 * Lists the app messages held by the server proxy and lets the user play or delete each one. The
 * adapter is built only when the count is above zero, so with no messages the list view gets no
 * adapter. On the first start the APP message files are cached under a progress dialog; play hands
 * the chosen message to the playback screen through the app object, and delete removes the row
 * only after the server reports success.
 */
package com.pelrivo.toyfimessaging;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.server.ModelUserMessage;
import com.pelrivo.toyfimessaging.server.ServerEventListener;
import com.pelrivo.toyfimessaging.server.ServerOpStatus;
import com.pelrivo.toyfimessaging.server.ServerProxy;

public class ActivityMessageList extends AppActivity implements MessageListAdapter.Listener {
	// UI
    private MessageListAdapter listMessages;
    /**
     * True until the first onStart, so file caching runs once per instance rather than each time
     * the user returns from playback.
     */
    private boolean cacheMessages = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagelist);

		ServerProxy serverProxy = ToyApp.getInstance().serverProxy;
        if(serverProxy.getAppMessageCount() > 0)
        {
            listMessages = new MessageListAdapter(this, R.layout.listitem_message, serverProxy.getAppMessagesSorted());
            listMessages.setItemListener(this);

            ListView listViewMessages = (ListView) findViewById(R.id.listMessages);
            listViewMessages.setAdapter(listMessages);
        }
	}

    @Override
    protected void onStart() {
        if(cacheMessages)
        {
            cacheMessages = false;
            showIndeterminateProgressDialog(R.string.downloading);
            ToyApp.getInstance().serverProxy.cacheMessageFiles(ModelUserMessage.MessageType.APP, new ServerEventListener() {
                @Override
                public void onComplete(ServerOpStatus status) {
                    hideProgressDialog();
                }
            });
        }

        super.onStart();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Event Handling                                                        //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onPlay(int itemIdx, ModelUserMessage item, View widget) {
    	// ActivityPlayToyMessage reads this message from the app object and then clears it.
    	ToyApp.getInstance().setToyPlayMessage(item);
    	startActivity(new Intent(this, ActivityPlayToyMessage.class));
    }

	@Override
	public void onDelete(int itemIdx, final ModelUserMessage item, View widget) {
        showIndeterminateProgressDialog(R.string.deleting);
        // On failure the row stays and the status strings explain why; the item is final so the
        // callback can remove that exact entry.
        ToyApp.getInstance().serverProxy.deleteMessage(item, new ServerEventListener() {
            @Override
            public void onComplete(ServerOpStatus status) {
                hideProgressDialog();
                if (status == ServerOpStatus.SUCCESS)
                    listMessages.remove(item);
                else
                    showNotificationDialog(status.stringIdTitle, status.stringIdMessage);
            }
        });
	}
}
