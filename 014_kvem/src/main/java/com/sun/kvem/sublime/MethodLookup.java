/*
 * Turns a package, class and method name sent by the caller into a method number, records the data
 * handlers for that method's parameter and return types, and replies with the number and the
 * handlers' type numbers. The number is an index into methodList and is what MethodExecution
 * passes to getMethod. The maps filled here are what getParameterHandlers and getResultHandler
 * read, so a method must be looked up before it can be executed. All of this state is static and
 * shared by every call.
 */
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

import org.apache.log4j.Logger;

/**
 * Look for a sublime method in the existing list
 */
public class MethodLookup {
    private final static Logger LOGGER = Logger.getLogger(MethodLookup.class);
    /**
     * This list only grows, so a method keeps its index as its number for as long as the class is
     * loaded.
     */
    private static List<Method> methodList = new ArrayList<Method>();
    private static Map<Method, DataHandler[]> parameterTypeMap = new HashMap<Method, DataHandler[]>();
    private static Map<Method, DataHandler> resultTypeMap = new HashMap<Method, DataHandler>();

    /**
     * Each byte becomes one char. The line ends at the first '\n' or '\r', and neither is
     * included. An end of stream before either one throws EOFException.
     */
    private static String readLine(DataInputStream is) throws IOException {
        int i;
        StringBuffer sb = new StringBuffer();
        while((i=is.read())!= '\n'){
            if(i == -1){
                throw new EOFException();
            }
            char ch = (char)i;
            if(i == '\r'){
                break;
            }
            sb.append(ch);
        }
        return sb.toString();
    }
    
    static byte[] process(byte[] inputData) throws IOException {
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(inputData));
        int callId = inputStream.readInt();
        int headerLength = inputStream.readInt();
        int bodyLength = inputStream.readInt();

        String packageName = readLine(inputStream);
        String className = readLine(inputStream);
        String methodName = readLine(inputStream);

        BufferPool.freeBuffer(inputData);

        int methodNumber = lookup(packageName, className, methodName);
        // The failure reply is the call id, a body length of 4, and the method number -1.
        if (methodNumber == -1) {
            //reply with just the invalid method number
            BufferPool.BufferDataOutputStream errorStream = BufferPool.getOutputStream(4 + 4 + 4);
            errorStream.writeInt(callId);
            errorStream.writeInt(4);
            errorStream.writeInt(methodNumber);
            return errorStream.getBuffer();
        }

        Method method = methodList.get(methodNumber);

        Class[] classes = method.getParameterTypes();
        Class resultClass = method.getReturnType();

        // This counts ints, not bytes. For example, a method with two parameters gives 5 ints: a
        // 20-byte body and a 28-byte buffer with the header.
        int resultLength = classes.length + 3;    //method number, number of types, parameter types, result type
        BufferPool.BufferDataOutputStream outputStream = BufferPool.getOutputStream(8 + 4 * resultLength);
        outputStream.writeInt(callId);
        //the number of bytes after the header (method number, number of types, parameter types, result type)
        outputStream.writeInt(4 * resultLength);    
        outputStream.writeInt(methodNumber);
        outputStream.writeInt(classes.length);

        DataHandler[] handlers = new DataHandler[classes.length];

        for (int i = 0; i < classes.length; i++) {
            handlers[i] = DataManager.getManager().getHandler(classes[i]);
        }
        // A repeated lookup of the same method replaces the stored handlers.
        parameterTypeMap.put(method, handlers);
        
        for (DataHandler handler : handlers) {
            outputStream.writeInt(handler.getTypeNumber());
        }

        DataHandler respTypeHandler = DataManager.getManager().getHandler(resultClass);
        outputStream.writeInt(respTypeHandler.getTypeNumber());
        resultTypeMap.put(method, respTypeHandler);

        return outputStream.getBuffer();
    }
    
    private static int lookup(String packageName, String className, String methodName) {
        // An empty package name means the class is in the default package.
        String qualifiedName = packageName.length() == 0 ? className : packageName+'.'+className;

        try{
            Class clazz = Class.forName(qualifiedName);
            Method method = null;
            // getMethods returns public methods, including inherited ones. Any two public static
            // methods with this name are rejected, even if their signatures differ.
            for (Method m : clazz.getMethods()) {
                if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers())) {
                    if (method != null) {
                        LOGGER.error("LIME methods cannot be overloaded: Multiple implementations of " + qualifiedName + "." + methodName);
                        return -1;
                    }
                    method = m;
                }
            }

            if (method == null) {
                LOGGER.error("LIME method '" + methodName + "' not found" + " in class '" + qualifiedName + "'");
                return -1;
            }
            // indexOf compares methods with Method.equals, so looking the same method up again
            // reuses its existing number.
            int methodNumber = methodList.indexOf(method);
            if (methodNumber == -1) {
                methodNumber = methodList.size();
                methodList.add(method);
            }
            return methodNumber;
        } catch(ClassNotFoundException cnfe) {
            LOGGER.error("LIME class '" + qualifiedName + "' not found.");
        }
        return -1;
    }

    static Method getMethod(int methodNumber) {
        // An unknown number throws IndexOutOfBoundsException from the list.
        return methodList.get(methodNumber);
    }

    static DataHandler[] getParameterHandlers(Method method) {
        // This returns null for a method that has not been looked up.
        return parameterTypeMap.get(method);
    }

    static DataHandler getResultHandler(Method method) {
        return resultTypeMap.get(method);
    }
}
