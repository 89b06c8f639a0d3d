/*
 * Callback that receives the outcome of a server operation as a ServerOpStatus.
 */
package com.pelrivo.toyfimessaging.server;

public interface ServerEventListener {
    public void onComplete(ServerOpStatus status);
}
