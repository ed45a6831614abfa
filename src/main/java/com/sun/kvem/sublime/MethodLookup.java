package com.sun.kvem.sublime;

import com.sun.kvem.lime.DataHandler;
import com.sun.kvem.lime.DataManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Looking up a method by class and name.  We have to remember the
 * methods that are looked up, so that they can be called later.  We
 * also remember the other properties required to call those methods.
 */
public class MethodLookup {
    /**
     * The index in this list is the method id sent back to the client. Entries are never removed,
     * so ids stay valid.
     */
    private static List methodList = new ArrayList();
    /**
     * Both maps are keyed by Method. process fills them and MethodExecution reads them.
     */
    private static Map parameterTypeMap = new HashMap();
    private static Map resultTypeMap = new HashMap();

    /**
     * Read the next line of input from the command data.
     */
    private static String readLine(DataInputStream dataInput) 
        throws IOException {
        // Each byte is taken as the char with the same value, with no multi-byte decoding.
        StringBuffer out = new StringBuffer();
        while (true) {
            int next = dataInput.read();
            // Running out of data before a line end throws EOFException, even if some characters
            // were already read.
            if (next == -1) {
                throw new EOFException();
            }
            char b = (char)next;
            // A "\r\n" pair ends the line at '\r', and the '\n' is then read as an empty next
            // line.
            if (b == '\n' || b == '\r') {
                return out.toString();
            } else {
                out.append(b);
            }
        }
    }
    
    /**
     * Execute a lookup command.
     */
    static byte[] process(byte[] commandBuffer) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(commandBuffer));
        int token = input.readInt();
         // Ignore header/length:
        input.readInt();
        input.readInt();
        String packageName = readLine(input);
        String className = readLine(input);
        String methodName = readLine(input);
            
        // The buffer is released only after all three lines have been read from it.
        BufferPool.freeBuffer(commandBuffer);
        
        int methodIndex = lookup(packageName, className, methodName);
        if (methodIndex == -1) {
            // Reply with just the invalid method index:
            BufferPool.BufferDataOutputStream errorOutput = BufferPool.getOutputStream(4+4+4);
            errorOutput.writeInt(token);
            errorOutput.writeInt(4);
            errorOutput.writeInt(methodIndex);
            return errorOutput.getBuffer();
        }
        
        // Get the method found by the query:
        Method method = (Method)methodList.get(methodIndex);
        
        // Get parameter and return types:
        Class[] parameterClasses = method.getParameterTypes();
        Class returnClass = method.getReturnType();
                    
        // Length of the reply after the token and length fields:
        // method index, parameter count, parameter types and return type.
        int length = 12 + 4*parameterClasses.length;
            
        // Token and length add 8 bytes, so two parameters give a length of 20 and a 28-byte
        // buffer.
        BufferPool.BufferDataOutputStream output = BufferPool.getOutputStream(4+4+length);
        output.writeInt(token);
        output.writeInt(length);
        output.writeInt(methodIndex);
        output.writeInt(parameterClasses.length);
            
        // Write type information for each parameter, and the return type:

        // First, get the data handlers so we don't have to keep fetching them.
        DataHandler[] parameterTypes = new DataHandler[parameterClasses.length];
        for (int i = 0; i < parameterClasses.length; i++) {
            parameterTypes[i] = DataManager.getManager().getHandler(parameterClasses[i]);
        }
        // Cached so that MethodExecution can decode arguments without fetching handlers again. A
        // repeat lookup replaces the entry.
        parameterTypeMap.put(method, parameterTypes);
        for (int i = 0; i < parameterTypes.length; i++) {
            output.writeInt(parameterTypes[i].getTypeNumber());
        }
            
        // Return type handler:
        DataHandler resultType = DataManager.getManager().getHandler(returnClass);
        output.writeInt(resultType.getTypeNumber());
        resultTypeMap.put(method, resultType);

        return output.getBuffer();
    }
        
    /**
     * Looks up the specified method in the method list.
     * Constructs the Class instance, finds the specified method by name 
     * (checking each method for the correct name, and access type -- static).
     * Finds / allocates an index (reference) to the method by storing all of
     * the methods found in {@link #methodList}. Classes and methods that are
     * not found, and overloaded methods, are reported on stderr.
     */
    private static int lookup(String packageName, String className, 
                       String methodName) {

        // An empty package name means the class name is used unqualified.
        String limeClass = packageName.length()==0 
            ? className : packageName + "." + className;
            
        try {
            Class clazz = Class.forName(limeClass);
                
            // Find the single public static method with that name:
            Method method = null;
            // getMethods returns only public methods, inherited ones included. Instance methods
            // with the name are ignored below.
            Method[] methods = clazz.getMethods();
            for (int i = 0; i < methods.length; i++) {
                Method currentMethod = methods[i];
                if (currentMethod.getName().equals(methodName)) {
                    if (Modifier.isStatic(currentMethod.getModifiers())) {
                        // Two static methods with the same name fail the lookup even when their
                        // parameters differ.
                        if (method != null) {
                            System.err.println("LIME methods cannot be overloaded: " +
                                               "Multiple implementations of " +
                                               limeClass + "." + methodName);
                            return -1;
                        } else {
                            method = currentMethod;
                        }
                    }
                }
            }
                
            if (method == null) {
                System.err.println("LIME method '" + methodName + "' not found"
                                   + " in class '" + limeClass + "'");
                return -1;
            } else {
                    
                // If the method is not already stored: store it in the list of Methods:
                int methodIndex = methodList.indexOf(method);
                if (methodIndex == -1) {
                    methodIndex = methodList.size();
                    methodList.add(method);
                }
                    
                return methodIndex;
            }
                
        } catch (ClassNotFoundException ex) {
            System.err.println("LIME class '" + limeClass + "' not found.");
            return -1;
        }
    }
        
    /**
     * An index that lookup never handed out, -1 included, throws IndexOutOfBoundsException.
     */
    static Method getMethod(int index) {
        return (Method)methodList.get(index);
    }
    
    /**
     * Returns null for a method that process has never described.
     */
    static DataHandler[] getParameterHandlers(Method method) {
        return ((DataHandler[])parameterTypeMap.get(method));
    }
    
    static DataHandler getResultHandler(Method method) {
        return ((DataHandler)resultTypeMap.get(method));
    }
}
