package com.pelrivo.toyfimessaging.server;

import com.parse.ParseFile;
import com.parse.ParseUser;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;

/**
 * The security key is stored as a UTF-8 file in the UserAudio class.
 */
class ModelSecurity
{
    public static final String CLASSNAME = "UserAudio";

    private static final Charset CHARSET = Charset.forName("UTF-8");
    private static final String FILENAME_SUFFIX = "seckey.bin";

    public enum Field {
        USER("user"),
        FILE("audioFile");

        public String key;

        Field(String inKey) {
            key = inKey;
        }
    }

    /**
     * 64 hex digits from a secure random source, so the key can't be worked out from the user's
     * email or the time it was made.
     */
    public static String generateSecurityKey(ParseUser user) {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        final String key = String.format("%064x", new BigInteger(1, random));
        // keys are capped at 128 characters
        return key.length() > 128 ? key.substring(0, 128) : key;
    }

    /**
     * Every key file gets the same name, which is also what isSecurityKeyFile matches on.
     */
    public static String generateFileName() {
        return FILENAME_SUFFIX;
    }

    /**
     * Matches by suffix because the stored name may carry a prefix in front of the given name.
     */
    public static boolean isSecurityKeyFile(ParseFile file) {
        return file.getName().endsWith(FILENAME_SUFFIX);
    }

    /**
     * Uses a fixed UTF-8 charset so this decoding is the exact inverse of securityKeyToBytes.
     */
    public static String bytesToSecurityKey(byte[] bytes) {
        return new String(bytes, CHARSET);
    }

    public static byte[] securityKeyToBytes(String secureKey) {
        return secureKey.getBytes(CHARSET);
    }
}
