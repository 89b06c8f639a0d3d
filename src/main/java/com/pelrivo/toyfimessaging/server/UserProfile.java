/*
 * Holds the signed-in ParseUser together with the security key and password that the login or
 * signup task settled on, for later tasks acting as that user. Fields are set only in the
 * constructor, and getEmail needs a non-null ParseUser.
 */
package com.pelrivo.toyfimessaging.server;

import com.parse.ParseUser;

public class UserProfile {
    ParseUser parseUser;
    String securityKey;
    String password;

    public UserProfile(ParseUser inParseUser, String inSecurityKey, String inPassword)
    {
        parseUser = inParseUser;
        securityKey = inSecurityKey;
        password = inPassword;
    }

    public ParseUser getParseUser()
    {
        return parseUser;
    }

    public String getSecurityKey()
    {
        return securityKey;
    }

    public String getPassword()
    {
        return password;
    }

    public String getEmail()
    {
        return parseUser.getEmail();
    }
}
