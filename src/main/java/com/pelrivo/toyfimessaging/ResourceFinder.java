/*
 * Looks up a raw resource id by its R.raw field name through reflection, raising
 * NoSuchFieldException when the name is missing or unreadable.
 */
package com.pelrivo.toyfimessaging;

import com.pelrivo.toyfi.R;

import java.lang.reflect.Field;

public class ResourceFinder {
    public static int getRawResIdByName(String resId) throws NoSuchFieldException {
        Field field = R.raw.class.getField(resId);
        try {
            return field.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        throw new NoSuchFieldException("Bad raw resource id: " + resId);
    }
}
