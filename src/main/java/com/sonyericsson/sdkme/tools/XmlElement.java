package com.sonyericsson.sdkme.tools;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A simple XML element tree with attributes in insertion order, child elements and raw byte
 * content. It serializes to UTF-8 bytes.
 */
public final class XmlElement {

    String name = null; // Element name
    Hashtable attributes = new Hashtable(); // Attribute name/value
    /**
     * Attribute names are kept in a list next to the table so serialization follows insertion
     * order; the table alone has no order.
     */
    Vector attributeNames = new Vector(); // Attribute names
    Vector children = new Vector(); // Children
    byte[] data = null; // Byte data

    public XmlElement(String name) {
        this.name = name;
    }

    /**
     * Add a child element
     */
    public void addChild(XmlElement child) {
        children.add(child);
    }

    /**
     * Get an iterator of the children
     */
    public Iterator childIterator() {
        return children.iterator();
    }

    /**
     * Add an attribute
     */
    public void setAttribute(String name, String value) {
        // Setting the same name twice adds it to the list twice, while the table keeps only the
        // last value. Serialization then writes the attribute twice, both times with the last
        // value.
        attributeNames.add(name);
        attributes.put(name, value);
    }

    /**
     * Get an iterator of the attribute names
     */
    public Iterator attributeNameIterator() {
        return attributeNames.iterator();
    }

    /**
     * Get an attribute
     */
    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    /**
     * Get element name
     */
    public String getName() {
        return name;
    }

    /**
     * Append data
     */
    public void appendData(byte[] data) {
        // The first array is stored as given, not copied. Later appends build a new joined array,
        // for example 3 bytes plus 4 bytes gives 7.
        if (this.data == null) {
            this.data = data;
        } else {
            byte[] d = new byte[this.data.length + data.length];
            System.arraycopy(this.data, 0,
                             d, 0,
                             this.data.length);
            System.arraycopy(data, 0,
                             d, this.data.length,
                             data.length);
            this.data = d;
        }
    }

    /**
     * Return array of the XML bytes
     */
    public byte[] toBytes() {
        return serialize(false);
    }

    /**
     * Return array of the XML bytes.
     * @param  debug  if true, replace jar data with a debug string.
     * @return  array of bytes.
     */
    public byte[] serialize(final boolean debug) {
        byte[] rc = null;
        ByteArrayOutputStream temp = new ByteArrayOutputStream();

        // Start the element
        StringBuffer buf = new StringBuffer();
        buf.append('<');
        buf.append(name);

        // Attribute values are written as given, with no escaping of quotes or markup.
        if (!attributes.isEmpty()) {
            // Add attributes
            Iterator it = attributeNameIterator();
            while (it.hasNext()) {
                String name = (String) it.next();
                buf.append(' ');
                buf.append(name);
                buf.append('=');
                buf.append('"');
                buf.append(getAttribute(name));
                buf.append('"');
            }
        }

        // Close tag if empty data and no children
        boolean closed = false;
        // With no data and no children the element is self-closing, for example <ok/>, and
        // serialization stops there.
        if ((data == null || data.length <= 0) && children.isEmpty()) {
            // Close start tag
            buf.append('/');
            closed = true;
        }

        // Close the start tag
        buf.append('>');
        try {
            // If UTF-8 is not available the platform default charset is used.
            rc = buf.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            rc = buf.toString().getBytes();
        }
        temp.write(rc, 0, rc.length);
        if (closed) {
            // Nothing else to do
            return temp.toByteArray();
        }

        // Append children
        Iterator it = children.iterator();
        // All children are written before the data, so mixed content always comes out children
        // first.
        while (it.hasNext()) {
            XmlElement e = (XmlElement) it.next();
            byte[] bytes = e.serialize(debug);
            temp.write(bytes, 0, bytes.length);
        }

        // Append data
        if (data != null) {
            // This compares references, not contents. It only matches when name is the same String
            // instance as the "jar" literal, such as an interned constant.
            if (debug && this.name == "jar") {
                String dummyString = "jar data ...";
                byte[] dummyArray;
                try {
                    dummyArray = dummyString.getBytes("UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    dummyArray = dummyString.getBytes();
                }
                temp.write(dummyArray, 0, dummyArray.length);
            } else {
                // Data bytes are written raw, with no escaping, so any markup bytes inside them go
                // straight into the output.
                temp.write(data, 0, data.length);
            }
        }

        // Terminate the element
        buf = new StringBuffer();
        buf.append('<');
        buf.append('/');
        buf.append(name);
        buf.append('>');
        try {
            rc = buf.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            rc = buf.toString().getBytes();
        }
        temp.write(rc, 0, rc.length);

        // Done
        return temp.toByteArray();
    }

    /**
     * Return string representation of the XML element.
     * Note that jar data is replaced by a placeholder string.
     */
    public String toString() {
        // Decoded with the platform default charset even though the bytes were encoded as UTF-8,
        // so non-ASCII text may show wrongly here.
        return new String(serialize(true));
    }
}
