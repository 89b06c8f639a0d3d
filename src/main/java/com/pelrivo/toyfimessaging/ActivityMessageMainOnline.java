/*
 * Messages menu with two buttons: listen opens the message list only when the server proxy holds
 * at least one app message, showing a no-messages dialog otherwise, and record opens the recording
 * screen.
 */
package com.pelrivo.toyfimessaging;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.server.ServerProxy;

public class ActivityMessageMainOnline extends AppActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagemainonline);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View widget) {
                switch (widget.getId())
                {
                    case R.id.btnListen:{
                        onClickListen();
                        break;
                    }
                    case R.id.btnRecord:{
                        onClickRecord();
                        break;
                    }
                }
            }
        };

        findViewById(R.id.btnListen).setOnClickListener(clickListener);
        findViewById(R.id.btnRecord).setOnClickListener(clickListener);
	}

    ///////////////////////////////////////////////////////////////////////////
    // Click Handling                                                        //
    ///////////////////////////////////////////////////////////////////////////

    private void onClickListen() {
        ToyApp appInst = ToyApp.getInstance();
        ServerProxy serverProxy = appInst.serverProxy;

        // A count of zero keeps the user here, so this menu never opens ActivityMessageList with
        // an empty list.
        if(serverProxy.getAppMessageCount() > 0)
        	startActivity(new Intent(this, ActivityMessageList.class));
        else
            // Nothing to play
            showNotificationDialog(R.string.nomessages_title, R.string.nomessages_msg);
    }

	private void onClickRecord() {
		// Opens the same recording screen as the toy menu's playtime button, but without setting
		// demo mode first.
		startActivity(new Intent(this, ActivityRecordMessage.class));
	}
}
