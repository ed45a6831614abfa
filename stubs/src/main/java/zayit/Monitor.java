package zayit;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device VM's memory monitor and profiler (the VM options -monitormemory and
 * -jprof file). It watches the stand-in itself (its main thread): the methods it enters and leaves and the arrays it
 * makes (the characters it draws, the events it fetches). With -monitormemory it reports them to
 * com.sun.kvem.memorymon.MemoryListener on the port MemoryListener.startListening gives: batches
 * of an int command count, an int length and the commands (INIT heap size; ALLOCATE_OBJECT,
 * FREE_OBJECT, ENTER_METHOD, EXIT_METHOD). What it made is garbage once its method has returned;
 * the garbage is freed when the heap is full or the emulator asks for a collection. With -jprof it
 * writes the call graph (count and nanoseconds as cycles of each method under its caller) in the
 * profiler's text form when the run ends.
 */
class Monitor {

    static final int INIT = 0, ALLOCATE_OBJECT = 1, FREE_OBJECT = 2, ENTER_METHOD = 3,
        EXIT_METHOD = 4;
    /** The stand-in runs one thread. */
    static final int THREAD = 1;
    /** Object header and array length, in bytes, of an array. */
    static final int ARRAY_HEADER = 8;
    /** The largest batch MemoryListener takes. */
    static final int MAX_BATCH = 65536;

    /** A method under its caller: its calls and their time. */
    static class Call {
        final Call caller;
        final String name;
        final Map callees = new LinkedHashMap();
        int count;
        long nanos;
        long started;

        Call(Call caller, String name) {
            this.caller = caller;
            this.name = name;
        }

        long calleeNanos() {
            long n = 0;
            for (Iterator i = callees.values().iterator(); i.hasNext();) {
                n += ((Call) i.next()).nanos;
            }
            return n;
        }
    }

    private final int heapSize;
    private final String profileFile;
    private Socket memorySocket;
    private DataOutputStream memory;
    private final ByteArrayOutputStream batch = new ByteArrayOutputStream();
    private final DataOutputStream batchOut = new DataOutputStream(batch);
    private int commands;
    private int used;
    private int nextObject = 1;
    private final Map classIds = new HashMap();
    private final Map methodIds = new HashMap();
    /** {objectId, classId, size} of the objects nothing uses any more. */
    private final List garbage = new ArrayList();
    /** Objects made in each running method, innermost last. */
    private final List made = new ArrayList();
    private final Call root = new Call(null, "<root>");
    private Call current = root;
    /** The VM's thread, the one watched. */
    private final Thread thread = Thread.currentThread();

    Monitor(int heapSize, String profileFile) {
        this.heapSize = heapSize;
        this.profileFile = profileFile;
    }

    /** Connects to the memory monitor of the emulator and reports the heap size. */
    void monitorMemory(int port) throws IOException {
        memorySocket = new Socket("127.0.0.1", port);
        memory = new DataOutputStream(memorySocket.getOutputStream());
        command(INIT);
        batchOut.writeInt(heapSize);
        flush();
    }

    /** Stops the memory reports (the monitor window was closed). */
    void stopMemory() throws IOException {
        if (memory != null) {
            memorySocket.close();
            memory = null;
        }
    }

    private void command(int command) throws IOException {
        if (batch.size() > MAX_BATCH - 600) {
            flush();
        }
        commands++;
        batchOut.writeInt(command);
    }

    private void writeName(String name) throws IOException {
        byte[] bytes = name.getBytes("UTF8");
        batchOut.writeInt(bytes.length);
        batchOut.write(bytes);
    }

    /** Sends the commands of the batch. */
    void flush() throws IOException {
        if (memory != null && commands > 0) {
            memory.writeInt(commands);
            memory.writeInt(batch.size());
            batch.writeTo(memory);
            memory.flush();
        }
        batch.reset();
        commands = 0;
    }

    private static int id(Map ids, String name) {
        Integer id = (Integer) ids.get(name);
        if (id == null) {
            id = new Integer(ids.size() + 1);
            ids.put(name, id);
        }
        return id.intValue();
    }

    /**
     * The method of the class (full name) is called with the parameters (JVM descriptor, such as
     * "([I)").
     */
    void enter(String className, String methodName, String parameters) throws IOException {
        if (Thread.currentThread() != thread) {
            return;
        }
        String method = className + "." + methodName;
        Call call = (Call) current.callees.get(method);
        if (call == null) {
            call = new Call(current, method);
            current.callees.put(method, call);
        }
        call.count++;
        call.started = System.nanoTime();
        current = call;
        made.add(new ArrayList());
        if (memory != null) {
            command(ENTER_METHOD);
            batchOut.writeInt(id(methodIds, method));
            writeName(className.replace('.', '/') + "." + methodName + parameters);
            batchOut.writeInt(THREAD);
        }
    }

    void exit() throws IOException {
        if (Thread.currentThread() != thread) {
            return;
        }
        current.nanos += System.nanoTime() - current.started;
        garbage.addAll((List) made.remove(made.size() - 1));
        if (memory != null) {
            command(EXIT_METHOD);
            batchOut.writeInt(id(methodIds, current.name));
            batchOut.writeInt(THREAD);
        }
        current = current.caller;
        if (current == root || current.caller == root) {
            flush();
        }
    }

    /** The JVM descriptor of the parameters the arguments are given for. */
    static String parameters(Object[] args) {
        StringBuffer d = new StringBuffer("(");
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            d.append(a instanceof Integer ? "I" : a instanceof Long ? "J" : a instanceof Boolean ? "Z"
                     : a instanceof Character ? "C" : a instanceof Double ? "D"
                     : a instanceof String ? "Ljava/lang/String;" : a instanceof char[] ? "[C"
                     : a instanceof int[] ? "[I" : a instanceof short[] ? "[S"
                     : a instanceof byte[] ? "[B" : "Ljava/lang/Object;");
        }
        return d.append(")").toString();
    }

    /** An array of the given element size and length made in the running method. */
    void allocate(String className, int elementSize, int length) throws IOException {
        if (Thread.currentThread() != thread) {
            return;
        }
        int size = ARRAY_HEADER + elementSize * length;
        if (used + size > heapSize) {
            collect();
        }
        int[] object = {nextObject++, id(classIds, className), size};
        used += size;
        ((List) made.get(made.size() - 1)).add(object);
        if (memory != null) {
            command(ALLOCATE_OBJECT);
            batchOut.writeInt(object[0]);
            batchOut.writeInt(object[1]);
            writeName(className);
            batchOut.writeInt(size);
            batchOut.writeInt(THREAD);
        }
    }

    /** Frees the garbage. */
    void collect() throws IOException {
        for (Iterator i = garbage.iterator(); i.hasNext();) {
            int[] object = (int[]) i.next();
            used -= object[2];
            if (memory != null) {
                command(FREE_OBJECT);
                batchOut.writeInt(object[0]);
                batchOut.writeInt(object[1]);
                batchOut.writeInt(object[2]);
            }
        }
        garbage.clear();
    }

    /**
     * Writes the call graph for the profiler: a header line (the columns and the totals), then a
     * line a method under its caller, callers first: index, caller index (-1 at the top), depth,
     * name, count, its own cycles, msec and percent, with its callees cycles, msec and percent,
     * and per call: cycles, msec, with callees cycles and msec.
     */
    void writeProfile() throws IOException {
        if (profileFile == null) {
            return;
        }
        List calls = new ArrayList();
        list(root, calls);
        long total = 0;
        int count = 0;
        for (Iterator i = root.callees.values().iterator(); i.hasNext();) {
            total += ((Call) i.next()).nanos;
        }
        for (int i = 0; i < calls.size(); i++) {
            count += ((Call) calls.get(i)).count;
        }
        PrintWriter out = new PrintWriter(new FileWriter(profileFile));
        out.println("index parent depth name count only_cycles only_msec only_percent kids_cycles"
                    + " kids_msec kids_percent cycles_per_call msec_per_call kids_cycles_per_call"
                    + " kids_msec_per_call methods " + calls.size() + " calls " + count
                    + " cycles " + total + " msec " + total / 1e6 + " threads 1 unit ns vm zayit");
        for (int i = 0; i < calls.size(); i++) {
            Call call = (Call) calls.get(i);
            long only = call.nanos - call.calleeNanos();
            int depth = 0;
            for (Call c = call.caller; c != root; c = c.caller) {
                depth++;
            }
            out.println(i + " " + (call.caller == root ? -1 : calls.indexOf(call.caller)) + " "
                        + depth + " " + call.name + " " + call.count + " "
                        + only + " " + only / 1e6 + " " + percent(only, total) + " "
                        + call.nanos + " " + call.nanos / 1e6 + " " + percent(call.nanos, total) + " "
                        + only / call.count + " " + only / 1e6 / call.count + " "
                        + call.nanos / call.count + " " + call.nanos / 1e6 / call.count);
        }
        out.close();
    }

    private static double percent(long part, long total) {
        return total == 0 ? 0 : 100.0 * part / total;
    }

    private static void list(Call call, List calls) {
        for (Iterator i = call.callees.values().iterator(); i.hasNext();) {
            Call callee = (Call) i.next();
            calls.add(callee);
            list(callee, calls);
        }
    }
}
