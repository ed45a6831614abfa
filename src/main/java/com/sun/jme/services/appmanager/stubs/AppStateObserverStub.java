/*
 * Proxies AppStateObserver.handleAppEvent as one command addressed to objectId: selector 0, pid,
 * then appState. It waits for the matching response and rethrows a CommException or
 * RuntimeException, replacing any other exception with IllegalStateException.
 */
package com.sun.jme.services.appmanager.stubs;

/**
 * Remote stub for <code>AppStateObserver</code>.
 **/
public final class AppStateObserverStub
    extends com.sun.jme.remoting.BasicObjectStub
    implements com.sun.jme.services.appmanager.AppStateObserver
{

    public void handleAppEvent(int pid, int appState)
        throws com.sun.jme.remoting.CommException
    {
        int __commandId;

        __commandId = commandOutputStream.beginSendCommand(objectId);

        // The receiving side reads the two ints after this selector in the same order.
        commandOutputStream.sendInt(0);
        commandOutputStream.sendInt(pid);
        commandOutputStream.sendInt(appState);

        commandOutputStream.endSendCommand(__commandId);

        responseInputStream.beginRecvResponse(__commandId);
        
        Exception exception = recvExceptionResponse();
        if (exception == null) {
            responseInputStream.endRecvResponse(__commandId);
        } else {
            responseInputStream.endRecvResponse(__commandId);

            if (exception instanceof com.sun.jme.remoting.CommException) {
                throw (com.sun.jme.remoting.CommException) exception;
            }

            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }

            throw new IllegalStateException();
        }
    }

}
