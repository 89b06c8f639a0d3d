/*
 * Keeps an in-memory list of friends looked up by email, and stores it as JSON under one key in
 * the app's shared preferences using Gson. load replaces the list with the stored one, and save
 * writes the whole list back. updateFriend changes only memory, so save must follow for a change
 * to last. getFriends returns a new list, but the FriendInfo entries in it are the same objects.
 */
package com.pelrivo.toyfimessaging.friends;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrivo.toyfimessaging.ToyApp;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FriendMan {
    private static final String PREFSKEY_FRIENDS = "friends";

    private List<FriendInfo> friends;

    public FriendMan() {
        friends = new ArrayList<FriendInfo>();
    }

    public List<FriendInfo> getFriends() {
        return new ArrayList<FriendInfo>(friends);
    }

    public FriendInfo getFriendByEmail(String username) {
        for (FriendInfo friendInfo : friends) {
            // The match is exact and case-sensitive, and the first hit wins.
            if (friendInfo.getEmail().equals(username)) {
                return friendInfo;
            }
        }

        return null;
    }

    public FriendInfo updateFriend(String email, String nickName) {
        FriendInfo friendInfo = null;

        // An empty email adds nothing and returns null.
        if (!email.isEmpty()) {

            friendInfo = getFriendByEmail(email);
            if (friendInfo != null) {
                friendInfo.setNickName(nickName);
            } else {
                friendInfo = new FriendInfo(email, nickName);
                // Looking the email up first means each email gets at most one entry.
                friends.add(friendInfo);
            }
        }

        return friendInfo;
    }

    public void load() {
        String friendsJson = ToyApp.getInstance().persist.getString(PREFSKEY_FRIENDS, "");
        if (!friendsJson.isEmpty()) {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<FriendInfo>>(){}.getType();
            // The stored list replaces the in-memory one, including any entries not yet saved.
            friends = gson.fromJson(friendsJson, listType);
        }
    }

    public void save() {
        Gson gson = new Gson();
        String friendsJson = gson.toJson(friends);
        if (!friendsJson.isEmpty()) {
            SharedPreferences.Editor prefsEdit = ToyApp.getInstance().persist.edit();
            prefsEdit.putString(PREFSKEY_FRIENDS, friendsJson);
            prefsEdit.commit();
        }
    }
}
