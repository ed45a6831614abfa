package com.sun.kvem.netmon;

import com.sun.kvem.netmon.util.Writer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class contains a filter criteria.
 */
public class MsgFilterCriteria {

    /**
     * The properties of the filter criteria.
     */
    private Properties props;

    /**
     * Constructs a filter from the given properties.
     * 
     * @param props
     *            the properties of the filter
     */
    public MsgFilterCriteria(Properties props) {
        // The given Properties object is kept as is, not copied, so later changes made by the
        // caller also change this filter.
        this.props = props;
    }

    /**
     * Returns the properties of the filter criteria.
     * 
     * @return new properties backed by the filter properties as defaults.
     */
    public Properties getProperties() {
        // The returned object has no entries of its own. getProperty falls back to the filter's
        // entries, and anything set on the result stays out of the filter.
        return new Properties(props);
    }

    /**
     * Writes the filter properties in an XML format to the given stream.
     * 
     * @param indent
     *            the string to indent with
     * @param stream
     *            the stream to write to
     * @throws IOException
     *             if an I/O error occurs
     */
    public void writeXML(String indent, FileOutputStream stream)
            throws IOException {
        // Keys come out in hashtable order, not insertion order. Each key becomes the element
        // name.
        for (Enumeration e = props.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = props.getProperty(key);
            stream.write((indent + "<" + key + ">").getBytes("UTF-8"));
            stream.write(Writer.encodeXML(value).getBytes("UTF-8"));
            stream.write(("</" + key + ">\n").getBytes("UTF-8"));
        }
    }
}
