package com.sonyericsson.sdkme.io.sstcp;

import java.io.PrintStream;

/**
 * One SSTCP segment: a 16 byte header followed by the payload, held in one buffer that is sent
 * and received whole over the SLIP link.
 * <p>
 * Header (multi-byte fields big-endian): version (1), flags (SYN 1, ACK 2, FIN 4, RST 8, PUSH 16),
 * maximum segment size code (see SerialParameters.maxSegmentSizeBytes), window (free receive
 * segments), source port, destination port, sequence number, acknowledgement number, checksum,
 * total length (header plus payload).
 * <p>
 * The header fields are read and written in the buffer itself; the payload length and the read
 * position are kept beside it (parseHeader takes them from a received buffer, finalizeHeader
 * writes the length of an outgoing one).
 */
public final class Segment {

    /**
     * The header is 16 bytes, so the first payload byte is always at index 16.
     */
    public static final int HEADER_SIZE = 16;

    /**
     * Flag bits live in header byte 1 and combine by OR; a SYN+ACK carries 3.
     */
    private static final int SYN = 1;
    private static final int ACK = 2;
    private static final int FIN = 4;
    private static final int RST = 8;
    private static final int PUSH = 16;

    private final byte[] buffer;

    /**
     * Written into header byte 2 by reset; a received segment overwrites that byte with the peer's
     * code.
     */
    private final int sizeCode;

    /** Number of payload bytes held. */
    private int payloadLen = 0;

    /** Index in the buffer of the next payload byte to read. */
    private int readPos = HEADER_SIZE;

    /**
     * 0 means not sent yet; setSendTime counts a retry only when both the old and the new time are
     * nonzero.
     */
    private long sendTime = 0;

    private long ackTime = 0;

    private int retries = 0;

    /**
     * @param capacity the whole segment size in bytes, header included (at least the header)
     * @param sizeCode the maximum segment size code this side announces
     */
    public Segment(int capacity, int sizeCode) {
        // A capacity below 16 is raised to 16, so there is always room for the header, even if
        // none for payload.
        buffer = new byte[Math.max(capacity, HEADER_SIZE)];
        this.sizeCode = sizeCode;
        reset();
        // A fresh segment's length field covers the header only, so an empty segment reports
        // length 16.
        putShort(14, HEADER_SIZE);
    }

    /** Marks the header as version 1 with this side's size code and rewinds the payload. */
    public final void reset() {
        buffer[0] = 1;
        buffer[2] = (byte) sizeCode;
        readPos = HEADER_SIZE;
    }

    /** Clears flags, payload and timing so the segment can be used again. */
    public final void recycle() {
        clearFlags();
        payloadLen = 0;
        readPos = HEADER_SIZE;
        sendTime = 0;
        ackTime = 0;
        retries = 0;
        putShort(14, HEADER_SIZE);
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    public final int getVersion() {
        return buffer[0] & 0xff;
    }

    /** The total length written in the header. */
    public final int getLength() {
        return getShort(14);
    }

    /** Takes the payload length from the header of a received segment. */
    public final void parseHeader() {
        // The length field is clamped to the buffer and to the header. Example: length 10 gives
        // payload 0; length 40 in a 32 byte buffer gives 16.
        payloadLen = Math.max(0, Math.min(getLength(), buffer.length) - HEADER_SIZE);
        readPos = HEADER_SIZE;
    }

    /** Writes the total length of an outgoing segment into its header. */
    public final void finalizeHeader() {
        // This overwrites any length a received segment carried; the checksum does not depend on
        // this field but on payloadLen.
        putShort(14, HEADER_SIZE + payloadLen);
    }

    // flags

    public final void clearFlags() {
        buffer[1] = 0;
    }

    private void setFlag(int flag, boolean on) {
        // Only the given bit changes; the other flags keep their state.
        buffer[1] = (byte) (on ? (buffer[1] | flag) : (buffer[1] & ~flag));
    }

    private boolean isFlag(int flag) {
        return (buffer[1] & flag) != 0;
    }

    public final void setSyn(boolean on) {
        setFlag(SYN, on);
    }

    public final boolean isSyn() {
        return isFlag(SYN);
    }

    public final void setAck(boolean on) {
        setFlag(ACK, on);
    }

    public final boolean isAck() {
        return isFlag(ACK);
    }

    public final void setFin(boolean on) {
        setFlag(FIN, on);
    }

    public final boolean isFin() {
        return isFlag(FIN);
    }

    public final void setRst(boolean on) {
        setFlag(RST, on);
    }

    public final boolean isRst() {
        return isFlag(RST);
    }

    public final void setPush(boolean on) {
        setFlag(PUSH, on);
    }

    public final boolean isPush() {
        return isFlag(PUSH);
    }

    // header fields

    /** The peer's maximum segment size code (from its SYN). */
    public final int getMss() {
        return buffer[2] & 0xff;
    }

    public final void setWindow(int window) {
        buffer[3] = (byte) window;
    }

    public final int getWindow() {
        return buffer[3] & 0xff;
    }

    public final void setSrcPort(int port) {
        putShort(4, port);
    }

    public final int getSrcPort() {
        return getShort(4);
    }

    public final void setDstPort(int port) {
        putShort(6, port);
    }

    public final int getDstPort() {
        return getShort(6);
    }

    public final void setSeqNum(int seq) {
        putShort(8, seq);
    }

    public final int getSeqNum() {
        return getShort(8);
    }

    public final void setAckNum(int ack) {
        putShort(10, ack);
    }

    public final int getAckNum() {
        return getShort(10);
    }

    public final void setChecksum(int checksum) {
        putShort(12, checksum);
    }

    public final int getChecksum() {
        return getShort(12);
    }

    /**
     * 16-bit sum of the header bytes before the checksum, the total length this segment carries
     * and the payload. The checksum field itself is not summed.
     */
    public final int computeChecksum() {
        // Bytes 12 to 15 are not read from the buffer; the total length is taken from payloadLen,
        // so a received segment needs parseHeader first. Payload bytes at even indices add as is
        // and those at odd indices add times 256; payload starts at 16, so the first byte is
        // weighted 1 and the second 256.
        int sum = HEADER_SIZE + payloadLen;
        for (int i = 0; i < 12; i++) {
            sum += buffer[i] & 0xff;
        }
        for (int i = HEADER_SIZE; i < HEADER_SIZE + payloadLen; i++) {
            sum += (buffer[i] & 0xff) * ((i & 1) == 0 ? 1 : 256);
        }
        // One fold of the carry. Example: sum 0x10005 gives 0x0005 + 0x1 = 0x0006.
        return (sum + (sum >>> 16)) & 0xffff;
    }

    // payload

    public final int getPayloadLen() {
        return payloadLen;
    }

    /** Sets the number of payload bytes and rewinds the read position to the first of them. */
    public final void setPayloadLen(int len) {
        payloadLen = len;
        readPos = HEADER_SIZE;
    }

    /** Room left for payload bytes. */
    public final int freeSpace() {
        // 0 when full; negative only if payloadLen was set beyond the buffer.
        return buffer.length - HEADER_SIZE - payloadLen;
    }

    /** Appends one byte; returns the room left, 0 once the segment is full. */
    public final int putByte(int value) {
        // Callers must stop once this returns 0; another call indexes past the array and throws
        // ArrayIndexOutOfBoundsException.
        buffer[HEADER_SIZE + payloadLen++] = (byte) value;
        return freeSpace();
    }

    public final void putData(byte[] src, int off, int len) {
        // len must not exceed freeSpace(); otherwise arraycopy throws before payloadLen changes.
        System.arraycopy(src, off, buffer, HEADER_SIZE + payloadLen, len);
        payloadLen += len;
    }

    /** Payload bytes not read yet. */
    public final int remaining() {
        return HEADER_SIZE + payloadLen - readPos;
    }

    /** Reads the next payload byte (0..255). */
    public final int peekByte() {
        // Unchecked: call only while remaining() is above 0.
        return buffer[readPos++] & 0xff;
    }

    /** Reads up to len payload bytes into dst; returns what remains unread in the segment. */
    public final int getData(byte[] dst, int off, int len) {
        // A request larger than what is left copies only what is left; with nothing left, nothing
        // is copied.
        int n = Math.min(len, remaining());
        System.arraycopy(buffer, readPos, dst, off, n);
        readPos += n;
        return remaining();
    }

    // timing

    /** Records when the segment was sent; 0 marks it as not sent yet. Sending again counts a retry. */
    public final void setSendTime(long time) {
        // Example: first send, then two resends, gives retries 2. Resetting to 0 first makes the
        // next send not count as a retry.
        if (time != 0 && sendTime != 0) {
            retries++;
        }
        sendTime = time;
    }

    public final long getSendTime() {
        return sendTime;
    }

    /** Marks the segment as newly queued: no retries so far. */
    public final void markQueued() {
        retries = 0;
    }

    public final int getRetries() {
        return retries;
    }

    public final void setAckTime(long time) {
        ackTime = time;
    }

    /** Round trip time of the last send, in milliseconds. */
    public final long getRttSample() {
        // Measured from the last send, so after a retransmission the sample covers only the last
        // try; meaningless before setAckTime.
        return ackTime - sendTime;
    }

    /** Writes the header (and the payload if asked) as one trace line. */
    public final void dump(String tag, PrintStream out, boolean payload) {
        // The payload is decoded with the platform default charset for the trace only.
        StringBuffer b = new StringBuffer(tag);
        b.append(" t=").append(System.currentTimeMillis());
        b.append(" src=").append(getSrcPort()).append(" dst=").append(getDstPort());
        b.append(" seq=").append(getSeqNum()).append(" ack=").append(getAckNum());
        b.append(" win=").append(getWindow()).append(" len=").append(getLength());
        b.append(isSyn() ? " SYN" : "").append(isAck() ? " ACK" : "").append(isFin() ? " FIN" : "");
        b.append(isRst() ? " RST" : "").append(isPush() ? " PSH" : "");
        if (payload) {
            b.append(" [").append(new String(buffer, HEADER_SIZE, payloadLen)).append(']');
        }
        out.println(b);
    }

    /**
     * Big-endian, keeping only the low 16 bits: 0x12345 is stored as 0x2345.
     */
    private void putShort(int at, int value) {
        buffer[at] = (byte) (value >> 8);
        buffer[at + 1] = (byte) value;
    }

    private int getShort(int at) {
        return ((buffer[at] & 0xff) << 8) | (buffer[at + 1] & 0xff);
    }
}
