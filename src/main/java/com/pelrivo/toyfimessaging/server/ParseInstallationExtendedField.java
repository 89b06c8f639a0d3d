/*
 * Column keys added to the Parse installation: user and locale code.
 */
package com.pelrivo.toyfimessaging.server;

enum ParseInstallationExtendedField {
    USER("user"),
    LOCALE("localeCode");

    public String key;

    ParseInstallationExtendedField(String inKey) {
        key = inKey;
    }
}
