/*
 * Column keys added to the Parse user: display name, group, key and owner status.
 */
package com.pelrivo.toyfimessaging.server;

enum ParseUserExtendedField {
    DISPLAYNAME("displayName"),
    GROUP("group"),
    KEY("key"),
    ISOWNER("isOwner");

    public String key;

    ParseUserExtendedField(String inKey) {
        key = inKey;
    }
}
