package com.sun.kvem.cldc.i18n.j2me;

import com.sun.kvem.Device;
import com.sun.kvem.environment.Debug;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 *
 * Encoding and decoding of character streams with the Java 2 SE
 * charset support.
 *
 */
public class ConverterBridge {

    /**
     * This map will remember the encoders for different encoding streams.
     */
    private static Map encoders = new HashMap();

    /**
     * This map will remember the decoders for different encoding streams.
     */
    private static Map decoders = new HashMap();

    /**
     * This map will hold additional chars to be written in the next call to
     * the <tt>encode</tt> method.
     */
    private static Map encodingBuffers = new HashMap();

    /**
     * This map will hold additional bytes to be written in the next call to
     * the decode method.
     */
    private static Map decodingBuffers = new HashMap();

    /**
     * This variable holds the <tt>ByteBuffer</tt> that can be reused in
     * successive encode and decode operations.
     */
    private static ThreadLocal byteBufferLocal = new ThreadLocal();

    /**
     * This variable holds the <tt>CharBuffer</tt> that can be reused in
     * successive encode and decode operations.
     */
    private static ThreadLocal charBufferLocal = new ThreadLocal();

    /**
     * This value is used as the key in the maps used for encoding and
     * decoding. It is used for decoders and encoders that will have only
     * one use and should not be stored in the map.
     */
    private final static Integer UNIQUE_ID = new Integer(-1);

    /**
     * The set of the names of the supported encodings. This set will be
     * <tt>null</tt> at first and will be initialized by the
     * <tt>loadSupportedSet</tt> method.
     */
    private static Set supportedSet = null;

    /**
     * Type matching the bytes of the encoding.
     */
    public final static int BYTE_TO_CHAR = 0;

    /**
     * Type matching the chars of the encoding.
     */
    public final static int CHAR_TO_BYTE = 1;

    /**
     * The debugging tool.
     */
    private static final Debug debug =
            Debug.create((ConverterBridge.bridgeClass == null
            ? (ConverterBridge.bridgeClass = loadClass(
            "com.sun.kvem.cldc.i18n.j2me.ConverterBridge")) : ConverterBridge.bridgeClass));

    /**
     * Get a byte buffer that has the required size.
     * @param size capacity of the buffer
     *
     * @return byte buffer with the capacity at least equal to the requested size
     */
    private static ByteBuffer getByteBuffer(final int size) {
        // One buffer per thread is reused; clear() discards its old contents, and a larger one is
        // allocated only when it is too small.
        ByteBuffer result = (ByteBuffer) byteBufferLocal.get();
        if (result == null || result.capacity() < size) {
            result = ByteBuffer.allocate(size);
            byteBufferLocal.set(result);
        } else {
            result.clear();
        }
        return result;
    }

    /**
     * Get a char buffer that has the required size.
     * @param size capacity of the buffer
     *
     * @return char buffer with the capacity at least equal to the requested size
     */
    private static CharBuffer getCharBuffer(final int size) {
        CharBuffer result = (CharBuffer) charBufferLocal.get();
        if (result == null || result.capacity() < size) {
            result = CharBuffer.allocate(size);
            charBufferLocal.set(result);
        } else {
            result.clear();
        }
        return result;
    }

    /**
     * Get the decoder for the given stream.
     * @param encoding the name of the desired encoding; may be
     *        <tt>null</tt> if the decoder has already been created
     * @param streamId the identity of the stream
     *
     * @return the decoder for this stream
     */
    private static CharsetDecoder getDecoder(final String encoding,
            final Integer streamId) {
        CharsetDecoder decoder = (CharsetDecoder) decoders.get(streamId);
        if (decoder == null) {
            final Charset charset = Charset.forName(encoding);
            decoder = charset.newDecoder();
            final CharsetEncoder encoder = charset.newEncoder();
            decoder.onMalformedInput(CodingErrorAction.REPLACE);
            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            // One-shot decoders are not stored, so every one-shot call builds a fresh decoder.
            if (!streamId.equals(UNIQUE_ID)) {
                decoders.put(streamId, decoder);
            }
            // The initial saved-bytes buffer fits the largest single encoded character, e.g. 3
            // bytes for UTF-8.
            final int bufferDim = (int) Math.ceil(encoder.maxBytesPerChar());
            // Replaces any saved-bytes buffer already stored under this id, including the one-shot
            // id.
            decodingBuffers.put(streamId, ByteBuffer.allocate(bufferDim));

        }

        return decoder;
    }

    /**
     * Convert bytes of the given encoding to chars.
     * @param bytes bytes to be converted
     * @param encoding the name of the encoding
     * @param decodingId identity of the decoding stream
     * @return buffer containing the resulting chars
     */
    public static synchronized CharBuffer byteToCharArray(
            ByteBuffer bytes,
            final String encoding, final Integer decodingId) {
        if (debug.level(4)) {
            debug.println(4, "id {0}, decoding {1}", decodingId,
                    encoding);
            debug.println(4, "{0} bytes in input", bytes.remaining());
            try {
                final String inString = new String(bytes.array(), bytes.position(),
                        bytes.remaining(), encoding);
                debug.println(4, "Input: {0}", inString);
            } catch (UnsupportedEncodingException uee) {
                debug.exception(4, uee);
            }
        }

        final CharsetDecoder decoder = getDecoder(encoding, decodingId);
        ByteBuffer decodingBuffer =
                (ByteBuffer)decodingBuffers.get(decodingId);
        // Starts with one char per input byte; the overflow branch doubles it when more are
        // produced.
        CharBuffer chars = getCharBuffer(bytes.remaining());

        // The saved buffer is kept in write mode between calls (position = number of saved bytes);
        // flipping lets those bytes be read out ahead of the new input.
        decodingBuffer.flip();
        debug.println(4, "Decoding buffer: {0}", decodingBuffer);
        debug.println(4, "Input buffer: {0}", bytes);
        // Saved bytes go first so a sequence split across calls is decoded whole; e.g. 2 saved and
        // 3 new bytes give a 5-byte buffer.
        ByteBuffer bb = getByteBuffer(decodingBuffer.remaining() + bytes.remaining());
        bb.put(decodingBuffer);
        bb.put(bytes);
        // Back to empty write mode; bytes left undecoded after this call are put in again below.
        decodingBuffer.clear();
        bb.flip();
        bytes = bb;
        debug.println(4, "data to decode: {0}", bytes);

        boolean done = false;
        while (!done) {
            // End of input is signalled only for one-shot decoding, so an incomplete trailing
            // sequence is replaced there; on a stream it stays in bytes and is saved below for the
            // next call.
            final CoderResult res = decoder.decode(bytes, chars,
                    decodingId.equals(UNIQUE_ID));
            // Asking for double the current capacity always allocates a new thread buffer, so the
            // old one still holds the chars to copy.
            if (res == CoderResult.OVERFLOW) {
                // Resize the buffer and try again
                final CharBuffer newBuffer =
                        getCharBuffer(chars.capacity() * 2);
                chars.flip();
                newBuffer.put(chars);
                chars = newBuffer;
                debug.println(4, "New output buffer: position={0}, capacity={1}", chars.position(), chars.capacity());
                continue;
            }
            done = true;
            if (bytes.remaining() <= 0) {
                continue;
            }
            // Save any undecoded bytes
            if (decodingBuffer.capacity() < bytes.remaining()) {
                final ByteBuffer newBuffer =
                        ByteBuffer.allocate(bytes.remaining());
                decodingBuffers.put(decodingId, newBuffer);
                decodingBuffer = newBuffer;
            }
            decodingBuffer.put(bytes);
        }
        chars.flip();
        if (debug.level(4)) {
            debug.println(4, "{0} bytes in output", chars.remaining());
            debug.println(4, "Output: {0}", chars);
        }
        // The returned buffer is this thread's shared char buffer, so the caller must consume it
        // before the next conversion on the same thread, which clears or replaces it.
        return chars;
    }

    /**
     * Start a decoding stream.
     * @param streamId identity of the stream
     * @param encoding name of the decoding scheme
     */
    public static synchronized void openDecodingStream(final Integer streamId,
            final String encoding) {
        debug.println(4, "Opening stream for id {0}, decoding {1}", streamId,
                encoding);
        getDecoder(encoding, streamId);
    }

    /**
     * Discard a decoding stream.
     * @param streamId identity of the stream
     */
    public static synchronized void closeDecodingStream(final Integer streamId) {
        debug.println(4, "Discarding encoder {0}", streamId);
        decoders.remove(streamId);
        decodingBuffers.remove(streamId);
    }

    /**
     * Discard an encoding stream.
     * @param streamId identity of the stream
     */
    public static synchronized void closeEncodingStream(final Integer streamId) {
        debug.println(4, "Discarding decoder {0}", streamId);
        encoders.remove(streamId);
        encodingBuffers.remove(streamId);
    }

    /**
     * Decode a byte read from an input stream.
     * @param streamId identity of the stream being read
     * @param b byte to be decoded
     * @return value of the decoded byte as a <tt>char</tt> cast as
     *         an <tt>int</tt>
     */
    public static synchronized int readCharFromStream(
            final Integer streamId, final byte b) {
        // Pass the byte to the decoder
        debug.println(4, "Id = {0}, byte = {1}", streamId, b);
        // Encoding is null here, so the decoder must already exist for this stream, for example
        // from openDecodingStream; otherwise Charset.forName rejects the null name.
        final CharsetDecoder decoder =
                getDecoder(null, streamId);
        ByteBuffer decodingBuffer =
                (ByteBuffer) decodingBuffers.get(streamId);

        // Resize the buffer if necessary
        if (decodingBuffer.remaining() == 0) {
            debug.println(4, "Expanding decodingBuffer for id {0}", streamId);
            ByteBuffer under = decodingBuffer;
            under.flip();
            decodingBuffer = ByteBuffer.allocate(under.capacity() * 2);
            decodingBuffer.put(under);
            decodingBuffers.put(streamId, decodingBuffer);
        }

        // The thread's char buffer may be larger than 1, hence the explicit limit below.
        final CharBuffer cb = getCharBuffer(1);
        // Set the limit of the buffer to be very low, because we
        // only want the next character, not all of the characters
        // it might contain.
        cb.limit(1);
        decodingBuffer.put(b);
        decodingBuffer.flip();
        // End of input is not signalled, so a partial multi-byte sequence stays in the buffer
        // until the bytes that complete it arrive.
        decoder.decode(decodingBuffer, cb, false);
        debug.println(4, "decodingBuffer: {0}", decodingBuffer);
        // Moves unconsumed bytes to the front and returns the buffer to write mode for the next
        // byte.
        decodingBuffer.compact();
        // -1 means the bytes so far do not yet form a complete character.
        final int result = cb.position() == 0 ? -1 : (int) cb.get(0);
        debug.println(4, "Returning {0}", result);
        return result;
    }

    /**
     * Decode a byte array and return the length of the decoded string.
     * @param toConvert bytes to be decoded
     * @param encoding encoding of the bytes
     * @return number of characters in the decoded string
     */
    public static int sizeOfByteArray(final ByteBuffer toConvert,
            final String encoding) {
        final CharBuffer result =
                byteToCharArray(toConvert, encoding, UNIQUE_ID);
        return result == null ? 0 : result.remaining();
    }

    /**
     * Convert Unicode characters to bytes for the specified encoding.
     * @param chars characters to be encoded
     * @param encoding name of the encoding scheme to be used
     * @param encodingId identity of the encoding stream
     * @return a buffer containing the resulting bytes
     */
    public static synchronized ByteBuffer charToByteArray(
            final CharBuffer chars, final String encoding,
            final Integer encodingId) {
        if (debug.level(4)) {
            debug.println(4, "id {0}, encoding {1}", encodingId, encoding);
            debug.println(4, "{0} chars in input", chars.remaining());
            debug.println(4, "Input: {0}", chars);
        }

        CharsetEncoder encoder =
                (CharsetEncoder) encoders.get(encodingId);
        // One-shot encoders are created on every call and never stored.
        if (encoder == null) {
            // Did not find an encoder. Create one and save it.
            debug.println(4, "Creating a new encoder");
            final Charset charset = Charset.forName(encoding);
            encoder = charset.newEncoder();
            encoder.onMalformedInput(CodingErrorAction.REPLACE);
            encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            if (!encodingId.equals(UNIQUE_ID)) {
                encoders.put(encodingId, encoder);
            }
        }

        // Check for any characters that were saved from the last
        // write on this stream
        CharBuffer toWrite = (CharBuffer) encodingBuffers.get(encodingId);

        // Starts with one byte per char; the overflow branch doubles it as needed.
        ByteBuffer result = getByteBuffer(chars.remaining());
        final int start = chars.position();
        boolean finished = false;
        while (!finished) {
            // Encode the earlier leftover characters before the
            // current set
            if (toWrite != null) {
                // End of input is never signalled for leftover chars, since the current chars
                // follow them.
                encoder.encode(toWrite, result, false);
                toWrite.compact();
            }


            CoderResult res;
            try {
                // As in decoding, end of input is signalled only for one-shot encoding; a stream
                // keeps unconsumed chars for its next write.
                res = encoder.encode(chars, result, encodingId.equals(UNIQUE_ID));
            } catch (IllegalArgumentException iae) {
                // Treated as a finished encoding without overflow
                res = null;
            }
            // Double capacity forces a new thread buffer, so the bytes written so far are copied
            // into it.
            if (res == CoderResult.OVERFLOW) {
                // Resize results and retry
                final ByteBuffer newBuffer =
                        getByteBuffer(result.capacity() * 2);
                result.flip();
                newBuffer.put(result);
                result = newBuffer;
                if (encodingId.equals(UNIQUE_ID)) {
                    // Reset the single-use encoder before retrying
                    debug.println(4, "Resetting encoder");
                    encoder.reset();
                    chars.position(start);
                    result.clear();
                }
                if (toWrite != null) {
                    toWrite.flip();
                }
                continue;
            }
            // Found no overflow, so, as long as we processed
            // any leftover bytes, we are finished.
            finished = true;

            // Save any unwritten bytes for the next write
            if (chars.remaining() == 0) {
                // All input was consumed; leftovers already went out ahead of it, so nothing is
                // kept.
                if (toWrite != null) {
                    // Clear the leftover buffer so that the remaining
                    // chars do not accumulate
                    toWrite.clear();
                    toWrite.flip();
                }
                continue;
            }

            // First leftover buffer holds at most 16 chars; e.g. one unconsumed char gives
            // capacity 1.
            if (toWrite == null) {
                toWrite = CharBuffer.allocate(
                        Math.min(16, chars.remaining()));
                encodingBuffers.put(encodingId, toWrite);
            } else if (toWrite.remaining() < chars.remaining()) {
                // The size of newArray comes from a guess. It is not
                // rigorous
                final CharBuffer newArray =
                        CharBuffer.allocate(toWrite.capacity() * 2);
                toWrite.flip();
                newArray.put(toWrite);
                toWrite = newArray;
                encodingBuffers.put(encodingId, toWrite);
            }
            // toWrite is left flipped (read mode) between calls so the next call can encode
            // straight from it.
            toWrite.put(chars);
            toWrite.flip();
        }
        result.flip();
        if (debug.level(4)) {
            // Create the debugging string in the form that would
            // be obtained if that byte array were to be converted
            // to a Java String directly.

            debug.println(4, "{0} bytes in output", result.remaining());
            try {
                final String outString = new String(result.array(), result.position(), result.remaining(),
                        encoding);
                debug.println(4, "Output: {0}", outString);
            } catch (UnsupportedEncodingException uee) {
                debug.exception(4, uee);
            }
        }
        // The returned buffer is this thread's shared byte buffer and is cleared or replaced by
        // the next conversion on the same thread.
        return result;
    }

    /**
     * Count the length of a string of characters encoded according to
     * the given scheme.
     * @param toCount string to be measured
     * @param encoding encoding scheme
     * @return length of the bytes required to encode <tt>toCount</tt>
     */
    public static int sizeOfCharArray(final CharBuffer toCount,
            final String encoding) {
        final ByteBuffer result = charToByteArray(toCount, encoding, UNIQUE_ID);
        return result.remaining();
    }

    /**
     * Get the maximum length of the bytes that may be required to store
     * characters.
     * @param streamId indicator of the stream for which the decoder may
     *        already exist
     * @param maxLen maximum number of characters
     * @return maximum number of bytes that would be required to store
     *         the number of characters provided in <tt>maxLen</tt>
     */
    public static synchronized int getMinimumBytes(final Integer streamId,
            final int maxLen) {
        // Needs an existing decoder for streamId, since no encoding name is passed.
        final CharsetDecoder decoder = getDecoder(null, streamId);
        return (int) Math.ceil(decoder.maxCharsPerByte() *
                (double) maxLen);
    }

    /**
     * Check whether this encoding can be supported by the device.
     * @param encoding name of the encoding of interest
     * @param type indicator of what would be encoded and what
     *        would be decoded. Legal values are:
     *        <dl>
     *            <dt>BYTE_TO_CHAR</dt>
     *                <dd>Check the maximum number of bytes needed to
     *                    encode a single character</dd>
     *            <dt>CHAR_TO_BYTE</dt>
     *                <dd>Check the maximum number of characters that
     *                    might be produced from a single byte</dd>
     *        </dl>
     * @return the maximum encoding length if encoding and decoding are
     *         both supported; otherwise, return -1
     */
    public static synchronized int checkEncoding(final int type, final String encoding) {
        if (isSupportedByDevice(encoding)
                && isSupportedByJ2SE(type, encoding)) {
            switch (type) {
                case BYTE_TO_CHAR:
                    // Rounded up to whole bytes, e.g. UTF-8's 3.0 bytes per char gives 3.
                    return (int) Math.ceil(
                            Charset.forName(encoding).newEncoder().
                            maxBytesPerChar());
                case CHAR_TO_BYTE:
                    return (int) Math.ceil(
                            Charset.forName(encoding).newDecoder().
                            maxCharsPerByte());
                default:
                    throw new IllegalArgumentException(
                            "Illegal type: " + type);
            }
        }
        // -1 when either the device list or the Java charsets do not support the encoding.
        return -1;
    }

    /**
     * Check whether a particular set of encodings support the requested
     * encoding.
     * @param encoding name of the encoding of interest
     * @return true if the device supports <code>encoding</code>; false if not
     */
    private static boolean isSupportedByDevice(final String encoding) {
        // The device list is read once, on the first check.
        if (supportedSet == null) {
            loadSupportedSet();
        }
        // An empty set means no device restriction; otherwise names are compared upper-case.
        return (supportedSet.size() == 0
                || supportedSet.contains(encoding.toUpperCase()));
    }

    /**
     * Check whether Java 2 SE supports the requested encoding.
     * @param encoding name of the encoding of interest
     * @return true if Java 2 SE supports <code>encoding</code>; false if not
     */
    private static boolean isSupportedByJ2SE(int type, final String encoding) {
        try {
            switch (type) {
                case BYTE_TO_CHAR:
                    Charset.forName(encoding);
                    return true;
                case CHAR_TO_BYTE:
                    return Charset.forName(encoding).canEncode();
                default:
                    throw new IllegalArgumentException(
                            "Illegal type: " + type);
            }
        } catch (UnsupportedCharsetException uce) {
            return false;
        } catch (IllegalCharsetNameException ice) {
            return false;
        }
    }

    /**
     * Load the set of encodings supported by this particular underlying
     * native converter software.
     */
    private static void loadSupportedSet() {
        supportedSet = new HashSet();
        final String propList = Device.getProperty(
                "microedition.encoding.supported");
        if (propList != null) {
            final StringTokenizer toker = new StringTokenizer(
                    propList, ", \t");
            while (toker.hasMoreTokens()) {
                final String nextToken = toker.nextToken();
                supportedSet.add(nextToken.toUpperCase());
            }
        }

        // ISO8859-1 is added only when a device list exists, so an empty list still means all
        // encodings.
        if (supportedSet.size() > 0) {
            supportedSet.add("ISO8859-1");

            debug.println(2, "Supported encodings: {0}", supportedSet);
        } else {
            debug.println(2, "All of the encodings are supported");
        }


    }

    /**
     * Load a class by name.
     * @param className fully qualified name of the requested class
     *
     * @return the loaded class
     */
    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // Lookup failure is rethrown as an Error with the original cause attached.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

    /**
     * Has no initializer on purpose: the debug field's initializer sets it during class
     * initialization, and an explicit "= null" here would run afterwards and clear it again.
     */
    static Class bridgeClass;
}
