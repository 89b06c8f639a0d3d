/*
 * Single callback reporting how a toy task ended, as a StatusToyTask.
 */
package com.pelrivo.toyfimessaging.toy;

public interface EventListenerToyTask {
    public void onComplete( StatusToyTask taskStatus );
}
