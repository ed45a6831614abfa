package com.sun.kvem.midp.io.j2se.wma;

/**
 * One part of a multipart (MMS) message: its content bytes and the MIME
 * headers that describe them.
 */
public class MessagePart {

    /**
     * The array is kept as passed, with no copy, and getContent returns that same array, so later
     * changes by the caller show through getContent and getLength.
     */
    private byte[] content;
    private String mimeType;
    private String contentID;
    private String contentLocation;
    private String encoding;

    /**
     * Constructs a message part.
     *
     * @param content the content bytes
     * @param mimeType the MIME type of the content
     * @param contentID the content ID, unique within its message
     * @param contentLocation the content location (a file name), or null
     * @param encoding the character encoding of the content, or null
     */
    public MessagePart(byte[] content, String mimeType, String contentID,
                       String contentLocation, String encoding) {
        // No argument is checked here. Null content is allowed and then counts as length 0.
        this.content = content;
        this.mimeType = mimeType;
        this.contentID = contentID;
        this.contentLocation = contentLocation;
        this.encoding = encoding;
    }

    public byte[] getContent() {
        return content;
    }

    public String getContentID() {
        return contentID;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getMIMEType() {
        return mimeType;
    }

    /**
     * @return the number of content bytes, 0 when there is no content
     */
    public int getLength() {
        return content == null ? 0 : content.length;
    }
}
