package com.sun.kvem.sublime;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.Sublime;
import com.sun.kvem.lime.LimeConstants;
import com.sun.kvem.lime.NullProfiler;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

/**
 * Sublime's request handling without its native library: a lookup, then a call of the method
 * found, as the executor threads hand them over (token, length, request type, body).
 */
class MethodExecutionTest {

    @Test
    void callReplyLengthCountsTheBytesAfterTheHeader() throws Exception {
        // the profiler the native library's Sublime instance would set
        Field profiler = Sublime.class.getDeclaredField("globalProfiler");
        profiler.setAccessible(true);
        profiler.set(null, new NullProfiler());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(4 + 27);
        out.writeInt(LimeConstants.LOOKUP);
        out.writeBytes("java.lang\nInteger\nbitCount\n");
        DataInputStream lookup = new DataInputStream(new ByteArrayInputStream(
                MethodLookup.process(bytes.toByteArray())));
        lookup.readInt();
        lookup.readInt();
        int method = lookup.readInt();

        bytes.reset();
        out.writeInt(2);
        out.writeInt(4 + 4 + 4);
        out.writeInt(LimeConstants.COMMAND);
        out.writeInt(method);
        out.writeInt(7);
        DataInputStream reply = new DataInputStream(new ByteArrayInputStream(
                MethodExecution.process(bytes.toByteArray())));
        assertEquals(2, reply.readInt());
        assertEquals(4, reply.readInt());
        assertEquals(3, reply.readInt());
    }
}
