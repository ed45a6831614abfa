/*
 * Feeds hand-built byte arrays to Loader's nested readers FileHeader, RawObject and SectionData.
 * le() writes 32-bit values little-endian, and header() lays out a header object field by field.
 * Each test can therefore break exactly one field and check the IOException message it causes.
 * SectionData is an inner class, so each test first makes a Loader to construct it.
 */
package javax.microedition.m3g;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import org.junit.jupiter.api.Test;

/** The Java side of Loader: an M3G file's header object and its sections (the rest is the native renderer's). */
class LoaderTest {

    private static DataInputStream in(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    /**
     * Writes v low byte first; ByteArrayOutputStream.write keeps only the low 8 bits, so
     * 0x01020304 becomes 04 03 02 01.
     */
    private static void le(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    /** The header object: version, external-reference flag, total and content sizes, null-terminated author. */
    private static byte[] header(int major, int exRef, int total, byte[] author, boolean extra) {
        // Fields in order: major version, a zero minor byte, the flag, total size, a fixed content
        // size of 500, the author bytes and their zero terminator. extra adds one stray byte after
        // the terminator.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(major);
        out.write(0);
        out.write(exRef);
        le(out, total);
        le(out, 500);
        out.write(author, 0, author.length);
        out.write(0);
        if (extra) {
            out.write(7);
        }
        return out.toByteArray();
    }

    @Test
    void headerObjectIsRead() throws IOException {
        // The author ends in a character encoded as two UTF-8 bytes, so multi-byte UTF-8 must be
        // accepted. Flag 1 gives isHasExRef true, and the total size reads back after the
        // little-endian write.
        Loader.FileHeader h = new Loader.FileHeader(in(header(1, 1, 0x01020304, "auth\u00e9".getBytes("UTF-8"), false)));
        assertTrue(h.isHasExRef());
        assertEquals(0x01020304, h.getTotalSize());
        assertFalse(new Loader.FileHeader(in(header(1, 0, 40, new byte[0], false))).isHasExRef());
    }

    @Test
    void badHeadersAreRefused() {
        // Each case breaks one field of an otherwise valid header: major version 2, flag 2, total
        // size 0, an author that is not UTF-8, and a byte after the author's terminator.
        byte[] ok = "a".getBytes();
        assertEquals("Invalid Version #",
                assertThrows(IOException.class, () -> new Loader.FileHeader(in(header(2, 0, 40, ok, false)))).getMessage());
        assertEquals("bad isHasEx",
                assertThrows(IOException.class, () -> new Loader.FileHeader(in(header(1, 2, 40, ok, false)))).getMessage());
        assertEquals("bad total size",
                assertThrows(IOException.class, () -> new Loader.FileHeader(in(header(1, 0, 0, ok, false)))).getMessage());
        assertEquals("author is not UTF-8", assertThrows(IOException.class,
                () -> new Loader.FileHeader(in(header(1, 0, 40, new byte[] {(byte) 0xC3, 0x41}, false)))).getMessage());
        assertEquals("author has additional byte",
                assertThrows(IOException.class, () -> new Loader.FileHeader(in(header(1, 0, 40, ok, true)))).getMessage());
    }

    @Test
    void objectsOfASectionAreReadOneByOne() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);                 // an Object3D (AnimationController) ...
        le(out, 3);
        out.write(new byte[] {9, 8, 7}, 0, 3);
        out.write(0xFF);              // ... then an external reference
        // The URI carries its own zero terminator, which the reader drops, as the expected
        // other.m3g shows.
        byte[] uri = "other.m3g\0".getBytes();
        le(out, uri.length);
        out.write(uri, 0, uri.length);
        DataInputStream is = in(out.toByteArray());

        // The third argument is the size limit checked against, here the whole buffer. Both
        // objects come from the same stream in turn, so the second starts right after the first's
        // bytes.
        Loader.RawObject o = new Loader.RawObject(is, false, out.size());
        assertTrue(o.isObject3D());
        assertArrayEquals(new byte[] {9, 8, 7}, o.getData());
        // Binary size counts the type byte, the 4-byte length and the data: 1 + 4 + 3 = 8.
        assertEquals(8, o.getBinarySize());
        assertNull(o.getExRefURI());
        Loader.RawObject ref = new Loader.RawObject(is, false, out.size());
        assertTrue(ref.isExRef());
        assertEquals("other.m3g", ref.getExRefURI());
    }

    @Test
    void badObjectsAreRefused() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7F);              // a CPID object is allowed in H3G files only
        le(out, 1);
        out.write(0);
        byte[] cpid = out.toByteArray();
        assertEquals("bad obj type",
                assertThrows(IOException.class, () -> new Loader.RawObject(in(cpid), false, 10)).getMessage());
        // With true, meaning an H3G file, the same CPID object is accepted.
        assertDoesNotThrow(() -> new Loader.RawObject(in(cpid), true, 10));
        // With limit 10 the 6-byte object fits; with limit 0 its length is refused.
        assertEquals("bad raw-obj length",
                assertThrows(IOException.class, () -> new Loader.RawObject(in(cpid), true, 0)).getMessage());
    }

    @Test
    void emptySectionIsSkippedAndEndOfDataEndsTheFile() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);                 // no compression
        le(out, 13);                  // total section length
        le(out, 0);                   // nothing uncompressed
        le(out, 0x12345678);          // checksum
        DataInputStream is = in(out.toByteArray());
        Loader loader = new Loader();

        // With false no file identifier is read first. A section with zero uncompressed bytes is
        // marked skip, yet its total length and checksum are still read.
        Loader.SectionData sec = loader.new SectionData(0, is, false);
        assertTrue(sec.isSkip());
        assertFalse(sec.isFin());
        assertEquals(13, sec.getTotalLength());
        assertEquals(0x12345678, sec.getChecksum());
        // The stream is now exhausted, so the next section read reports the end of the file
        // instead of throwing.
        assertTrue(loader.new SectionData(0, is, false).isFin());
    }

    @Test
    void fileMustStartWithAnIdentifier() {
        Loader loader = new Loader();
        // With true the reader expects the file identifier first, so a stream starting with a
        // plain section header is refused.
        assertEquals("bad file identifier", assertThrows(IOException.class,
                () -> loader.new SectionData(0, in(new byte[] {0, 13, 0, 0, 0}), true)).getMessage());
        // Seven leading bytes that do not match the identifier are refused with the same message.
        assertEquals("bad file identifier", assertThrows(IOException.class,
                () -> loader.new SectionData(0, in(new byte[] {(byte) 0xAB, 0x4a, 0x53, 0x52, 0x31, 0x38, 0x35}), true))
                .getMessage());
    }
}
