/*
 * Runs ODTSecurityManager calls on the side that holds the real object: processNextCommand reads a
 * method id from the command stream, reads any arguments, ends the command, calls the local object
 * and writes a response. Every response starts with a no-exception or exception marker, followed
 * by the return value or the exception data. The ids 0, 1 and 2 match the ones
 * ODTSecurityManagerStub sends for getAPIVersion, requiresPinAuthentication and verifyPin.
 */
package com.sun.midp.odd.skeletons;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.midp.odd.ODTSecurityManager;

/**
 * Handles remote invocations of ODTSecurityManager object
 */
public final class ODTSecurityManagerSkeleton
        extends BasicObjectSkeleton {
    
    /**
     * Casts the inherited localObject, so that object must implement ODTSecurityManager or every
     * command fails with ClassCastException.
     */
    protected ODTSecurityManager getLocalObject() {
        return (ODTSecurityManager) localObject;
    }
    
    /**
     * Handles one command for the given object id; the method id is read first and picks the
     * branch.
     */
    public void processNextCommand(int objectId)
            throws CommException {
        commandInputStream.beginRecvCommand(objectId);
        int methodId = commandInputStream.recvInt();
        switch (methodId) {
            case 0: {
                // The command is ended before the local call, so the input is fully read even if
                // the call throws.
                commandInputStream.endRecvCommand(objectId);
                try {
                    int commandRetVal = getLocalObject().getAPIVersion();
                    // The response is opened only after the call returns, so a failed call never
                    // leaves a half-written success response.
                    responseOutputStream.beginSendResponse(objectId);
                    sendNoExceptionResponse();
                    responseOutputStream.sendInt(commandRetVal);
                    responseOutputStream.endSendResponse(objectId);
                } catch (Exception excObj) {
                    // Any exception, checked or unchecked, is mapped to an id and sent back for
                    // the stub to rethrow.
                    int exceptionId = getRemoteExceptionId(excObj);
                    responseOutputStream.beginSendResponse(objectId);
                    sendExceptionResponse(exceptionId, excObj);
                    responseOutputStream.endSendResponse(objectId);
                }
                break;
            }
            case 1: {
                commandInputStream.endRecvCommand(objectId);
                try {
                    boolean commandRetVal = 
                            getLocalObject().requiresPinAuthentication();
                    responseOutputStream.beginSendResponse(objectId);
                    sendNoExceptionResponse();
                    responseOutputStream.sendBoolean(commandRetVal);
                    responseOutputStream.endSendResponse(objectId);
                } catch (Exception excObj) {
                    int exceptionId = getRemoteExceptionId(excObj);
                    responseOutputStream.beginSendResponse(objectId);
                    sendExceptionResponse(exceptionId, excObj);
                    responseOutputStream.endSendResponse(objectId);
                }
                break;
            }
            case 2: {
                // The PIN argument must be read before endRecvCommand, in the same order the stub
                // writes it after the method id.
                String pin = commandInputStream.recvString();
                commandInputStream.endRecvCommand(objectId);
                try {
                    boolean commandRetVal =
                            getLocalObject().verifyPin(pin);
                    responseOutputStream.beginSendResponse(objectId);
                    sendNoExceptionResponse();
                    responseOutputStream.sendBoolean(commandRetVal);
                    responseOutputStream.endSendResponse(objectId);
                } catch (Exception excObj) {
                    int exceptionId = getRemoteExceptionId(excObj);
                    responseOutputStream.beginSendResponse(objectId);
                    sendExceptionResponse(exceptionId, excObj);
                    responseOutputStream.endSendResponse(objectId);
                }
                break;
            }
        }
    }
}
