/*
 * Writes bytes to another stream, turning CR, LF or CR-LF line ends into the platform line
 * separator and folding long lines. The maximum line length counts the separator, so the default
 * 72 with a two-character separator allows 70 bytes per line. When a line is full, the stream
 * writes a separator and a leading space, and the space counts toward the new line. A lone CR is
 * held until the next byte or a flush decides whether it pairs with an LF.
 */
package com.sun.kvem.util;

import java.io.IOException;
import java.io.OutputStream;

public class ManifestOutputStream extends OutputStream {
    private static final int LF = 10;

    private static final int CR = 13;

    private static final int SP = 32;

    private static final int STATE_INIT = 0;

    private static final int STATE_CR = 1;

    private static final int DEFAULT_MAX_LINE_LENGTH = 72;

    private final OutputStream inner;

    private final int maxLineLength;

    private int state = STATE_INIT;

    private int remaining;

    private static final int[] LINE_SEPARATOR;

    static {
        char[] chars = System.getProperty("line.separator").toCharArray();
        LINE_SEPARATOR = new int[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // Separator characters are reduced to their low 8 bits, since they are written as
            // single bytes.
            LINE_SEPARATOR[i] = chars[i] & 0xff;
        }
    }

    public ManifestOutputStream(OutputStream outputStream) {
        this(outputStream, DEFAULT_MAX_LINE_LENGTH);
    }

    public ManifestOutputStream(OutputStream outputStream, int maxLineLength) {
        inner = outputStream;
        // For example, maxLineLength 72 and separator "\n" gives 71 content bytes per line.
        this.maxLineLength = maxLineLength - LINE_SEPARATOR.length;
        remaining = this.maxLineLength;
    }

    public void write(int b) throws IOException {
        for (;;) {
            switch (state) {
                case STATE_INIT:
                    if (b == CR) {
                        state = STATE_CR;
                        return;
                    } else if (b == LF) {
                        endLine();
                        return;
                    }
                    break;
                case STATE_CR:
                    // The pending CR ends the line now; an LF right after it is absorbed, and any
                    // other byte is handled again in the initial state, so a second CR starts a
                    // new pending line end.
                    endLine();
                    state = STATE_INIT;
                    if (b == LF) {
                        return;
                    }
                    continue;
            }
            break;
        }
        // wrap long lines with a continuation line starting with a space
        if (remaining == 0) {
            // A continuation line holds the space plus maxLineLength minus 1 data bytes.
            endLine();
            inner.write(SP);
            remaining--;
        }
        inner.write(b);
        remaining--;
    }

    public void flush() throws IOException {
        // A CR held back by write is turned into a line end, so the output does not lose it.
        if (state != STATE_INIT) {
            endLine();
            state = STATE_INIT;
        }
        inner.flush();
    }

    public void close() throws IOException {
        flush();
        inner.close();
    }

    private void endLine() throws IOException {
        for (int i = 0; i < LINE_SEPARATOR.length; i++) {
            inner.write(LINE_SEPARATOR[i]);
        }
        remaining = maxLineLength;
    }
}
