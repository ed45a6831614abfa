/*
 * A filter stream that undoes line folding of the kind used in manifests. Each CR-LF followed by a
 * space is removed along with that space, so "ab\r\n c" reads as "abc". CR, LF and space bytes
 * wait in a queue until the next byte shows whether they start a continuation. Once that queue
 * holds anything, later bytes pass through it in order, so other whitespace still reaches the
 * caller, only delayed. Bytes still queued at end of stream are drained before -1 is returned.
 */
package com.sun.kvem.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class ManifestInputStream extends FilterInputStream {
    private static final int CR = 13;
    private static final int LF = 10;
    private static final int SP = 32;

    private Cache cache;

    private byte[] innerbuffer = new byte[1];

    public ManifestInputStream(InputStream in) {
        super(in);
        cache = new Cache();
    }

    public int read() throws IOException {
        int result = read(innerbuffer, 0, 1);

        // The mask returns bytes as 0 to 255, so a 0xFF byte is not mistaken for end of stream.
        return (result > 0) ? (innerbuffer[0] & 0xff) : result;
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int sz = 0;
        int tempByte = 0;
        byte resultByte;
        byte[] temp = new byte[length];
        while (sz < length) {
            // super.read() reads one raw byte from the wrapped stream, bypassing this class's own
            // read methods.
            tempByte = super.read();
            if (tempByte == -1) {
                if (cache.isEmpty()) {
                    break;
                } else {
                    temp[sz++] = cache.poll();
                    continue;
                }
            } else if (tempByte == CR || tempByte == LF || tempByte == SP) {
                cache.offer((byte) tempByte);
                continue;
            } else {
                if (cache.isEmpty()) {
                    resultByte = (byte) tempByte;
                } else {
                    resultByte = cache.poll();
                    // Keeps byte order: the oldest queued byte goes out and the current byte joins
                    // the back of the queue.
                    cache.offer((byte) tempByte);
                }
                temp[sz++] = resultByte;
            }
        }

        for (int i = 0; i < sz; i++) {
            buffer[offset + i] = temp[i];
        }

        return sz > 0 ? sz : -1;
    }

    class Cache {
        /**
         * Set to LF only when an LF directly follows a CR, so a bare LF followed by a space is
         * passed through unchanged.
         */
        private byte lastTypedSymbol = 0;

        LinkedList<Byte> list = new LinkedList<Byte>();

        int size() {
            return list.size();
        }

        boolean isEmpty() {
            return list.isEmpty();
        }

        boolean offer(byte symbol) {
            if ((symbol == SP) && (lastTypedSymbol == LF)) {
                // Drops the queued CR and LF; the space itself is never queued.
                list.removeLast();
                list.removeLast();
                lastTypedSymbol = 0;
                return true;
            } else if (symbol == LF) {
                if (lastTypedSymbol == CR) {
                    lastTypedSymbol = LF;
                } else {
                    lastTypedSymbol = 0;
                }
            } else {
                lastTypedSymbol = symbol;
            }
            list.offer(symbol);
            return true;
        }

        byte poll() {
            return list.poll().byteValue();
        }

        byte get(int index) {
            return list.get(index).byteValue();
        }
    }
}
