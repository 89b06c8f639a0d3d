/*
 * Parse class name "GroupMembers" and its column keys: group, email, pending and member.
 */
package com.pelrivo.toyfimessaging.server;

class ModelGroupMember
{
    public static final String CLASSNAME = "GroupMembers";

    public enum Field {
        GROUP("group"),
        EMAIL("email"),
        PENDING("pending"),
        MEMBER("member");

        public String key;

        Field(String inKey) {
            key = inKey;
        }
    }
}
