/*
 * Encodes and decodes DataElement trees in a tagged binary form over an L2CAPConnection. Each
 * element is a one-byte type tag, then either a fixed-width big-endian value or a 1, 2 or 4 byte
 * length followed by a payload; sequences and alternatives nest child elements in their payload.
 * Writes go through a transmit-MTU-sized buffer that is sent whenever it fills, so callers must
 * call flush after the last write to send any partly filled packet. Reads pull whole packets from
 * the connection into a receive-MTU-sized buffer and hand them out byte by byte. getDataSize and
 * getPureDataSize predict encoded lengths; they are used both to write length fields and, when
 * reading, to count how many bytes of a sequence the parsed children used up.
 */
package com.sun.kvem.jsr082.bluetooth;

import com.sun.kvem.bluetooth.DataElement;
import com.sun.kvem.bluetooth.L2CAPConnection;
import com.sun.kvem.bluetooth.UUID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

class DataL2CAPReaderWriter {

    /**
     * Tags for fixed-width values, matched exactly against the whole tag byte; the value after the
     * tag is as wide as getPureDataSize reports for that type.
     */
    private static final byte NULL_DATA = (byte) 0;
    private static final byte BOOLEAN_DATA = (byte) 40;
    private static final byte INT1_SIGNED = (byte) 16;
    private static final byte INT2_SIGNED = (byte) 17;
    private static final byte INT4_SIGNED = (byte) 18;
    private static final byte INT8_SIGNED = (byte) 19;
    private static final byte INT16_SIGNED = (byte) 20;
    private static final byte INT1_UNSIGNED = (byte) 8;
    private static final byte INT2_UNSIGNED = (byte) 9;
    private static final byte INT4_UNSIGNED = (byte) 10;
    private static final byte INT8_UNSIGNED = (byte) 11;
    private static final byte INT16_UNSIGNED = (byte) 12;
    private static final byte UUID_2 = (byte) 25;
    private static final byte UUID_4 = (byte) 26;
    private static final byte UUID_16 = (byte) 28;
    /**
     * Variable-length tags are split into a type part (TYPE_MASK) and a low three-bit size code
     * (SIZE_MASK) that selects how wide the length field after the tag is.
     */
    private static final byte TYPE_MASK = (byte) 248;
    private static final byte SIZE_MASK = (byte) 7;
    private static final byte SEQUENCE_TYPE = (byte) 48;
    private static final byte ALTERNATIVE_TYPE = (byte) 56;
    private static final byte STRING_TYPE = (byte) 64;
    /**
     * Size codes OR'd into a variable-length tag: SHORT_SIZE means a 1-byte length, NORMAL_SIZE 2
     * bytes and LONG_SIZE 4 bytes.
     */
    private static final byte SHORT_SIZE = (byte) 5;
    private static final byte NORMAL_SIZE = (byte) 6;
    private static final byte LONG_SIZE = (byte) 7;
    private L2CAPConnection con = null;
    /**
     * Outgoing packet buffer; writePos is the next free index and stays below its length after
     * every write method returns, because a full buffer is sent and reset at once.
     */
    private byte[] writeBuffer = null;
    private long writePos = 0;
    /**
     * Holds the last packet received; readSize is the byte count that receive returned and readPos
     * is the next unread index within it.
     */
    private byte[] readBuffer = null;
    private long readSize = 0;
    private long readPos = 0;

    /**
     * Both buffers are sized from the connection's MTUs, so each send carries at most one transmit
     * MTU and each receive can hold one full incoming packet.
     */
    DataL2CAPReaderWriter(L2CAPConnection _con) throws IOException {
        this.con = _con;
        writeBuffer = new byte[_con.getTransmitMTU()];
        readBuffer = new byte[_con.getReceiveMTU()];
    }

    /**
     * Encoded length of an element including its tag and any length field. Example: the string
     * "abc" has a payload of 3 bytes and fits a 1-byte length, so the result is 3 + 2 = 5.
     */
    long getDataSize(DataElement element) {
        int dataType = element.getDataType();
        long pureDataSize = getPureDataSize(element);
        if (dataType == NULL_DATA ||
                dataType == BOOLEAN_DATA ||
                dataType == INT1_SIGNED ||
                dataType == INT1_UNSIGNED ||
                dataType == INT2_SIGNED ||
                dataType == INT2_UNSIGNED ||
                dataType == INT4_SIGNED ||
                dataType == INT4_UNSIGNED ||
                dataType == INT8_SIGNED ||
                dataType == INT8_UNSIGNED ||
                dataType == INT16_SIGNED ||
                dataType == INT16_UNSIGNED) {
            // Fixed-width types add only the one tag byte to their payload.
            return pureDataSize + 1;
        } else if (dataType == SEQUENCE_TYPE ||
                dataType == ALTERNATIVE_TYPE ||
                dataType == DataElement.STRING ||
                dataType == STRING_TYPE ||
                dataType == DataElement.UUID) {
            // The header is the tag plus a length field of 1, 2 or 4 bytes, picked by the same
            // thresholds writeDataElement uses, so the predicted size matches what is written.
            if (pureDataSize <= 0xFF) {
                // 1 byte descriptor
                return pureDataSize + 2;
            } else if (pureDataSize <= 0xFFFF) {
                // 2 byte descriptor
                return pureDataSize + 3;
            } else if (pureDataSize <= 0xFFFFFFFFL) {
                // 4 byte descriptor
                return pureDataSize + 5;
            } else {
                throw new RuntimeException("Unexpected too large size.");
            }
        } else {
            throw new RuntimeException("Unexpected Data Type");
        }
    }

    /**
     * Payload length without the tag or length field; sequences and alternatives sum their
     * children's full encoded sizes through getDataSize, which recurses for nested containers.
     */
    long getPureDataSize(DataElement element) {
        int dataType = element.getDataType();
        if (dataType == NULL_DATA) {
            return 0;
        } else if (dataType == BOOLEAN_DATA) {
            return 1;
        } else if (dataType == INT1_SIGNED || dataType == INT1_UNSIGNED) {
            return 1;
        } else if (dataType == INT2_SIGNED || dataType == INT2_UNSIGNED) {
            return 2;
        } else if (dataType == INT4_SIGNED || dataType == INT4_UNSIGNED) {
            return 4;
        } else if (dataType == INT8_SIGNED || dataType == INT8_UNSIGNED) {
            return 8;
        } else if (dataType == INT16_SIGNED || dataType == INT16_UNSIGNED) {
            return 16;
        } else if (dataType == SEQUENCE_TYPE || dataType == ALTERNATIVE_TYPE) {
            long totalSize = 0;
            Enumeration enum1 = (Enumeration) element.getValue();
            while (enum1.hasMoreElements()) {
                totalSize += getDataSize((DataElement) enum1.nextElement());
            }
            return totalSize;
        } else if (dataType == DataElement.STRING || dataType == STRING_TYPE) {
            // Counts bytes of the string encoded in the platform default charset, which is what
            // writeDataElement sends, not its character count.
            return ((String) element.getValue()).getBytes().length;
        } else if (dataType == DataElement.UUID) {
            // A UUID is sent as the characters of its string form, so its payload size is that
            // string's length.
            return ((UUID) element.getValue()).toString().length();
        } else {
            throw new RuntimeException("Unexpected Data Type");
        }
    }

    /**
     * Writes one element into the outgoing buffer, recursing into children of sequences and
     * alternatives; the length field is written before the children, so it must come from
     * getPureDataSize.
     */
    void writeDataElement(DataElement element) throws IOException {
        long pureDataSize = getPureDataSize(element);
        int dataType = element.getDataType();
        if (dataType == NULL_DATA ||
                dataType == BOOLEAN_DATA ||
                dataType == INT1_SIGNED ||
                dataType == INT1_UNSIGNED ||
                dataType == INT2_SIGNED ||
                dataType == INT2_UNSIGNED ||
                dataType == INT4_SIGNED ||
                dataType == INT4_UNSIGNED ||
                dataType == INT8_SIGNED ||
                dataType == INT8_UNSIGNED ||
                dataType == INT16_SIGNED ||
                dataType == INT16_UNSIGNED) {
            // Each value follows its tag in big-endian order; integers up to 8 bytes are narrowed
            // from getLong, while the three byte-array types below are copied as they are.
            switch (dataType) {
            case NULL_DATA:
                writeByte(NULL_DATA);
                break;
            case BOOLEAN_DATA:
                writeByte(BOOLEAN_DATA);
                writeBoolean(element.getBoolean());
                break;
            case INT1_SIGNED:
                writeByte(INT1_SIGNED);
                writeByte((byte)element.getLong());
                break;
            case INT1_UNSIGNED:
                writeByte(INT1_UNSIGNED);
                writeByte((byte)element.getLong());
                break;
            case INT2_SIGNED:
                writeByte(INT2_SIGNED);
                writeShort((short)element.getLong());
                break;
            case INT2_UNSIGNED:
                writeByte(INT2_UNSIGNED);
                writeShort((short)element.getLong());
                break;
            case INT4_SIGNED:
                writeByte(INT4_SIGNED);
                writeInteger((int)element.getLong());
                break;
            case INT4_UNSIGNED:
                writeByte(INT4_UNSIGNED);
                writeInteger((int)element.getLong());
                break;
            case INT8_SIGNED:
                writeByte(INT8_SIGNED);
                writeLong(element.getLong());
                break;
            case INT8_UNSIGNED:
                writeByte(INT8_UNSIGNED);
                writeBytes((byte[])element.getValue());
                break;
            case INT16_SIGNED:
                writeByte(INT16_SIGNED);
                writeBytes((byte[])element.getValue());
                break;
            case INT16_UNSIGNED:
                writeByte(INT16_UNSIGNED);
                writeBytes((byte[])element.getValue());
                break;
            default:
            }
        } else if (dataType == SEQUENCE_TYPE ||
                dataType == ALTERNATIVE_TYPE ||
                dataType == DataElement.STRING ||
                dataType == STRING_TYPE) {

            // shared writer
            int type = 0;
            // DataElement.STRING and STRING_TYPE both produce the same STRING_TYPE tag on the
            // wire.
            switch (dataType) {
            case SEQUENCE_TYPE:
                type = SEQUENCE_TYPE;
                break;
            case ALTERNATIVE_TYPE:
                type = ALTERNATIVE_TYPE;
                break;
            case DataElement.STRING:
                type = STRING_TYPE;
                break;
            case STRING_TYPE:
                type = STRING_TYPE;
                break;
            }
            // end of shared writer

            if (pureDataSize <= 0xFF) {
                // 1 byte descriptor
                writeByte((byte)(type | SHORT_SIZE));
                // 1-byte length, used for payloads up to 255 bytes; for example a 200-byte string
                // gets the tag STRING_TYPE | SHORT_SIZE and then one length byte.
                writeByte((byte)pureDataSize);
            } else if (pureDataSize <= 0xFFFF) {
                // 2 byte descriptor
                writeByte((byte)(type | NORMAL_SIZE));
                // 2-byte length for payloads from 256 to 65535 bytes.
                writeShort((short)pureDataSize);
            } else {
                // 4 byte descriptor
                writeByte((byte)(type | LONG_SIZE));
                // 4-byte length for anything larger.
                writeInteger((int)pureDataSize);
            }

            // shared writer
            if (dataType == STRING_TYPE || dataType == DataElement.STRING) {
                // Uses the same default-charset bytes that getPureDataSize counted for the length
                // field.
                writeBytes(((String) element.getValue()).getBytes());
            } else if (dataType == SEQUENCE_TYPE || dataType == ALTERNATIVE_TYPE) {
                // Children are written in enumeration order; readDataElement adds them back in the
                // order they arrive.
                Enumeration enum1 = (Enumeration) element.getValue();
                while (enum1.hasMoreElements()) {
                    writeDataElement((DataElement) enum1.nextElement());
                }
            }
            // end of shared writer
        } else if (dataType == DataElement.UUID) {
            // UUIDs are written as the UUID_16 tag, a single length byte and the bytes of the
            // UUID's string form.
            writeByte(UUID_16);
            writeByte(pureDataSize);
            writeBytes(element.getValue().toString().getBytes());
        } else {
            throw new RuntimeException("Unexpected Data Type");
        }
    }

    /**
     * A true value is written as 1 and a false one as 0; readBoolean treats any nonzero byte as
     * true.
     */
    void writeBoolean(boolean value) throws IOException {
        writeByte(value ? (byte) 0x01 : (byte) 0x00);
    }

    /**
     * Stores one byte and sends the buffer as soon as it is full, so a send never carries more
     * than the transmit MTU.
     */
    void writeByte(long value) throws IOException {
        if (writePos < 0 || writePos >= writeBuffer.length) {
            throw new IndexOutOfBoundsException();
        }
        writeBuffer[(int) writePos] = (byte) value;
        writePos++;
        // Sending here instead of on the next write keeps writePos below the buffer length, which
        // the bounds checks in writeByte, writeBytes and flush depend on.
        if (writePos == writeBuffer.length) {
            con.send(writeBuffer);
            writePos = 0;
        }
    }

    /**
     * Big-endian: the high byte goes out first.
     */
    void writeShort(short value) throws IOException {
        writeByte((byte) ((value >>> 8) & 0xFF));
        writeByte((byte) ((value >>> 0) & 0xFF));
    }

    /**
     * High 16 bits first, then low 16 bits, giving four bytes in big-endian order.
     */
    void writeInteger(int value) throws IOException {
        writeShort((short) ((value >>> 16) & 0xFFFF));
        writeShort((short) ((value >>> 0) & 0xFFFF));
    }

    /**
     * High 32 bits first, then low 32 bits, giving eight bytes in big-endian order.
     */
    void writeLong(long value) throws IOException {
        writeInteger((int) ((value >>> 32) & 0xFFFFFFFFFFFFFFFFL));
        writeInteger((int) ((value >>> 0) & 0xFFFFFFFFFFFFFFFFL));
    }

    /**
     * Copies a byte array into the outgoing buffer, sending each time the buffer fills. Example
     * with a 10-byte MTU, writePos 7 and 5 bytes: 5 >= 3, so 3 bytes fill the buffer, it is sent
     * and writePos becomes 0; then 2 < 10, so the last 2 bytes are copied and writePos ends at 2.
     */
    void writeBytes(byte[] values) throws IOException {
        if (writePos < 0 || writePos >= writeBuffer.length) {
            throw new IndexOutOfBoundsException();
        }
        int offset = 0;
        // Uses >= so a chunk that exactly fills the buffer is sent right away, keeping writePos
        // below the buffer length.
        while (values.length - offset >= writeBuffer.length - writePos) {
            // available space in writeBuffer is smaller than values
            int numberOfBytes = writeBuffer.length - (int) writePos;
            System.arraycopy(values, offset, writeBuffer, (int) writePos, numberOfBytes);
            con.send(writeBuffer);
            writePos = 0;
            offset += numberOfBytes;
        }
        // the rest of the values can be written to the writeBuffer
        int numberOfBytes = values.length - offset;
        // Skips the copy when nothing is left; writePos is still advanced by the zero count.
        if (numberOfBytes > 0) {
            System.arraycopy(values, offset, writeBuffer, (int) writePos, numberOfBytes);
        }
        writePos += numberOfBytes;
    }

    /**
     * Sends only the filled prefix of the buffer as a new array sized writePos, then resets the
     * position for the next packet.
     */
    void flush() throws IOException {
        if (writePos < 0 || writePos >= writeBuffer.length) {
            throw new IndexOutOfBoundsException();
        }
        // An empty buffer sends nothing.
        if (writePos == 0) {
            return;
        }
        byte[] arr = new byte[(int) writePos];
        System.arraycopy(writeBuffer, 0, arr, 0, (int) writePos);
        con.send(arr);
        writePos = 0;
    }

    /**
     * Reads one element from the incoming stream, recursing for sequences and alternatives;
     * receives happen inside readByte and readBytes as buffered bytes run out.
     */
    DataElement readDataElement() throws IOException {
        byte nextByte = readByte();

        if (nextByte == NULL_DATA ||
                nextByte == BOOLEAN_DATA ||
                nextByte == INT1_SIGNED ||
                nextByte == INT1_UNSIGNED ||
                nextByte == INT2_SIGNED ||
                nextByte == INT2_UNSIGNED ||
                nextByte == INT4_SIGNED ||
                nextByte == INT4_UNSIGNED ||
                nextByte == INT8_SIGNED ||
                nextByte == INT8_UNSIGNED ||
                nextByte == INT16_SIGNED ||
                nextByte == INT16_UNSIGNED) {
            switch (nextByte) {
            case NULL_DATA:
                return new DataElement(DataElement.NULL);
            case BOOLEAN_DATA:
                return new DataElement(readBoolean());
            case INT1_SIGNED:
                return new DataElement(DataElement.INT_1, (long)readByte());
            case INT1_UNSIGNED:
                // Unsigned values are masked after reading so a high bit set on the wire does not
                // become a negative long.
                return new DataElement(DataElement.U_INT_1, (long)(readByte()&0xFF));
            case INT2_SIGNED:
                return new DataElement(DataElement.INT_2, (long)readShort());
            case INT2_UNSIGNED:
                return new DataElement(DataElement.U_INT_2, (long)(readShort()&0xFFFF));
            case INT4_SIGNED:
                return new DataElement(DataElement.INT_4, (long)readInteger());
            case INT4_UNSIGNED:
                return new DataElement(DataElement.U_INT_4, readInteger()&0xFFFFFFFFL);
            case INT8_SIGNED:
                return new DataElement(DataElement.INT_8, readLong());
            case INT8_UNSIGNED:
                // 8-byte unsigned and 16-byte values are kept as raw byte arrays, matching how
                // writeDataElement sends them.
                return new DataElement(DataElement.U_INT_8, readBytes(8));
            case INT16_SIGNED:
                return new DataElement(DataElement.INT_16, readBytes(16));
            case INT16_UNSIGNED:
                return new DataElement(DataElement.U_INT_16, readBytes(16));
            default:
                return null;
            }
        } else if ((nextByte&TYPE_MASK) == SEQUENCE_TYPE ||
                (nextByte&TYPE_MASK) == ALTERNATIVE_TYPE ||
                (nextByte&TYPE_MASK) == STRING_TYPE) {
            // Variable-length tags are matched by type bits only; the low size bits then decide
            // how many length bytes to read.
            long size = 0;

            // shared reader
            if ((nextByte&SIZE_MASK) == SHORT_SIZE) {
                // 1 byte descriptor
                size = (long)(readByte()&0xFF);
            } else if ((nextByte&SIZE_MASK) == NORMAL_SIZE) {
                // 2 byte descriptor
                size = (long)(readShort()&0xFFFF);
            } else if ((nextByte&SIZE_MASK) == LONG_SIZE) {
                // 4 byte descriptor
                size = readInteger()&0xFFFFFFFFL;
            } else {
                // An unknown size code leaves size at 0, so a string is read as empty and a
                // sequence or alternative as having no children.
                System.err.println("Unknown Size Mask");
            }
            // end of shared reader

            if ((nextByte&TYPE_MASK) == STRING_TYPE) {
                // The length is checked before the narrowing cast, since readBytes takes an int
                // count.
                if (size > Integer.MAX_VALUE) {
                    throw new IOException("String size out of range");
                }
                // Bytes are decoded with the platform default charset, the same one the writer
                // used.
                return new DataElement(DataElement.STRING, new String(readBytes((int)size)));
            }

            String s = null;
            DataElement result = null;
            DataElement[] elements = null;
            long totalSize = 0;
            // Sequence tags become DATSEQ and alternative tags become DATALT; the same child loop
            // fills both.
            if ((nextByte&TYPE_MASK) == SEQUENCE_TYPE) {
                result = new DataElement(DataElement.DATSEQ);
            } else {
                result = new DataElement(DataElement.DATALT);
            }
            // Children are read until their recomputed encoded sizes add up to the length field,
            // so this depends on getDataSize matching the writer's layout exactly. Example: size 5
            // holding one INT_4 child; getDataSize gives 4 + 1 = 5, so the loop stops after one
            // child.
            while (totalSize < size) {
                DataElement temp = readDataElement();
                totalSize += getDataSize(temp);
                result.addElement(temp);
            }
            return result;
        } else if (nextByte == UUID_16) {
            // The length byte is masked to 0 to 255 before it is used as the byte count of the
            // UUID string.
            String uuidString = new String(readBytes(readByte()&0xFF));
            return new DataElement(DataElement.UUID, new UUID(uuidString, false));
        } else {
            // unknown data type
            throw new RuntimeException("Unknown Data Type");
        }
    }

    /**
     * Any nonzero byte is read as true.
     */
    boolean readBoolean() throws IOException {
        byte b = readByte();
        if (b == (byte) 0x00) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the next byte, receiving a new packet into readBuffer when needed.
     */
    byte readByte() throws IOException {
        // A position of 0 or one equal to readSize both cause a receive, so a packet is pulled at
        // the first read and again each time the previous one has been used up.
        if (readPos == 0 || readPos == readSize) {
            readSize = con.receive(readBuffer);
            readPos = 0;
        } else if (readPos < 0 || readPos > readSize) {
            throw new IndexOutOfBoundsException();
        }
        byte result = readBuffer[(int) readPos];
        readPos++;
        return result;
    }

    /**
     * Java evaluates the operands left to right, so the first byte read becomes the high byte,
     * matching writeShort's order.
     */
    short readShort() throws IOException {
        return (short) (((readByte()&0xFF) << 8) + ((readByte()&0xFF) << 0));
    }

    /**
     * Two shorts, high one first; each is masked so its sign does not spread into the other half.
     */
    int readInteger() throws IOException {
        return ((readShort()&0xFFFF) << 16) + ((readShort()&0xFFFF) << 0);
    }

    /**
     * Two ints, high one first; they are widened with the 0xFFFFFFFFL mask so the low half adds
     * without sign extension.
     */
    long readLong() throws IOException {
        return ((readInteger()&0xFFFFFFFFL) << 32) + ((readInteger()&0xFFFFFFFFL) << 0);
    }

    /**
     * Reads exactly size bytes, possibly spanning several packets, and returns them as a new
     * array.
     */
    byte[] readBytes(int size) throws IOException {
        if (size < 0) {
            throw new IOException("Negative data size");
        }
        // grow the result as data arrives rather than allocating it up front
        ByteArrayOutputStream result =
                new ByteArrayOutputStream(Math.min(size, readBuffer.length));
        // Counts the bytes still to be copied into the result.
        int remaining = size;
        // refill readBuffer when at its start or fully consumed
        if (readPos == 0 || readPos == readSize) {
            // Same refill rule as readByte, so a call at the start of the stream or at the end of
            // a packet starts from a fresh packet.
            readSize = con.receive(readBuffer);
            readPos = 0;
        } else if (readPos < 0 || readPos > readSize) {
            throw new IndexOutOfBoundsException();
        }
        // While the request is larger than what is left unread, copy the rest of the packet and
        // receive the next one. Example: readSize 10, readPos 6 and 9 bytes wanted: 9 > 4, so 4
        // are copied, remaining becomes 5, and a new packet is received with readPos 0; if that
        // packet has at least 5 bytes, the loop ends.
        while (remaining > readSize - readPos) {
            // size of bytes to read is bigger than the remaining size of
            // readBuffer
            int numberOfBytes = (int) (readSize - readPos);
            result.write(readBuffer, (int) readPos, numberOfBytes);
            remaining -= numberOfBytes;
            readSize = con.receive(readBuffer);
            readPos = 0;
        }
        // the rest of the bytes are in the read buffer, just read them
        result.write(readBuffer, (int) readPos, remaining);
        // Leaves readPos just past the last consumed byte, so the next readByte continues within
        // the same packet.
        readPos += remaining;
        // The result holds the bytes in the order they were received.
        return result.toByteArray();
    }
}
