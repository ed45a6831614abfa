/*
 * Proxies each AppManagerService call as one command over the output and response streams
 * inherited from BasicObjectStub, addressed to objectId. Every method follows the same sequence:
 * begin a command, write an int selector, write the arguments in order, end the command, open the
 * response with the same command id, and read the exception slot. After that it either reads the
 * return value or rethrows the exception. Selectors run 0 through 14 in the order the methods
 * appear, and the receiver has to decode the same selector, argument order and types. Observer
 * arguments are not written by value; they are sent as the int the skeleton registry returns for
 * them.
 */
package com.sun.jme.services.appmanager.stubs;

/**
 * Remote stub for <code>AppManagerService</code>.
 **/
public final class AppManagerServiceStub
    extends com.sun.jme.remoting.BasicObjectStub
    implements com.sun.jme.services.appmanager.AppManagerService
{

    /**
     * Sends selector 0 and an int handle for the observer, and returns nothing. Only CommException
     * is declared, so an AppManagerServiceException coming back from the remote side would fall
     * through to the IllegalStateException at the end.
     */
    public void addAppStateObserver(com.sun.jme.services.appmanager.AppStateObserver observer)
        throws com.sun.jme.remoting.CommException
    {
        int __commandId;

        // The id returned here ties the whole exchange together. The same value must be passed to
        // endSendCommand, beginRecvResponse and endRecvResponse, or the response read would not be
        // paired with this command.
        __commandId = commandOutputStream.beginSendCommand(objectId);

        // The leading int selects which method the receiver runs. Renumbering or reordering these
        // selectors breaks the protocol unless the receiving dispatcher changes in step.
        commandOutputStream.sendInt(0);
        // The observer and the skeleton class are handed to the registry, and the int it returns
        // is what goes on the wire. The skeleton class is loaded by name on first use and cached
        // in the static field. Two threads racing on the first call would each load and store the
        // same class, which is harmless.
        commandOutputStream.sendInt(skeletonRegistry.getOrRegisterObjectSkeleton(observer, appStateObserverSkeletonClass == null ? (appStateObserverSkeletonClass =
classForName("com.sun.jme.services.appmanager.skeletons.AppStateObserverSkeleton")) : appStateObserverSkeletonClass));

        // Closes the outgoing command before waiting, so the request is complete before the
        // response is read.
        commandOutputStream.endSendCommand(__commandId);

        responseInputStream.beginRecvResponse(__commandId);
        
        // Returns null when the remote call succeeded, otherwise the exception it raised. It is
        // read before any return value, so the exception slot always comes first in the response.
        Exception exception = recvExceptionResponse();
        if (exception == null) {
            // With no return value to read, the response is closed straight away.
            responseInputStream.endRecvResponse(__commandId);
        } else {
            // The response is closed before rethrowing, so the stream is left in step for the next
            // call even on failure.
            responseInputStream.endRecvResponse(__commandId);

            // Rethrows only the types this signature allows: CommException first, then unchecked
            // exceptions.
            if (exception instanceof com.sun.jme.remoting.CommException) {
                throw (com.sun.jme.remoting.CommException) exception;
            }

            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }

            // Any other exception type cannot be thrown from this signature. It is replaced by an
            // IllegalStateException that carries neither its message nor the exception itself as a
            // cause.
            throw new IllegalStateException();
        }
    }

    /**
     * Selector 1 with four arguments written in parameter order: string, boolean, string, int. On
     * success it returns the int that follows the empty exception slot.
     */
    public int executeMIDletSuite(String suiteHashcode, boolean appLaunchProtection, String state, int mode)
        throws com.sun.jme.remoting.CommException, com.sun.jme.services.appmanager.AppManagerServiceException
    {
        int __commandId;

        __commandId = commandOutputStream.beginSendCommand(objectId);

        commandOutputStream.sendInt(1);
        commandOutputStream.sendString(suiteHashcode);
        commandOutputStream.sendBoolean(appLaunchProtection);
        commandOutputStream.sendString(state);
        commandOutputStream.sendInt(mode);

        commandOutputStream.endSendCommand(__commandId);

        responseInputStream.beginRecvResponse(__commandId);
        
        Exception exception = recvExceptionResponse();
        if (exception == null) {
            // The return value is read only on the success path, after the exception slot and
            // before the response is closed.
            int __returnValue = responseInputStream.recvInt();
            responseInputStream.endRecvResponse(__commandId);

            return __returnValue;
        } else {
            responseInputStream.endRecvResponse(__commandId);

            if (exception instanceof com.sun.jme.remoting.CommException) {
                throw (com.sun.jme.remoting.CommException) exception;
            }

            // This checked exception is declared here, so it is rethrown as received rather than
            // being turned into IllegalStateException.
            if (exception instanceof com.sun.jme.services.appmanager.AppManagerServiceException) {
                throw (com.sun.jme.services.appmanager.AppManagerServiceException) exception;
            }

            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }

            throw new IllegalStateException();
        }
    }

    /**
     * Selector 2 followed by pid, and an int comes back on success.
     */
    public int getAppState(int pid)
        throws com.sun.jme.remoting.CommException, com.sun.jme.services.appmanager.AppManagerServiceException
    {
        int __commandId;

        __commandId = commandOutputStream.beginSendCommand(objectId);

        commandOutputStream.sendInt(2);
        commandOutputStream.sendInt(pid);

        commandOutputStream.endSendCommand(__commandId);

        responseInputStream.beginRecvResponse(__commandId);
        
        Exception exception = recvExceptionResponse();
        if (exception == null) {
            int __returnValue = responseInputStream.recvInt();
            responseInputStream.endRecvResponse(__commandId);

            return __returnValue;
        } else {
            responseInputStream.endRecvResponse(__commandId);

            if (exception instanceof com.sun.jme.remoting.CommException) {
                throw (com.sun.jme.remoting.CommException) exception;
            }

            if (exception instanceof com.sun.jme.services.appmanager.AppManagerServiceException) {
                throw (com.sun.jme.services.appmanager.AppManagerServiceException) exception;
            }

            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }

            throw new IllegalStateException();
        }
    }

    /**
     * Selector 3 with no arguments. The array comes back as an int length followed by that many
     * strings.
     */
    public String[] getInstalledAppList()
        throws com.sun.jme.remoting.CommException, com.sun.jme.services.appmanager.AppManagerServiceException
    {
        int __commandId;

        __commandId = commandOutputStream.beginSendCommand(objectId);

        commandOutputStream.sendInt(3);

        commandOutputStream.endSendCommand(__commandId);

        responseInputStream.beginRecvResponse(__commandId);
        
        Exception exception = recvExceptionResponse();
        if (exception == null) {
            // The length prefix sizes the array. For example, a length of 2 followed by two
            // strings yields a two-element array, and 0 yields an empty array. A negative length
            // makes the allocation throw NegativeArraySizeException before the response is closed.
            int __returnLength = responseInputStream.recvInt();
            String[] __returnValue = new String[__returnLength];
            for (int i = 0; i < __returnValue.length; i++) {
                __returnValue[i] = responseInputStream.recvString();
            }
            responseInputStream.endRecvResponse(__commandId);

            return __returnValue;
        } else {
            responseInputStream.endRecvResponse(__commandId);

            if (exception instanceof com.sun.jme.remoting.CommException) {
                throw (com.sun.jme.remoting.CommException) exception;
            }

            if (exception instanceof com.sun.jme.services.appmanager.AppManagerServiceException) {
                throw (com.sun.jme.services.appmanager.AppManagerServiceException) exception;
            }

            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }

            throw new IllegalStateException();
        }
    }

    /**
     * Selector 4 with no arguments. It uses the same length-prefixed layout as the string lists,
     * but each element is read as an int.
     */
    public int[] getStorageIds()
        throws com.sun.jme.remoting.CommException, com.sun.jme.services.appmanager.AppManagerServiceException
    {
        int __commandId;

        __commandId = commandOutputStream.beginSendCommand(objectId);

        commandOutputStream.sendInt(4);

        commandOutputStream.endSendCommand(__commandId);

        responseInputStream.beginRecvResponse(__commandId);
        
        Exception exception = recvExceptionResponse();
        if (exception == null) {
            int __returnLength = responseInputStream.recvInt();
            int[] __returnValue = new int[__returnLength];
            for (int i = 0; i < __returnValue.length; i++) {
                // The elements are read in order into consecutive slots, so their order matches
                // the order in which the sender wrote them.
                __returnValue[i] = responseInputStream.recvInt();
            }
            responseInputStream.endRecvResponse(__commandId);

            return __returnValue;
        } else {
            responseInputStream.endRecvResponse(__commandId);

            if (exception instanceof com.sun.jme.remoting.CommException) {
                throw (com.sun.jme.remoting.CommException) exception;
            }

            if (exception instanceof com.sun.jme.services.appmanager.AppManagerServiceException) {
                throw (com.sun.jme.services.appmanager.AppManagerServiceException) exception;
            }

            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }

            throw new IllegalStateException();
        }
    }

    /**
     * Selector 5 with no arguments. It decodes exactly like getInstalledAppList: a length, then
     * that many strings.
     */
    public String[] getStorageNames()
        throws com.sun.jme.remoting.CommException, com.sun.jme.services.appmanager.AppManagerServiceException
    {
        int __commandId;

        __commandId = commandOutputStream.beginSendCommand(objectId);

        commandOutputStream.sendInt(5);

        commandOutputStream.endSendCommand(__commandId);

        responseInputStream.beginRecvResponse(__commandId);
        
        Exception exception = recvExceptionResponse();
        if (exception == null) {
            int __returnLength = responseInputStream.recvInt();
            String[] __returnValue = new String[__returnLength];
            for (int i = 0; i < __returnValue.length; i++) {
                __returnValue[i] = responseInputStream.recvString();
            }
            responseInputStream.endRecvResponse(__commandId);

            return __returnValue;
        } else {
            responseInputStream.endRecvResponse(__commandId);

            if (exception instanceof com.sun.jme.remoting.CommException) {
                throw (com.sun.jme.remoting.CommException) exception;
            }

            if (exception instanceof com.sun.jme.services.appmanager.AppManagerServiceException) {
                throw (com.sun.jme.services.appmanager.AppManagerServiceException) exception;
            }

            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }

            throw new IllegalStateException();
        }
    }

    /**
     * Selector 6 sends the URL string and then the boolean, and returns the int that follows the
     * empty exception slot.
     */
    public int installMIDletSuite(String suiteURL, boolean appInstallProtection)
        throws com.sun.jme.remoting.CommException, com.sun.jme.services.appmanager.AppManagerServiceException
    {
        int __commandId;

        __commandId = commandOutputStream.beginSendCommand(objectId);

        commandOutputStream.sendInt(6);
        commandOutputStream.sendString(suiteURL);
        commandOutputStream.sendBoolean(appInstallProtection);

        commandOutputStream.endSendCommand(__commandId);

        responseInputStream.beginRecvResponse(__commandId);
        
        Exception exception = recvExceptionResponse();
        if (exception == null) {
            int __returnValue = responseInputStream.recvInt();
            responseInputStream.endRecvResponse(__commandId);

            return __returnValue;
        } else {
            responseInputStream.endRecvResponse(__commandId);

            if (exception instanceof com.sun.jme.remoting.CommException) {
                throw (com.sun.jme.remoting.CommException) exception;
            }

            if (exception instanceof com.sun.jme.services.appmanager.AppManagerServiceException) {
                throw (com.sun.jme.services.appmanager.AppManagerServiceException) exception;
            }

            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }

            throw new IllegalStateException();
        }
    }

    /**
     * Selector 7 sends host and port, both as strings, and returns nothing on success.
     */
    public void launchAutotester(String host, String port)
        throws com.sun.jme.remoting.CommException, com.sun.jme.services.appmanager.AppManagerServiceException
    {
        int __commandId;

        __commandId = commandOutputStream.beginSendCommand(objectId);

        commandOutputStream.sendInt(7);
        commandOutputStream.sendString(host);
        commandOutputStream.sendString(port);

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

            if (exception instanceof com.sun.jme.services.appmanager.AppManagerServiceException) {
                throw (com.sun.jme.services.appmanager.AppManagerServiceException) exception;
            }

            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }

            throw new IllegalStateException();
        }
    }

    /**
     * Selector 8 sends the same kind of registry handle as addAppStateObserver. Because of this,
     * the receiver sees an int rather than the observer itself.
     */
    public void removeAppStateObserver(com.sun.jme.services.appmanager.AppStateObserver observer)
        throws com.sun.jme.remoting.CommException
    {
        int __commandId;

        __commandId = commandOutputStream.beginSendCommand(objectId);

        commandOutputStream.sendInt(8);
        // This shares the cached skeleton class field with addAppStateObserver, so whichever call
        // runs first performs the class load.
        commandOutputStream.sendInt(skeletonRegistry.getOrRegisterObjectSkeleton(observer, appStateObserverSkeletonClass == null ? (appStateObserverSkeletonClass =
classForName("com.sun.jme.services.appmanager.skeletons.AppStateObserverSkeleton")) : appStateObserverSkeletonClass));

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

    /**
     * Selector 9 sends an int storage id. It overloads the string version below, and on the wire
     * only the selector tells the two apart.
     */
    public void removeMIDletSuite(int storageId)
        throws com.sun.jme.remoting.CommException, com.sun.jme.services.appmanager.AppManagerServiceException
    {
        int __commandId;

        __commandId = commandOutputStream.beginSendCommand(objectId);

        commandOutputStream.sendInt(9);
        commandOutputStream.sendInt(storageId);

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

            if (exception instanceof com.sun.jme.services.appmanager.AppManagerServiceException) {
                throw (com.sun.jme.services.appmanager.AppManagerServiceException) exception;
            }

            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }

            throw new IllegalStateException();
        }
    }

    /**
     * Selector 10 sends the suite hash code as a string and otherwise behaves exactly like the int
     * overload.
     */
    public void removeMIDletSuite(String suiteHashcode)
        throws com.sun.jme.remoting.CommException, com.sun.jme.services.appmanager.AppManagerServiceException
    {
        int __commandId;

        __commandId = commandOutputStream.beginSendCommand(objectId);

        commandOutputStream.sendInt(10);
        commandOutputStream.sendString(suiteHashcode);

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

            if (exception instanceof com.sun.jme.services.appmanager.AppManagerServiceException) {
                throw (com.sun.jme.services.appmanager.AppManagerServiceException) exception;
            }

            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }

            throw new IllegalStateException();
        }
    }

    /**
     * Selector 11 sends pid, state and mode in that order. The string overload that follows uses
     * selector 12.
     */
    public void runMIDletSuite(int pid, String state, int mode)
        throws com.sun.jme.remoting.CommException, com.sun.jme.services.appmanager.AppManagerServiceException
    {
        int __commandId;

        __commandId = commandOutputStream.beginSendCommand(objectId);

        commandOutputStream.sendInt(11);
        commandOutputStream.sendInt(pid);
        commandOutputStream.sendString(state);
        commandOutputStream.sendInt(mode);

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

            if (exception instanceof com.sun.jme.services.appmanager.AppManagerServiceException) {
                throw (com.sun.jme.services.appmanager.AppManagerServiceException) exception;
            }

            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }

            throw new IllegalStateException();
        }
    }

    /**
     * Selector 12 sends the hash code string, then state and mode, and returns nothing.
     */
    public void runMIDletSuite(String suiteHashcode, String state, int mode)
        throws com.sun.jme.remoting.CommException, com.sun.jme.services.appmanager.AppManagerServiceException
    {
        int __commandId;

        __commandId = commandOutputStream.beginSendCommand(objectId);

        commandOutputStream.sendInt(12);
        commandOutputStream.sendString(suiteHashcode);
        commandOutputStream.sendString(state);
        commandOutputStream.sendInt(mode);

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

            if (exception instanceof com.sun.jme.services.appmanager.AppManagerServiceException) {
                throw (com.sun.jme.services.appmanager.AppManagerServiceException) exception;
            }

            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }

            throw new IllegalStateException();
        }
    }

    /**
     * Selector 13 sends pid and then state. The string overload uses selector 14.
     */
    public void stopMIDletSuite(int pid, String state)
        throws com.sun.jme.remoting.CommException, com.sun.jme.services.appmanager.AppManagerServiceException
    {
        int __commandId;

        __commandId = commandOutputStream.beginSendCommand(objectId);

        commandOutputStream.sendInt(13);
        commandOutputStream.sendInt(pid);
        commandOutputStream.sendString(state);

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

            if (exception instanceof com.sun.jme.services.appmanager.AppManagerServiceException) {
                throw (com.sun.jme.services.appmanager.AppManagerServiceException) exception;
            }

            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }

            throw new IllegalStateException();
        }
    }

    /**
     * Selector 14 is the highest selector in this proxy. It sends the hash code string and then
     * state.
     */
    public void stopMIDletSuite(String suiteHashcode, String state)
        throws com.sun.jme.remoting.CommException, com.sun.jme.services.appmanager.AppManagerServiceException
    {
        int __commandId;

        __commandId = commandOutputStream.beginSendCommand(objectId);

        commandOutputStream.sendInt(14);
        commandOutputStream.sendString(suiteHashcode);
        commandOutputStream.sendString(state);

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

            if (exception instanceof com.sun.jme.services.appmanager.AppManagerServiceException) {
                throw (com.sun.jme.services.appmanager.AppManagerServiceException) exception;
            }

            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }

            throw new IllegalStateException();
        }
    }

    // Skeleton class used to export observers, resolved on first use.
    static private Class appStateObserverSkeletonClass;

    /**
     * Turns a missing class into NoClassDefFoundError, which is unchecked, so the stub methods can
     * load skeleton classes without declaring ClassNotFoundException.
     */
    static private Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The error is built without a message, so the original exception is attached with
            // initCause to keep the missing class name available.
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }

}
