/*
 * Lists the toy tasks and ties each id to the class that carries it out, kept in taskClass.
 */
package com.pelrivo.toyfimessaging.toy;

public enum IdToyTask {
    DEVICELINK( ToyTaskDeviceLink.class ),
    CONNECT( ToyTaskConnect.class ),
    SENDAUDIOMESSAGE( ToyTaskSendAudioMessage.class ),
    RECEIVEAUDIOMESSAGE( ToyTaskReceiveAudioMessage.class ),
    UPDATEFIRMWARE( ToyTaskUpdateFirmware.class )
    ;

    public Class<?> taskClass;
    IdToyTask( Class<?> inTaskClass )
    {
        taskClass = inTaskClass;
    }
}
