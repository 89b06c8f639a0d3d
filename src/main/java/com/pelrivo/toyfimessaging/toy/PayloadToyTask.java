package com.pelrivo.toyfimessaging.toy;

/**
 * Pairs a toy task's status with an optional typed result. The one-argument constructor leaves
 * result null.
 */
class PayloadToyTask<T> {
    public StatusToyTask status;
    public T result;

    public PayloadToyTask(StatusToyTask inStatus)
    {
        this( inStatus, null );
    }

    public PayloadToyTask(StatusToyTask inStatus, T inResult)
    {
        status = inStatus;
        result = inResult;
    }
}
