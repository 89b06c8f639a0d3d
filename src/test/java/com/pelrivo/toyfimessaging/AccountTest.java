/*
 * Robolectric tests that drive the sign-up, login, splash, password reset and help screens against
 * the backend. They check both the app's active user and the Parse objects the backend holds. Each
 * test signs up a fresh user with a unique email, so no test depends on another's server data.
 * Signing up leaves that user logged in, and later screens read the stored credentials. Each error
 * path is checked by waiting for the alert with the expected title and dismissing it before the
 * next step.
 */
package com.pelrivo.toyfimessaging;

import static com.pelrivo.toyfimessaging.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.server.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() {
        // Network state and internet permissions are granted before every test; the no-connection
        // cases clear the active network instead.
        grantNetwork();
    }

    /**
     * Builds a fresh sign-up screen for each attempt, fills the three fields and taps Register; it
     * returns the activity so callers can wait for the screen it starts.
     */
    private static ActivitySignUp signUp(String email, String password, String confirm) {
        ActivitySignUp activity = Robolectric.buildActivity(ActivitySignUp.class).setup().get();
        type(activity, R.id.txtEmail, email);
        type(activity, R.id.txtPassword, password);
        type(activity, R.id.txtConfirmPassword, confirm);
        activity.findViewById(R.id.btnRegister).performClick();
        return activity;
    }

    @Test
    public void signUpChecksFieldsCreatesUserGroupAndKeyThenRefusesTheSameEmail() throws Exception {
        String email = newEmail();
        // Each bad input raises an alert that must be dismissed before the next attempt: first a
        // malformed email, then an empty password, then a confirmation that does not match.
        signUp("not-an-email", PASSWORD, PASSWORD);
        dismissDialog(R.string.emailinvalid_title);
        signUp(email, "", "");
        dismissDialog(R.string.passwordmissing_title);
        signUp(email, PASSWORD, "other");
        dismissDialog(R.string.passwordmismatch_title);

        // Only the valid attempt leads to the online home, and the active user is read after that
        // screen has started.
        waitForScreen(signUp(email, PASSWORD, PASSWORD), ActivityMainOnline.class);
        UserProfile user = ToyApp.getInstance().serverProxy.getActiveUser();
        assertEquals(email, user.getEmail());
        // The generated security key must not contain the email it belongs to.
        assertFalse(user.getSecurityKey().contains(email));
        ParseUser parseUser = ParseUser.getCurrentUser();
        assertTrue(parseUser.getBoolean("isOwner"));
        ParseObject group = parseUser.getParseObject("group").fetch();
        // The new user owns a new group, and that group's ownerKey holds the owner's email.
        assertEquals(email, group.getString("ownerKey"));
        List<ParseObject> keys = ParseQuery.getQuery("UserAudio").whereEqualTo("user", parseUser).find();
        // The key is stored as a file on a UserAudio row for the user; the first row's bytes, read
        // as UTF-8, must equal the key the app holds.
        assertEquals(user.getSecurityKey(), new String(keys.get(0).getParseFile("audioFile").getData(), "UTF-8"));

        // A second sign-up with the same email is refused by the server.
        signUp(email, PASSWORD, PASSWORD);
        dismissDialog(R.string.server_signuperror_title);
    }

    @Test
    public void signUpWithAPendingInviteJoinsTheInvitingGroup() throws Exception {
        // The owner stays logged in, so the current user's group is the owner's; a pending invite
        // row for a new email is saved under that group.
        signedUpUser();
        ParseObject ownerGroup = ParseUser.getCurrentUser().getParseObject("group");
        String invited = newEmail();
        ParseObject invite = ParseObject.create("GroupMembers");
        invite.put("group", ownerGroup);
        invite.put("email", invited);
        invite.put("pending", 1);
        invite.save();

        // Signing up the invited email makes the new member the current user.
        waitForScreen(signUp(invited, PASSWORD, PASSWORD), ActivityMainOnline.class);
        ParseUser member = ParseUser.getCurrentUser();
        assertFalse(member.getBoolean("isOwner"));
        assertEquals(ownerGroup.getObjectId(), member.getParseObject("group").getObjectId());
        // The local invite object is stale, so it is fetched again before checking that sign-up
        // cleared pending and linked the member.
        invite.fetch();
        assertEquals(0, invite.getInt("pending"));
        assertEquals(member.getObjectId(), invite.getParseObject("member").getObjectId());
    }

    @Test
    public void logInAsAnotherUserDownloadsThatUsersKeyOrFailsWithoutIt() throws Exception {
        // The second sign-up replaces the active user, so logging in as the first user must bring
        // the first key back from the server.
        String first = signedUpUser();
        String firstKey = ToyApp.getInstance().serverProxy.getActiveUser().getSecurityKey();
        signedUpUser();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(login, R.id.txtEmail, first);
        type(login, R.id.txtPassword, PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        waitForScreen(login, ActivityMainOnline.class);
        assertEquals(firstKey, ToyApp.getInstance().serverProxy.getActiveUser().getSecurityKey());

        // Name of the first user's key file, which is deleted below.
        String keyFile = ParseQuery.getQuery("UserAudio").whereEqualTo("user", ParseUser.getCurrentUser())
                .find().get(0).getParseFile("audioFile").getName();
        // A third sign-up moves the active user away again, and the key file is then removed from
        // the backend and the SDK cache, leaving the next login nowhere to get it.
        signedUpUser();
        deleteStoredFile(keyFile);
        // The SDK tries a failed download five times, 1 to 2 s apart at first; its own knob
        // shortens the wait.
        java.lang.reflect.Method retryDelay = Class.forName("com.parse.ParseRequest")
                .getMethod("setDefaultInitialRetryDelay", long.class);
        // The method is reached by reflection; a 10 ms delay keeps the failing retries short.
        retryDelay.setAccessible(true);
        retryDelay.invoke(null, 10L);
        // The login screen still holds the first user's email and password, typed above.
        login.findViewById(R.id.btnLogin).performClick();
        // With the key missing, login ends in the no-connection alert and leaves no active user.
        dismissDialog(R.string.server_noconnection_title);
        assertNull(ToyApp.getInstance().serverProxy.getActiveUser());
        // Sets the delay back to 1000 ms for the tests that follow in the same JVM.
        retryDelay.invoke(null, 1000L);
    }

    /** Signs a new user up through the sign-up screen; the app then keeps the login. */
    static String signedUpUser() {
        String email = newEmail();
        waitForScreen(signUp(email, PASSWORD, PASSWORD), ActivityMainOnline.class);
        return email;
    }

    @Test
    public void logInFillsLastCredentialsAndRefusesWrongPasswordAndNoConnection() {
        // The login screen opens with the last signed-up user's email and password already in its
        // fields, as checked next.
        String email = signedUpUser();
        String key = ToyApp.getInstance().serverProxy.getActiveUser().getSecurityKey();

        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertEquals(email, ((EditText) login.findViewById(R.id.txtEmail)).getText().toString());
        assertEquals(PASSWORD, ((EditText) login.findViewById(R.id.txtPassword)).getText().toString());
        type(login, R.id.txtPassword, "");
        login.findViewById(R.id.btnLogin).performClick();
        // For an empty password, both the alert's message and its title are checked.
        assertEquals(login.getString(R.string.passwordmissing_msg), shadowOf(dismissDialog(R.string.passwordmissing_title)).getMessage().toString());
        // A wrong password is refused by the server and logs nobody in.
        type(login, R.id.txtPassword, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        dismissDialog(R.string.server_loginerror_title);
        assertNull(ToyApp.getInstance().serverProxy.getActiveUser());

        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, login stops at the no-connection alert; a connected Wi-Fi
        // network is then put back.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(login, R.id.txtPassword, PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        dismissDialog(R.string.server_noconnection_title);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The correct password with the network back logs in and gives the same key as at sign-up.
        login.findViewById(R.id.btnLogin).performClick();
        waitForScreen(login, ActivityMainOnline.class);
        assertEquals(key, ToyApp.getInstance().serverProxy.getActiveUser().getSecurityKey());
    }

    @Test
    public void splashLogsInWithStoredLoginOrShowsTheErrorThenOfflineMenu() {
        signedUpUser();
        // The splash logs in with the credentials stored at sign-up and goes to the online home.
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        waitForScreen(splash, ActivityMainOnline.class);

        // Overwrites the stored password; commit writes it before the next splash is built, so
        // that splash gets a login error and falls back to ActivityMain.
        ToyApp.getInstance().persist.edit().putString("pwd", "wrong").commit();
        splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        dismissDialog(R.string.server_loginerror_title);
        waitForScreen(splash, ActivityMain.class);
    }

    /**
     * Fills the email and confirmation fields of a fresh reset screen and taps the button.
     */
    private static ActivityChangePassword resetPassword(String email, String confirm) {
        ActivityChangePassword activity = Robolectric.buildActivity(ActivityChangePassword.class).setup().get();
        type(activity, R.id.txtEmail, email);
        type(activity, R.id.txtEmailConfirm, confirm);
        activity.findViewById(R.id.btnPassword).performClick();
        return activity;
    }

    @Test
    public void passwordResetChecksFieldsAndMailsTheResetLink() throws Exception {
        String email = signedUpUser();
        // Checks in turn an empty email, a confirmation that differs, and two equal but malformed
        // addresses.
        resetPassword("", email);
        dismissDialog(R.string.emailmissingfield_title);
        resetPassword(email, "x" + email);
        dismissDialog(R.string.emailmismatch_title);
        resetPassword("no-email", "no-email");
        dismissDialog(R.string.emailinvalid_title);

        // A valid request shows a success alert naming the email, closes the screen and leaves a
        // mail to that address in the backend's outbox.
        ActivityChangePassword activity = resetPassword(email, email);
        AlertDialog done = dismissDialog(R.string.passwordreset_success_title);
        assertTrue(shadowOf(done).getMessage().toString().contains(email));
        assertTrue(activity.isFinishing());
        assertTrue(outbox().contains("\"to\":\"" + email + "\""));
    }

    static String outbox() throws Exception {
        // Reads the whole outbox.jsonl that the backend writes, from TOYFI_BACKEND_DIR, or from
        // /tmp/toyfi-backend when that is unset.
        String dir = System.getenv().getOrDefault("TOYFI_BACKEND_DIR", "/tmp/toyfi-backend");
        return new String(Files.readAllBytes(Paths.get(dir, "outbox.jsonl")), "UTF-8");
    }

    @Test
    public void helpReplaysIntroductionAndOpensFaqAndPasswordScreen() {
        ActivityController<ActivityHelp> controller = Robolectric.buildActivity(ActivityHelp.class).setup();
        ActivityHelp help = controller.get();
        // The help button replays the introduction; the loop runs once per page, and input stays
        // off until that page's view is tapped.
        help.findViewById(R.id.btnHelp).performClick();
        for (int page = 0; page < TutorialMan.Tutorial.INTRODUCTION.notifyContent.length; page++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(OfflineMenuTest.inputOff(help));
            ((DialogFragment) help.getFragmentManager().findFragmentByTag("help_tag")).getView().performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After the last page, input is back on.
        assertFalse(OfflineMenuTest.inputOff(help));

        help.findViewById(R.id.btnFaq).performClick();
        Intent faq = shadowOf(help).getNextStartedActivity();
        // FAQ opens url_faq in a viewing intent, and the password button starts the reset screen.
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(help.getString(R.string.url_faq), faq.getDataString());
        help.findViewById(R.id.btnPassword).performClick();
        assertEquals(ActivityChangePassword.class.getName(), nextScreen(help));

        // A page is shown again and the activity is recreated; the help_tag fragment must come
        // back with its view.
        help.findViewById(R.id.btnHelp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("help_tag")).getView());
    }
}
