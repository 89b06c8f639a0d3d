/*
 * Robolectric test that adds a friend through the toy menu's friends screens. It checks the add
 * screen's validation, the invite mail the backend sends and that the friend list is stored.
 */
package com.pelrivo.toyfimessaging;

import static com.pelrivo.toyfimessaging.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.friends.FriendMan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    @Before
    public void setUp() {
        grantNetwork();
    }

    @Test
    public void addFriendChecksEmailMailsTheInviteAndKeepsTheList() throws Exception {
        // nextScreen only sees the intent that was started, so each following screen is built
        // separately.
        String email = AccountTest.signedUpUser();
        ActivityMainToy toyMenu = Robolectric.buildActivity(ActivityMainToy.class).setup().get();
        toyMenu.findViewById(R.id.btnFriends).performClick();
        assertEquals(ActivityMainFriends.class.getName(), nextScreen(toyMenu));
        ActivityMainFriends friends = Robolectric.buildActivity(ActivityMainFriends.class).setup().get();
        friends.findViewById(R.id.btnFriendAdd).performClick();
        assertEquals(ActivityFriendAdd.class.getName(), nextScreen(friends));

        ActivityFriendAdd add = Robolectric.buildActivity(ActivityFriendAdd.class).setup().get();
        // The add button starts disabled while the email field is empty.
        assertFalse(add.findViewById(R.id.btnFriendAdd).isEnabled());
        // Inputs pair with alerts by index: malformed, own email, first invite accepted, then the
        // same address again as a duplicate.
        String[] inputs = {"friend@", email, "friend@test.example", "friend@test.example"};
        int[] dialogs = {R.string.emailinvalid_title, R.string.invitefriend_self_title,
                R.string.invitefriend_success_title, R.string.invitefriend_dupe_title};
        for (int i = 0; i < inputs.length; i++) {
            type(add, R.id.txtEmail, inputs[i]);
            assertTrue(add.findViewById(R.id.btnFriendAdd).isEnabled());
            add.findViewById(R.id.btnFriendAdd).performClick();
            dismissDialog(dialogs[i]);
        }
        // The field is cleared and the list holds one friend, because the duplicate was not added.
        assertEquals("", AppTestSupport.text(add, R.id.txtEmail));
        ListView list = add.findViewById(R.id.listFriends);
        assertEquals(1, list.getAdapter().getCount());

        String mail = AccountTest.outbox();
        // The last mail starting at {"from" is the invite; it names the inviter's email but not
        // the password.
        String invite = mail.substring(mail.lastIndexOf("{\"from\""));
        assertTrue(invite.contains("\"to\":\"friend@test.example\""));
        assertTrue(invite.contains(email) && !invite.contains(PASSWORD));

        // A new FriendMan loaded from storage still finds the friend.
        FriendMan restarted = new FriendMan();
        restarted.load();
        assertNotNull(restarted.getFriendByEmail("friend@test.example"));
    }
}
