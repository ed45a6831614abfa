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
 * Execute a method call in the SublimeExecutorThread.  This class
 * has functions to get the method from the command data, and then
 * invoke it.
 */
public class MethodExecution {
    /**
     * Process a byte array specifying a LIME call and return the byte array
     * for the result of that call.
     */
    static byte[] process(byte[] commandBuffer) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(commandBuffer));
        int token = input.readInt();

        // Ignore header/length:
        input.readInt();
        input.readInt();
        
        // Find the method and its parameter types:
        Method method = MethodLookup.getMethod(input.readInt());
        DataHandler[] parameterTypes =MethodLookup.getParameterHandlers(method);
        
        // Load the arguments:
        Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = parameterTypes[i].readData(input);
        }
        
        // Free buffer
        BufferPool.freeBuffer(commandBuffer);
        
        // Get a buffer for the result:
        BufferPool.BufferDataOutputStream output = BufferPool.getOutputStream(256);
        
        // Write out the return token
        output.writeInt(token);
        
        // Write out temp length
        output.writeInt(0);

        Sublime.profileMethodCallStart(method, arguments);
        Object value = null;
        try {
            value = method.invoke(null, arguments);
        } catch (IllegalAccessException iae) {
            System.err.println("LIME: Cannot access method " + method);
        } catch (InvocationTargetException ite) {
            ite.getTargetException().printStackTrace();
        } finally {
            Sublime.profileMethodCallEnd(method, arguments);
        }
        
        if (value ==  null) {
            // Special token for null return values:
            output.writeInt(LimeConstants.NULL);
        } else {
            MethodLookup.getResultHandler(method).writeData(output, value);
        }

        // Reset the length: the bytes after the token and length fields, as in lookup replies
        byte[] returnBuffer = output.getBuffer();
        int length = output.getSize() - 8;
        returnBuffer[7] = (byte)((length) & 0xFF);
        returnBuffer[6] = (byte)((length >> 8) & 0xFF);
        returnBuffer[5] = (byte)((length >> 16) & 0xFF);
        returnBuffer[4] = (byte)((length >> 24) & 0xFF);

        return returnBuffer;
    }
}
