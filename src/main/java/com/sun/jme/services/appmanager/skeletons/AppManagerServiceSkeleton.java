/*
 * Receives one remote call at a time for an AppManagerService and runs it on the local object.
 * processNextCommand opens the command for the session, reads an int method id, decodes that
 * method's arguments in a fixed order, and ends the read. Only then does it invoke the local
 * object and write a single response: a success marker followed by any return value, or an
 * exception id plus the exception. The command and response streams, the stub registry and
 * localObject are inherited fields shared by every case. AppStateObserver arguments arrive as int
 * ids and become stubs built from a class loaded once and cached statically.
 */
package com.sun.jme.services.appmanager.skeletons;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.appmanager.AppManagerService;
import com.sun.jme.services.appmanager.AppStateObserver;

/**
 * The method ids 0 to 14 are positions in the call protocol, and the order in which each case
 * reads its arguments is the order in which they must have been written on the wire.
 */
public final class AppManagerServiceSkeleton
    extends BasicObjectSkeleton
{
    /**
     * Casts the inherited localObject, so a skeleton bound to anything other than an
     * AppManagerService fails here with ClassCastException on the first call.
     */
    protected AppManagerService getLocalObject() {
        return (AppManagerService) localObject;
    }
    
    /**
     * Handles exactly one command per call. An id outside 0 to 14 matches no case, so
     * endRecvCommand is never reached and no response is written for it.
     */
    public void processNextCommand(int sessionId)
        throws CommException
    {
        commandInputStream.beginRecvCommand(sessionId);
        
        // The method id always comes first in the command and alone selects the case and thus how
        // many values are read after it.
        int methodId = commandInputStream.recvInt();
        switch (methodId) {
        
            // addAppStateObserver: the observer is sent as an int id, not as an object, and the
            // registry returns an AppStateObserver stub for that id. The ternary loads the stub
            // class on the first observer argument and reuses the cached Class afterwards.
            case 0: {
                int addAppStateObserver0ObserverId0 = commandInputStream.recvInt();
                AppStateObserver addAppStateObserver0Param0 = 
                    (AppStateObserver) stubRegistry.getOrRegisterObjectStub(
                        addAppStateObserver0ObserverId0, 
                        (appStateObserverStubClass != null)
                            ? appStateObserverStubClass
                            : (appStateObserverStubClass = loadClass("com.sun.jme.services.appmanager.stubs.AppStateObserverStub")));
                // The read is closed before the local call, so every argument has been consumed
                // from the stream before any response is begun.
                commandInputStream.endRecvCommand(sessionId);
                
                // Only Exception is caught; an Error thrown by the local object leaves
                // processNextCommand without a response.
                try {
                    getLocalObject().addAppStateObserver(addAppStateObserver0Param0);
                    responseOutputStream.beginSendResponse(sessionId);
                    // The success marker always goes out before any result value, so the receiver
                    // can read the marker first and then decide whether to read a value or an
                    // exception.
                    sendNoExceptionResponse();
                    responseOutputStream.endSendResponse(sessionId);
                } catch (Exception exceptionInstance) {
                    // Any exception from the local call is turned into an exception id and sent in
                    // place of a result, so a failing call still gets exactly one response.
                    int exceptionClassId = getRemoteExceptionId(exceptionInstance);
                    responseOutputStream.beginSendResponse(sessionId);
                    sendExceptionResponse(exceptionClassId, exceptionInstance);
                    responseOutputStream.endSendResponse(sessionId);
                }
                break;
            }
            // executeMIDletSuite: reads a String, a boolean, a String and an int in that order and
            // returns the int result after the marker.
            case 1: {
                String executeMIDletSuite1Param0 = commandInputStream.recvString();
                boolean executeMIDletSuite1Param1 = commandInputStream.recvBoolean();
                String executeMIDletSuite1Param2 = commandInputStream.recvString();
                int executeMIDletSuite1Param3 = commandInputStream.recvInt();
                commandInputStream.endRecvCommand(sessionId);
                
                try {
                    int executeMIDletSuiteResult = getLocalObject().executeMIDletSuite(
                        executeMIDletSuite1Param0,
                        executeMIDletSuite1Param1,
                        executeMIDletSuite1Param2,
                        executeMIDletSuite1Param3
                    );
                    responseOutputStream.beginSendResponse(sessionId);
                    sendNoExceptionResponse();
                    // The int result follows the success marker. On failure the catch sends no
                    // result at all, so the receiver reads the value only after a success marker.
                    responseOutputStream.sendInt(executeMIDletSuiteResult);
                    responseOutputStream.endSendResponse(sessionId);
                } catch (Exception exceptionInstance) {
                    int exceptionClassId = getRemoteExceptionId(exceptionInstance);
                    responseOutputStream.beginSendResponse(sessionId);
                    sendExceptionResponse(exceptionClassId, exceptionInstance);
                    responseOutputStream.endSendResponse(sessionId);
                }
                break;
            }
            // getAppState takes one int and answers with one int.
            case 2: {
                int getAppState2Param0 = commandInputStream.recvInt();
                commandInputStream.endRecvCommand(sessionId);
                
                try {
                    int getAppStateResult = getLocalObject().getAppState(
                        getAppState2Param0
                    );
                    responseOutputStream.beginSendResponse(sessionId);
                    sendNoExceptionResponse();
                    responseOutputStream.sendInt(getAppStateResult);
                    responseOutputStream.endSendResponse(sessionId);
                } catch (Exception exceptionInstance) {
                    int exceptionClassId = getRemoteExceptionId(exceptionInstance);
                    responseOutputStream.beginSendResponse(sessionId);
                    sendExceptionResponse(exceptionClassId, exceptionInstance);
                    responseOutputStream.endSendResponse(sessionId);
                }
                break;
            }
            // getInstalledAppList has no arguments, so the read ends right after the method id.
            case 3: {
                commandInputStream.endRecvCommand(sessionId);
                
                try {
                    String[] getInstalledAppListResult = getLocalObject().getInstalledAppList();
                    responseOutputStream.beginSendResponse(sessionId);
                    sendNoExceptionResponse();
                    // Arrays are sent as a length followed by each element; an empty array sends
                    // only 0, and {"a", "b"} sends 2, "a", "b".
                    responseOutputStream.sendInt(getInstalledAppListResult.length);
                    for (int i = 0; i < getInstalledAppListResult.length; i++) {
                        responseOutputStream.sendString(getInstalledAppListResult[i]);
                    }
                    responseOutputStream.endSendResponse(sessionId);
                } catch (Exception exceptionInstance) {
                    int exceptionClassId = getRemoteExceptionId(exceptionInstance);
                    responseOutputStream.beginSendResponse(sessionId);
                    sendExceptionResponse(exceptionClassId, exceptionInstance);
                    responseOutputStream.endSendResponse(sessionId);
                }
                break;
            }
            // getStorageIds uses the same length-prefixed form as case 3, but its elements are
            // sent as ints.
            case 4: {
                commandInputStream.endRecvCommand(sessionId);
                
                try {
                    int[] getStorageIdsResult = getLocalObject().getStorageIds();
                    responseOutputStream.beginSendResponse(sessionId);
                    sendNoExceptionResponse();
                    responseOutputStream.sendInt(getStorageIdsResult.length);
                    for (int i = 0; i < getStorageIdsResult.length; i++) {
                        responseOutputStream.sendInt(getStorageIdsResult[i]);
                    }
                    responseOutputStream.endSendResponse(sessionId);
                } catch (Exception exceptionInstance) {
                    int exceptionClassId = getRemoteExceptionId(exceptionInstance);
                    responseOutputStream.beginSendResponse(sessionId);
                    sendExceptionResponse(exceptionClassId, exceptionInstance);
                    responseOutputStream.endSendResponse(sessionId);
                }
                break;
            }
            // getStorageNames uses the same length-prefixed form, with String elements.
            case 5: {
                commandInputStream.endRecvCommand(sessionId);
                
                try {
                    String[] getStorageNamesResult = getLocalObject().getStorageNames();
                    responseOutputStream.beginSendResponse(sessionId);
                    sendNoExceptionResponse();
                    responseOutputStream.sendInt(getStorageNamesResult.length);
                    for (int i = 0; i < getStorageNamesResult.length; i++) {
                        responseOutputStream.sendString(getStorageNamesResult[i]);
                    }
                    responseOutputStream.endSendResponse(sessionId);
                } catch (Exception exceptionInstance) {
                    int exceptionClassId = getRemoteExceptionId(exceptionInstance);
                    responseOutputStream.beginSendResponse(sessionId);
                    sendExceptionResponse(exceptionClassId, exceptionInstance);
                    responseOutputStream.endSendResponse(sessionId);
                }
                break;
            }
            // installMIDletSuite: a String and a boolean in, an int result out.
            case 6: {
                String installMIDletSuite6Param0 = commandInputStream.recvString();
                boolean installMIDletSuite6Param1 = commandInputStream.recvBoolean();
                commandInputStream.endRecvCommand(sessionId);
                
                try {
                    int installMIDletSuiteResult = getLocalObject().installMIDletSuite(
                        installMIDletSuite6Param0,
                        installMIDletSuite6Param1
                    );
                    responseOutputStream.beginSendResponse(sessionId);
                    sendNoExceptionResponse();
                    responseOutputStream.sendInt(installMIDletSuiteResult);
                    responseOutputStream.endSendResponse(sessionId);
                } catch (Exception exceptionInstance) {
                    int exceptionClassId = getRemoteExceptionId(exceptionInstance);
                    responseOutputStream.beginSendResponse(sessionId);
                    sendExceptionResponse(exceptionClassId, exceptionInstance);
                    responseOutputStream.endSendResponse(sessionId);
                }
                break;
            }
            // launchAutotester: two Strings in and no return value, so a successful response is
            // only the marker.
            case 7: {
                String launchAutotester7Param0 = commandInputStream.recvString();
                String launchAutotester7Param1 = commandInputStream.recvString();
                commandInputStream.endRecvCommand(sessionId);
                
                try {
                    getLocalObject().launchAutotester(
                        launchAutotester7Param0,
                        launchAutotester7Param1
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
            // removeAppStateObserver resolves its observer id through the same registry call and
            // cached stub class as case 0. Which stub is passed to the local object therefore
            // depends on how the registry maps ids.
            case 8: {
                int removeAppStateObserver8ObserverId0 = commandInputStream.recvInt();
                AppStateObserver removeAppStateObserver8Param0 = 
                    (AppStateObserver) stubRegistry.getOrRegisterObjectStub(
                        removeAppStateObserver8ObserverId0, 
                        (appStateObserverStubClass != null)
                            ? appStateObserverStubClass
                            : (appStateObserverStubClass = loadClass("com.sun.jme.services.appmanager.stubs.AppStateObserverStub")));
                commandInputStream.endRecvCommand(sessionId);
                
                try {
                    getLocalObject().removeAppStateObserver(removeAppStateObserver8Param0);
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
            // Ids 9 and 10 are two overloads of removeMIDletSuite. Id 9 reads an int, and Java
            // picks the overload from the static type of the decoded argument.
            case 9: {
                int removeMIDletSuite9Param0 = commandInputStream.recvInt();
                commandInputStream.endRecvCommand(sessionId);
                
                try {
                    getLocalObject().removeMIDletSuite(
                        removeMIDletSuite9Param0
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
            // Id 10 is the String overload of removeMIDletSuite; the id alone tells the receiver
            // which value type to read.
            case 10: {
                String removeMIDletSuite10Param0 = commandInputStream.recvString();
                commandInputStream.endRecvCommand(sessionId);
                
                try {
                    getLocalObject().removeMIDletSuite(
                        removeMIDletSuite10Param0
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
            // Ids 11 and 12 are runMIDletSuite overloads. Id 11 reads an int first, then a String
            // and an int.
            case 11: {
                int runMIDletSuite11Param0 = commandInputStream.recvInt();
                String runMIDletSuite11Param1 = commandInputStream.recvString();
                int runMIDletSuite11Param2 = commandInputStream.recvInt();
                commandInputStream.endRecvCommand(sessionId);
                
                try {
                    getLocalObject().runMIDletSuite(
                        runMIDletSuite11Param0,
                        runMIDletSuite11Param1,
                        runMIDletSuite11Param2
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
            // Id 12 is the String overload of runMIDletSuite: String, String, int.
            case 12: {
                String runMIDletSuite12Param0 = commandInputStream.recvString();
                String runMIDletSuite12Param1 = commandInputStream.recvString();
                int runMIDletSuite12Param2 = commandInputStream.recvInt();
                commandInputStream.endRecvCommand(sessionId);
                
                try {
                    getLocalObject().runMIDletSuite(
                        runMIDletSuite12Param0,
                        runMIDletSuite12Param1,
                        runMIDletSuite12Param2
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
            // Ids 13 and 14 are stopMIDletSuite overloads. Id 13 reads an int and then a String.
            case 13: {
                int stopMIDletSuite13Param0 = commandInputStream.recvInt();
                String stopMIDletSuite13Param1 = commandInputStream.recvString();
                commandInputStream.endRecvCommand(sessionId);
                
                try {
                    getLocalObject().stopMIDletSuite(
                        stopMIDletSuite13Param0,
                        stopMIDletSuite13Param1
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
            // Id 14 is the stopMIDletSuite overload that takes two Strings.
            case 14: {
                String stopMIDletSuite14Param0 = commandInputStream.recvString();
                String stopMIDletSuite14Param1 = commandInputStream.recvString();
                commandInputStream.endRecvCommand(sessionId);
                
                try {
                    getLocalObject().stopMIDletSuite(
                        stopMIDletSuite14Param0,
                        stopMIDletSuite14Param1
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
    
    /** Stub class for AppStateObserver parameters, loaded on first use. */
    static Class appStateObserverStubClass;

    /**
     * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError that keeps the original as
     * its cause. It is called before the try blocks in cases 0 and 8, so the error leaves
     * processNextCommand before endRecvCommand and before any response is written.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // initCause returns Throwable, hence the cast back to NoClassDefFoundError before
            // throwing.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
    
}
