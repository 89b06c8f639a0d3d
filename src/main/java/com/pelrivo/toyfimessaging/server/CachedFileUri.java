/*
 * Pairs a remote file URL with a local cache path. toUri checks the path on each call and gives a
 * file URI while the file exists, otherwise the URL.
 */
package com.pelrivo.toyfimessaging.server;

import android.net.Uri;

import java.io.File;

public class CachedFileUri
{
    private String fileUrl;
    private File cachedFilePath;

    public CachedFileUri(String inFileUrl, String inCachedFilePath) {
        fileUrl = inFileUrl;
        cachedFilePath = new File(inCachedFilePath);
    }

    public String getUrl() {
        return fileUrl;
    }

    public String toUri() {
        return cachedFilePath.exists() ? Uri.fromFile(cachedFilePath).toString() : fileUrl;
    }
}
