package com.pelrivo.toyfimessaging.friends;

/**
 * A friend invited by email; FriendMan keeps the list as JSON.
 */
public class FriendInfo {
    /**
     * The email has no setter; only the nickname can change after construction.
     */
    private String email;
    private String nickName;

    public FriendInfo(String inEmail, String inNickName) {
        email = inEmail;
        nickName = inNickName;
    }

    public String getEmail() {
        return email;
    }

    public void setNickName(String inNickName) {
        nickName = inNickName;
    }
}
