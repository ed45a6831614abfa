/*
 * Writes a byte array to a new temporary file named after the type string, returning its path, or
 * null for empty input or any exception.
 */
package com.sonyericsson.mmedia;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves media data to a temporary file.
 */
public class MediaTempFile {

    public static String saveFile(byte[] buf, String type) {
        if (buf == null || buf.length == 0) {
            return null;
        }

        File tmp;

        try {
            // Type is both prefix and extension; createTempFile rejects prefixes under three
            // characters, so a type like "mp" returns null.
            tmp = File.createTempFile(type, "." + type);

            FileOutputStream stream = new FileOutputStream(tmp);
            stream.write(buf);
            stream.close();
        } catch (Exception e) {
            System.out.println("MediaTempFile Exception " + e);
            return null;
        }

        return tmp.getPath();
    }
}
