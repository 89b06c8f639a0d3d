/*
 * Returns true only for a non-null string that Android's email address pattern matches in full.
 */
package com.pelrivo.toyfimessaging.util;

import android.util.Patterns;

public class StringUtil {
    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
