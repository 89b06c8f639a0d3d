package com.pelrivo.toyfimessaging;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

/**
 * The app on a host that has Bluetooth LE, as a phone does: the feature is there before ToyApp
 * creates its ToyManager.
 */
public class BleHostApp extends ToyApp {
    @Override
    public void onCreate() {
        // Must come before super.onCreate(), since ToyApp creates its ToyManager there.
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        super.onCreate();
    }
}
