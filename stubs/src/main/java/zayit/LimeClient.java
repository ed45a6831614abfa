package zayit;

import com.sun.kvem.lime.DataManager;
import com.sun.kvem.lime.LimeConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device VM's side of the LIME transport (the native zayit/kwrapper VM is not
 * here). It speaks the protocol of com.sun.kvem.lime.LimeImpl: on the command port an int 1
 * followed by the lines package, class and method looks a public static bridge method up and
 * answers its index, parameter count, parameter type numbers and result type number; an int 2,
 * the index and the arguments call it, answered by the result (and a byte 13 in synchronous
 * mode); values travel in the forms of LimeImpl's own data handlers (DataManager). The emulator writes one byte on the event port for each event it queues.
 */
public class LimeClient implements LimeConstants {

    private final Socket commandSocket;
    private final Socket eventSocket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final InputStream events;
    private final boolean synchronous;

    /** Watches the calls (device VM options -monitormemory, -jprof). */
    Monitor monitor;

    /** Looked-up methods by "class.method". */
    private final Map methods = new HashMap();

    private static class BridgeMethod {
        int index;
        int[] parameterTypes;
        int resultType;
    }

    public LimeClient(String host, int commandPort, int eventPort, boolean synchronous)
            throws IOException {
        this.synchronous = synchronous;
        // The emulator accepts the event connection before any command connection.
        eventSocket = new Socket(host, eventPort);
        events = eventSocket.getInputStream();
        commandSocket = new Socket(host, commandPort);
        commandSocket.setTcpNoDelay(true);
        in = new DataInputStream(new BufferedInputStream(commandSocket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(commandSocket.getOutputStream()));
    }

    /**
     * Calls the public static method of the emulator class (full name) with the arguments (each
     * of the parameter's boxed type: Integer for int, Long for long...) and returns its result,
     * boxed the same way (a String for a char array), null for void.
     */
    public synchronized Object call(String className, String methodName, Object... args)
            throws IOException {
        if (monitor == null) {
            return invoke(className, methodName, args);
        }
        monitor.enter(className, methodName, Monitor.parameters(args));
        try {
            return invoke(className, methodName, args);
        } finally {
            monitor.exit();
        }
    }

    private Object invoke(String className, String methodName, Object[] args) throws IOException {
        BridgeMethod m = lookup(className, methodName);
        out.writeInt(COMMAND);
        out.writeInt(m.index);
        for (int i = 0; i < m.parameterTypes.length; i++) {
            write(m.parameterTypes[i], args[i]);
        }
        out.flush();
        Object result = read(m.resultType);
        if (synchronous) {
            in.readByte();
        }
        return result;
    }

    private BridgeMethod lookup(String className, String methodName) throws IOException {
        String key = className + "." + methodName;
        BridgeMethod m = (BridgeMethod) methods.get(key);
        if (m == null) {
            int dot = className.lastIndexOf('.');
            out.writeInt(LOOKUP);
            out.writeBytes(className.substring(0, dot) + "\n" + className.substring(dot + 1)
                           + "\n" + methodName + "\n");
            out.flush();
            m = new BridgeMethod();
            m.index = in.readInt();
            if (m.index < 0) {
                throw new IOException("No LIME method " + key);
            }
            m.parameterTypes = new int[in.readInt()];
            for (int i = 0; i < m.parameterTypes.length; i++) {
                m.parameterTypes[i] = in.readInt();
            }
            m.resultType = in.readInt();
            methods.put(key, m);
        }
        return m;
    }

    /**
     * Waits for the next event notice; false when the emulator has closed the connection.
     */
    public boolean waitForEvent() throws IOException {
        return events.read() != -1;
    }

    public void close() throws IOException {
        commandSocket.close();
        eventSocket.close();
    }

    /**
     * Writes the argument as the emulator's LIME data handler of the type number reads it; a null
     * array or string as length -1.
     */
    private void write(int type, Object value) throws IOException {
        DataManager data = DataManager.getManager();
        if (type < 0x10) {
            data.getHandler(type).writeData(out, value);
        } else if (value == null) {
            out.writeInt(-1);
        } else {
            // by class: byte and char arrays share their numbers with the buffer types and String
            data.getHandler(value.getClass()).writeData(out, value);
        }
    }

    /**
     * Reads a result as the emulator's LIME data handler of the type number writes it: a byte
     * array or a String for the numbers the buffer types share.
     */
    private Object read(int type) throws IOException {
        DataManager data = DataManager.getManager();
        return (type == 0x11 ? data.getHandler(byte[].class)
                : type == 0x15 ? data.getHandler(String.class) : data.getHandler(type)).readData(in);
    }
}
