/*
 * Wraps audio for the toy as either a cached file URI or an in-memory sample, plus an arbitrary
 * extra object.
 */
package com.pelrivo.toyfimessaging.toy;

import com.pelrivo.toyfimessaging.server.CachedFileUri;
import com.pelrivo.toyfimessaging.wav.WavUtil;
import com.caldafen.audio.AudioSampleMem;

public class ToyAudioMessage {
    private CachedFileUri cachedFileUri = null;
    private AudioSampleMem audio = null;
    private Object extra = null;

    public ToyAudioMessage(CachedFileUri inCachedFileUri)
    {
        cachedFileUri = inCachedFileUri;
    }

    public ToyAudioMessage( AudioSampleMem inAudio )
    {
        audio = inAudio;
    }

    public Object getExtra()
    {
        return extra;
    }
    public void setExtra( Object extra )
    {
        this.extra = extra;
    }

    public String getUri()
    {
        // A message built from a sample has no cached file, so this returns null.
        return cachedFileUri == null ? null : cachedFileUri.toUri();
    }

    /**
     * On first call, a message built from a URI loads the WAV file and keeps the sample, so later
     * calls return the same object without reading the file again. A message built from a null
     * sample and no URI has no file to load.
     */
    public AudioSampleMem getAudioSync() {
        if ( audio == null )
        {
            audio = WavUtil.loadSync( cachedFileUri.toUri() );
        }
        return audio;
    }
}
