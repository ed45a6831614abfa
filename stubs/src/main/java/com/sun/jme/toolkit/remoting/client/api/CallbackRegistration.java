package com.sun.jme.toolkit.remoting.client.api;

/**
 * Stand-in for the remoting library's callback registration (not here): how a callback of type
 * C is registered with and removed from a remote target of type T.
 */
public interface CallbackRegistration<C, T> {

    void registerWith(C callbackInstance, T target) throws Exception;

    void unregisterFrom(C callbackInstance, T target) throws Exception;
}
