// Stand-in for the MIDP tools' com.sun.midp.jadtool.JadWriter (not served on Maven Central): the members the project calls.
// Writes properties as JAD lines "Name: value", in order, UTF-8.
package com.sun.midp.jadtool;

import com.sun.midp.io.Properties;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class JadWriter {
    public static void write(Properties props, OutputStream out) throws IOException {
        Writer w = new OutputStreamWriter(out, "UTF-8");
        for (int i = 0; i < props.size(); i++) {
            w.write(props.getKeyAt(i) + ": " + props.getValueAt(i) + "\n");
        }
        w.flush();
    }
}
