/*
 * Parse class name "Groups" and its column keys for group id and owner key.
 */
package com.pelrivo.toyfimessaging.server;

class ModelGroup
{
    public static final String CLASSNAME = "Groups";

    public enum Field {
        ID("groupID"),
        KEY("ownerKey");

        public String key;

        Field(String inKey) {
            key = inKey;
        }
    }
}
