/*
 * Callbacks through which a ToyManager reports readiness changes and the start and end of an audio
 * notification.
 */
package com.pelrivo.toyfimessaging.toy;

import com.caldafen.audio.AudioSampleMem;

public interface EventListenerToyManager {
    public void onReadyStateChange( ToyManager sender, boolean isReady );
    public void onAudioNotificationStart( ToyManager sender );
    public void onAudioNotificationStop( ToyManager sender, boolean isLoaded, AudioSampleMem audio );
}
