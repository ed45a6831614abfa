/*
 * Runs one remote call: it reads the call id, two length fields, a method number and the
 * parameters from the request, invokes the matching static method by reflection, and returns a
 * reply holding the call id, the body length and the encoded result. The method number and the
 * parameter and result handlers come from MethodLookup, so the method must have been looked up
 * first.
 */
package com.sun.kvem.sublime;

import com.sun.kvem.Sublime;
import com.sun.kvem.lime.DataHandler;
import com.sun.kvem.lime.LimeConstants;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Execute sublime method call
 */
public class MethodExecution {
    
    static byte[] process(byte[] inputData) throws IOException {
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(inputData));
        int callId = inputStream.readInt();
        // Both length fields are read only to move the stream on to the method number; neither is
        // used afterwards.
        int headerLength = inputStream.readInt();
        int bodyLength = inputStream.readInt();
        Method method = MethodLookup.getMethod(inputStream.readInt());
        DataHandler[] handlers = MethodLookup.getParameterHandlers(method);
        Object[] params = new Object[handlers.length];
        for (int i = 0; i < params.length; i++) {
            // Each handler reads its value from the stream, in parameter order, so the handler
            // order must match the order in which the caller wrote the values.
            params[i] =  handlers[i].readData(inputStream);
        }
        // The request buffer goes back to the pool only after every parameter has been decoded,
        // because the stream reads directly from it.
        BufferPool.freeBuffer(inputData);

        BufferPool.BufferDataOutputStream outputStream = BufferPool.getOutputStream(256);
        outputStream.writeInt(callId);
        // This is a placeholder for the body length, which is patched below once the result size
        // is known.
        outputStream.writeInt(0);
        
        try {
            Sublime.profileMethodCallStart(method, params);
            // The target is null because lookup only registers static methods.
            Object retval = method.invoke(null, params);
            DataHandler resultHandler = MethodLookup.getResultHandler(method);
            resultHandler.writeData(outputStream, retval);
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
            // the caller still reads a result: null
            outputStream.writeInt(LimeConstants.NULL);
        } catch (IllegalAccessException iae) {
            System.err.println("LIME: Cannot access method " + method); 
        } finally {
            Sublime.profileMethodCallEnd(method, params);
        }
        byte[] bytes = outputStream.getBuffer();
        
        //write in length
        int intLength = outputStream.getSize() - 8;
        bytes[7] = (byte) ((intLength >> 0) & 0xFF);
        bytes[6] = (byte) ((intLength >> 8) & 0xFF);
        bytes[5] = (byte) ((intLength >> 16) & 0xFF);
        bytes[4] = (byte) ((intLength >> 24) & 0xFF);
        
        return bytes;
    }
}
