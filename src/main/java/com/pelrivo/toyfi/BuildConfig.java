package com.pelrivo.toyfi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
