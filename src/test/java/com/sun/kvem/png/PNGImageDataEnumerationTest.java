/*
 * Writes two IDAT chunks and an IEND chunk, each with a zero CRC. It then reads the streams of
 * PNGImageDataEnumeration through one SequenceInputStream, expecting the two payloads joined and
 * nothing from IEND.
 */
package com.sun.kvem.png;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import org.junit.jupiter.api.Test;

class PNGImageDataEnumerationTest {

    /** Image data split over IDAT chunks reads as one stream, up to the first other chunk. */
    @Test
    void consecutiveIdatChunksReadAsOneStreamEndingAtIend() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        chunk(out, 0x49444154, "first,");   // IDAT
        chunk(out, 0x49444154, "second");   // IDAT
        chunk(out, 0x49454E44, "");         // IEND
        PNGImageDataEnumeration chunks = new PNGImageDataEnumeration(
                new MemoryCacheImageInputStream(new ByteArrayInputStream(png.toByteArray())));
        assertEquals("first,second", new String(new SequenceInputStream(chunks).readAllBytes()));
    }

    /**
     * Chunk layout is length, four-byte type, data, CRC; writeBytes keeps only the low byte of
     * each char, which is fine for these ASCII strings.
     */
    private static void chunk(DataOutputStream out, int type, String data) throws IOException {
        out.writeInt(data.length());
        out.writeInt(type);
        out.writeBytes(data);
        out.writeInt(0); // CRC, not checked
    }
}
