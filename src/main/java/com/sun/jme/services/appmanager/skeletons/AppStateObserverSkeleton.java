/*
 * Receives remote calls for an AppStateObserver. The only method id, 0, carries two ints for
 * handleAppEvent. The command is fully read before the local call, and then one response is
 * written: a success marker, or an exception id and the exception.
 */
package com.sun.jme.services.appmanager.skeletons;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.appmanager.AppStateObserver;

public final class AppStateObserverSkeleton
    extends BasicObjectSkeleton
{
    /**
     * Casts the inherited localObject; it fails with ClassCastException if the skeleton holds a
     * different type.
     */
    protected AppStateObserver getLocalObject() {
        return (AppStateObserver) localObject;
    }
    
    public void processNextCommand(int sessionId)
        throws CommException
    {
        commandInputStream.beginRecvCommand(sessionId);
        
        int methodId = commandInputStream.recvInt();
        switch (methodId) {
        
            // handleAppEvent: two ints, in wire order, and no return value, so success sends only
            // the marker. Any other id matches no case, and no response is written.
            case 0: {
                int handleAppEvent0Param0 = commandInputStream.recvInt();
                int handleAppEvent0Param1 = commandInputStream.recvInt();
                commandInputStream.endRecvCommand(sessionId);
                
                try {
                    getLocalObject().handleAppEvent(
                        handleAppEvent0Param0,
                        handleAppEvent0Param1
                    );
                    responseOutputStream.beginSendResponse(sessionId);
                    sendNoExceptionResponse();
                    responseOutputStream.endSendResponse(sessionId);
                } catch (Exception exceptionInstance) {
                    int exceptionClassId = getRemoteExceptionId(exceptionInstance);
                    responseOutputStream.beginSendResponse(sessionId);
                    sendExceptionResponse(exceptionClassId, exceptionInstance);
                    responseOutputStream.endSendResponse(sessionId);
                }
                break;
            }
        }
    }
    
}
