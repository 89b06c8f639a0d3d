/*
 * Listener for a firmware update. Progress arrives as UpdateStatus values naming the current step,
 * SEARCHING, CONNECTING or UPLOADING, with that step's progress, and onComplete gives the final
 * status.
 */
package com.pelrivo.toyfimessaging.toy;

public interface EventListenerToyTaskUpdateFirmware {
    public enum UpdateOp {
        SEARCHING,
        CONNECTING,
        UPLOADING,
    }

    public class UpdateStatus
    {
        public final UpdateOp op;
        public final float pct; // progress of this step

        /**
         * Starts the named step at progress 0.
         */
        public UpdateStatus(UpdateOp inOp )
        {
            this( inOp, 0.0f );
        }

        public UpdateStatus(UpdateOp inOp, float inPct )
        {
            op = inOp;
            pct = inPct;
        }
    }

    void onStatusUpdate(UpdateStatus status);
    void onComplete(StatusToyTask taskStatus);
}
