/*
 * Parse application id and client key, kept as constants.
 */
package com.pelrivo.toyfimessaging.server;

class ServerDef
{
    public static final String PARSE_APPID = "YOUR_PARSE_APP_ID";
    public static final String PARSE_CLIENTKEY = "YOUR_PARSE_CLIENT_KEY";
}
