/*
 * Client-side proxy that sends each ODTSecurityManager call to a remote skeleton. Each method
 * opens a command for objectId, writes its method id (0, 1 or 2) and any arguments, ends the
 * command, then reads the response tied to the command id that beginSendCommand returned. The
 * response gives either a return value or an exception. A CommException or RuntimeException is
 * rethrown as received; any other exception type becomes IllegalStateException, because the
 * interface declares only CommException.
 */
package com.sun.midp.odd.stubs;

import com.sun.jme.remoting.BasicObjectStub;
import com.sun.jme.remoting.CommException;
import com.sun.midp.odd.ODTSecurityManager;

public final class ODTSecurityManagerStub
    extends BasicObjectStub
    implements ODTSecurityManager {
    
    public int getAPIVersion() throws CommException {
        int methodId = 0;
        // The returned commandId, not objectId, is what pairs this request with its response
        // below.
        int commandId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(methodId);
        commandOutputStream.endSendCommand(commandId);
        responseInputStream.beginRecvResponse(commandId);
        // A null result means the skeleton sent its no-exception marker, so the return value
        // follows next in the stream.
        Exception remoteException = recvExceptionResponse();
        if (remoteException == null) {
            int retVal = responseInputStream.recvInt();
            responseInputStream.endRecvResponse(commandId);
            return retVal;
        } else {
            // The response is ended before throwing, so the stream is left at a clean boundary for
            // the next call.
            responseInputStream.endRecvResponse(commandId);
            if (remoteException instanceof CommException) {
                throw (CommException) remoteException;
            } else if (remoteException instanceof RuntimeException) {
                throw (RuntimeException) remoteException;
            } else {
                // Reached for a checked exception other than CommException, which this method
                // cannot declare.
                throw new IllegalStateException();
            }
        }
    }
    
    public boolean requiresPinAuthentication()
            throws CommException {
        int methodId = 1;
        int commandId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(methodId);
        commandOutputStream.endSendCommand(commandId);
        responseInputStream.beginRecvResponse(commandId);
        Exception remoteException = recvExceptionResponse();
        if (remoteException == null) {
            boolean retVal = responseInputStream.recvBoolean();
            responseInputStream.endRecvResponse(commandId);
            return retVal;
        } else {
            responseInputStream.endRecvResponse(commandId);
            if (remoteException instanceof CommException) {
                throw (CommException) remoteException;
            } else if (remoteException instanceof RuntimeException) {
                throw (RuntimeException) remoteException;
            } else {
                throw new IllegalStateException();
            }
        }
    }
    
    public boolean verifyPin(String pin)
            throws CommException {
        int methodId = 2;
        int commandId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(methodId);
        // The PIN is written after the method id, the same order in which the skeleton reads it
        // for method id 2.
        commandOutputStream.sendString(pin);
        commandOutputStream.endSendCommand(commandId);
        responseInputStream.beginRecvResponse(commandId);
        Exception remoteException = recvExceptionResponse();
        if (remoteException == null) {
            // On success the skeleton sends one boolean: true if the PIN is accepted.
            boolean retVal = responseInputStream.recvBoolean();
            responseInputStream.endRecvResponse(commandId);
            return retVal;
        } else {
            responseInputStream.endRecvResponse(commandId);
            if (remoteException instanceof CommException) {
                throw (CommException) remoteException;
            } else if (remoteException instanceof RuntimeException) {
                throw (RuntimeException) remoteException;
            } else {
                throw new IllegalStateException();
            }
        }
    }
}
