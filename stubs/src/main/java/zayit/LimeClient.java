package zayit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device VM's side of the LIME transport (the native zayit/kwrapper VM is not
 * here). It speaks the protocol of com.sun.kvem.lime.LimeImpl: on the command port an int 1
 * followed by the lines package, class and method looks a public static bridge method up and
 * answers its index, parameter count, parameter type numbers and result type number; an int 2,
 * the index and the arguments call it, answered by the result (and a byte 13 in synchronous
 * mode). The emulator writes one byte on the event port for each event it queues.
 */
public class LimeClient {

    private static final int LOOKUP = 1;
    private static final int COMMAND = 2;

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
     * Calls the public static method of the emulator class (full name) with the arguments and
     * returns its result: Integer, Long, Boolean, Character, Double, String or an array, null for
     * void.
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
        Object result = m.resultType == 0 ? null : read(m.resultType);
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

    /** Writes the value in the wire form of the type number (0x10 marks an array). */
    private void write(int type, Object value) throws IOException {
        switch (type) {
        case 1: case 2: case 3: case 5: case 6:
            out.writeInt(scalar(value));
            return;
        case 4:
            out.writeLong(((Number) value).longValue());
            return;
        case 7: case 8:
            out.writeDouble(((Number) value).doubleValue());
            return;
        }
        if (value instanceof String) {
            value = ((String) value).toCharArray();
        }
        if (value == null) {
            out.writeInt(-1);
            return;
        }
        int length = Array.getLength(value);
        out.writeInt(length);
        for (int i = 0; i < length; i++) {
            Object element = Array.get(value, i);
            switch (type & 0xF) {
            case 1: out.writeByte(((Byte) element).byteValue()); break;
            case 2: out.writeShort(((Short) element).shortValue()); break;
            case 4: out.writeLong(((Long) element).longValue()); break;
            case 5: out.writeChar(((Character) element).charValue()); break;
            default: out.writeInt(scalar(element)); break;
            }
        }
    }

    private static int scalar(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        } else if (value instanceof Character) {
            return ((Character) value).charValue();
        }
        return ((Number) value).intValue();
    }

    /** Reads a value in the wire form of the type number; a null result comes as length -1. */
    private Object read(int type) throws IOException {
        switch (type) {
        case 1: case 2: case 3:
            return new Integer(in.readInt());
        case 4:
            return new Long(in.readLong());
        case 5:
            return new Character((char) in.readInt());
        case 6:
            return Boolean.valueOf(in.readInt() != 0);
        case 7: case 8:
            return new Double(in.readDouble());
        }
        int length = in.readInt();
        if (length == -1) {
            return null;
        }
        switch (type & 0xF) {
        case 1: {
            byte[] a = new byte[length];
            in.readFully(a);
            return a;
        }
        case 2: {
            short[] a = new short[length];
            for (int i = 0; i < length; i++) a[i] = in.readShort();
            return a;
        }
        case 4: {
            long[] a = new long[length];
            for (int i = 0; i < length; i++) a[i] = in.readLong();
            return a;
        }
        case 5: {
            char[] a = new char[length];
            for (int i = 0; i < length; i++) a[i] = in.readChar();
            // Strings and char arrays share a type number; callers take the one they asked for.
            return new String(a);
        }
        case 6: {
            boolean[] a = new boolean[length];
            for (int i = 0; i < length; i++) a[i] = in.readInt() != 0;
            return a;
        }
        default: {
            int[] a = new int[length];
            for (int i = 0; i < length; i++) a[i] = in.readInt();
            return a;
        }
        }
    }
}
