/*
 * Lets the user invite a friend by email and shows the current friend list from friendMan. The add
 * button is enabled only while the email field is non-empty. A click runs local checks in order:
 * valid format, not the user's own address, not already a friend. Only then is
 * serverProxy.inviteFriend called, behind a progress dialog. On SUCCESS, the email is registered
 * through friendMan.updateFriend, appended to the list adapter, friendMan.save() is called, and
 * the field is cleared. Other statuses only show a dialog.
 */
package com.pelrivo.toyfimessaging;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.friends.FriendMan;
import com.pelrivo.toyfimessaging.server.ServerEventListener;
import com.pelrivo.toyfimessaging.server.ServerOpStatus;
import com.pelrivo.toyfimessaging.util.StringUtil;

public class ActivityFriendAdd extends AppActivity {

    /**
     * Built once from friendMan.getFriends() in onCreate. Afterwards it changes only by add after
     * a successful invite.
     */
    private FriendListAdapter listFriends;
    private View btnAddFriend;
    private EditText txtEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friendadd);

        // configure UI callbacks
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.btnFriendAdd:
                        onClickFriendAdd();
                        break;
                }
            }
        };

        btnAddFriend = findViewById(R.id.btnFriendAdd);
        btnAddFriend.setOnClickListener(buttonListener);

        txtEmail = (EditText)findViewById(R.id.txtEmail);
        // Only afterTextChanged acts: it re-evaluates the button after every edit, including
        // clears made by the dialogs below.
        txtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateAddButtonState();
            }
        });

        // friend list
        listFriends = new FriendListAdapter(this, R.layout.listitem_friend, ToyApp.getInstance().friendMan.getFriends());
        ListView listViewMessages = (ListView)findViewById(R.id.listFriends);
        listViewMessages.setAdapter(listFriends);

        // Sets the initial button state for whatever the field holds at creation, so an empty
        // field starts disabled.
        updateAddButtonState();
    }

    /**
     * Any non-zero length enables the button, so a single space is enough; format is checked only
     * on click.
     */
    private void updateAddButtonState() {
        btnAddFriend.setEnabled(txtEmail.getText().length() > 0);
    }

    private void onClickFriendAdd() {
        ToyApp app = ToyApp.getInstance();
        // Declared final so the anonymous callbacks below can read the email and friendMan.
        final String emailFriend = txtEmail.getText().toString();
        final FriendMan friendMan = app.friendMan;

        // This covers an empty field reaching the click despite the button rule; nothing is shown.
        if (emailFriend.isEmpty()) {
            // do nothing
        } else if (!StringUtil.isValidEmail(emailFriend)) {
            showNotificationDialog(R.string.emailinvalid_title, R.string.emailinvalid_msg);
        } else if (emailFriend.equals(app.serverProxy.getActiveUser().getEmail())) {
            showNotificationDialog(
                    R.string.invitefriend_self_title, R.string.invitefriend_self_msg,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The field is cleared only after the dialog is dismissed, which also
                            // disables the button through the watcher.
                            txtEmail.getText().clear();
                        }
                    });
        }  else if (friendMan.getFriendByEmail(emailFriend) != null) {
            showNotificationDialog(getResources().getString(R.string.invitefriend_dupe_title),
                    ToyApp.getInstance().localizeString(R.string.invitefriend_dupe_msg, emailFriend),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            txtEmail.getText().clear();
                        }
                    });
        } else {
            showIndeterminateProgressDialog(R.string.processing);
            app.serverProxy.inviteFriend(
                    emailFriend,
                    new ServerEventListener() {
                        @Override
                        public void onComplete(ServerOpStatus status) {
                            hideProgressDialog();
                            switch(status) {
                                case SUCCESS:
                                    // updateFriend receives the email as both arguments, and its
                                    // result is appended to the adapter. Then save() is called and
                                    // the field is cleared, which disables the button again.
                                    listFriends.add(friendMan.updateFriend(emailFriend, emailFriend));
                                    friendMan.save();
                                    txtEmail.getText().clear();
                                    showNotificationDialog(
                                            R.string.invitefriend_success_title,
                                            R.string.invitefriend_success_msg);
                                    break;
                                // ERROR_UNKNOWN gets invite-specific text; other statuses use
                                // their own resource ids.
                                case ERROR_UNKNOWN:
                                    showNotificationDialog(R.string.invitefriend_fail_title, R.string.invitefriend_fail_msg);
                                    break;
                                default:
                                    showNotificationDialog(status.stringIdTitle, status.stringIdMessage);
                                    break;
                            }
                        }
                    });
        }
    }
}
