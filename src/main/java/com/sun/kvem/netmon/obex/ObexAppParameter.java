/*
 * Parses an OBEX application-parameters header into three parallel lists (tag type, length label,
 * hex value), shows them in a shared Swing table, and saves and restores them as XML. parseHeader
 * reads the one-byte header id and the two-byte total length, then walks tag-length-value entries
 * that start after those 3 bytes. Each parameter, whether parsed or read from XML, adds exactly
 * one entry to each vector, which keeps the vectors index-aligned for AppParamTableModel. One
 * static JTable and model serve all instances, and getComponent points the model at the caller.
 */
package com.sun.kvem.netmon.obex;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.util.Writer;
import com.sun.kvem.util.ToolkitResources;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * OBEX header.
 *
 */
public final class ObexAppParameter extends ObexHeader { 

    private static final Debug debug = Debug.create(ObexPacket.class);

    /**
     * Parallel vectors: index i of types, lengths and values describes the same parameter.
     */
    Vector types;
    Vector lengths;
    Vector values;

    /**
     * Shared by every instance and guarded by the class lock in getComponent.
     */
    private static JTable table;
    private static AppParamTableModel model;

    ObexAppParameter() {
        types = new Vector();
        lengths = new Vector();
        values = new Vector();
    }
    
    ObexAppParameter(byte data[], int offset) throws Exception {
        super(data, offset);
    }

    protected void parseHeader() throws Exception {
        // The vectors are made here because the byte-array constructor does not create them
        // itself.
        types = new Vector();
        lengths = new Vector();
        values = new Vector();
        
        // Byte 0 is the header id and bytes 1-2 are the total length including those 3 bytes, so
        // the parameter data is length-3 bytes starting at offset+3.
        type = parseValue8(offset+0);
        name = getHeaderName(type);
        length = parseValue16(offset+1);
        value = hexValue(offset+3, length-3);
        
        int plen;
        
        // Each parameter is a 1-byte tag, a 1-byte length and plen data bytes, so pos moves on by
        // plen+2. Example: with length 9 and a parameter of length 4, pos 3 reads the tag, the
        // value is bytes 5-8, and the next pos is 9, which ends the loop.
        for (int pos = 3; pos < length; pos += plen+2) {
            int ptype = parseValue8(offset+pos);
            plen = parseValue8(offset+pos+1);
            // The tag is shown as uppercase hex, for example "0x1F".
            types.add("0x" + (Integer.toHexString(ptype).toUpperCase()));
            // When the declared length runs past the header end, plen is cut to length-pos, the
            // label says the data is truncated, and pos is set to length so this is the last
            // entry.
            if (pos + plen > length) {
                plen = length-pos;
                lengths.add(ToolkitResources.format("NETMON_DATALEN_TRUNCATED", Integer.toString(plen)));
                pos = length;
            } else {
                // lengths holds localized display text rather than numbers, and readXML puts it
                // back as text.
                lengths.add(ToolkitResources.format("NETMON_DATALENGTH", Integer.toString(plen)));
            }
            values.add(hexValue(offset+pos+2, plen));
        }
    }
    
    public String getLabelName() {
        return ToolkitResources.getString("NETMON_OBEX_APP_PARAM_TITLE");
    }

    public JTable getComponent() {
        synchronized (ObexAppParameter.class) {
            // Later calls reuse the one table and only retarget the model, so the table shows the
            // parameters of the most recent caller.
            if (table != null) {
                model.parm=this;
                return table;
            }
            
            table = new JTable();
            model = new AppParamTableModel();
            model.parm=this;
            table.setModel(model);
    
            TableColumnModel cm = table.getColumnModel();
    
            // Preferred widths for the index, type, value and size columns, in that order.
            cm.getColumn(0).setPreferredWidth(80);
            cm.getColumn(1).setPreferredWidth(100);
            cm.getColumn(2).setPreferredWidth(600);
            cm.getColumn(3).setPreferredWidth(300);
            return table;
        }
    }

    public void writeXML(String prefix, FileOutputStream os)
        throws IOException {

        os.write((prefix + "<" + getClassSuffix() + ">\n").getBytes("UTF-8"));
        
        // Name
        os.write((prefix + "\t<Name>" + name + "</Name>\n").getBytes("UTF-8"));
 
        // Value
        os.write((prefix + "\t<Value>"  + Writer.encodeXML(value) + 
            "</Value>\n").getBytes("UTF-8"));
        
        // Length
        os.write((prefix + "\t<Length>"  + length + 
            "</Length>\n").getBytes("UTF-8"));
        
        // Writes one Params element per parameter, with Type, Value and Length children that
        // readParams reads back.
        for (int i=0; i<types.size(); i++) {
            os.write((prefix + "\t<Params>\n").getBytes("UTF-8"));

            os.write((prefix + "\t\t<Type>" + 
                types.elementAt(i).toString() +
                    "</Type>\n").getBytes("UTF-8"));

            os.write((prefix + "\t\t<Value>" + 
                values.elementAt(i).toString() +
                    "</Value>\n").getBytes("UTF-8"));

            os.write((prefix + "\t\t<Length>" + 
                lengths.elementAt(i).toString() +
                    "</Length>\n").getBytes("UTF-8"));

            os.write((prefix + "\t</Params>\n").getBytes("UTF-8"));
        }
        
        os.write((prefix + "</" + getClassSuffix() + ">\n").getBytes("UTF-8"));
    }


    /**
     * Rebuilds one parameter from a Params element. A missing child leaves that field as "", and
     * one entry is always added to each vector, so the vectors stay aligned.
     */
    private void readParams(Node attrNode) throws SyntaxErrorException {
        Node subnode;
        String key;
        String val; 
        String valValue="";
        String valLength="";
        String type="";

        NodeList nlist = attrNode.getChildNodes();
        int len = nlist.getLength();

        for (int i = 0; i < len; i++) {
            subnode = nlist.item(i);
            if (subnode.hasChildNodes()) {
                key = subnode.getNodeName();
                val = subnode.getFirstChild().getNodeValue();
                try {
                    if (key.equals("Value")) {
                        valValue = val;
                    } else if (key.equals("Length")) {
                        valLength=val;
                    } else if (key.equals("Type")) {
                        type=val;
                    } else {
                        debug.println(2,
                                                "Unknown key: {0}", key);
                    }
                } catch (NumberFormatException nfe) {
                    throw new SyntaxErrorException(nfe);
                }
            }
        }
        types.add(type);
        values.add(valValue);
        lengths.add(valLength);
    }

    /**
     * Restores the header fields, and each Params child adds one parameter through readParams. The
     * vectors must already exist, as the no-argument constructor ensures. A Length that is not an
     * integer becomes SyntaxErrorException.
     */
    public void readXML(Node attrNode) throws SyntaxErrorException {
        Node subnode;
        String key;
        String val; 

        NodeList nlist = attrNode.getChildNodes();
        int len = nlist.getLength();

        for (int i = 0; i < len; i++) {
            subnode = nlist.item(i);
            if (subnode.hasChildNodes()) {
                key = subnode.getNodeName();
                val = subnode.getFirstChild().getNodeValue();
                try {
                    if (key.equals("Value")) {
                        value=val;
                    } else if (key.equals("Length")) {
                        length=Integer.parseInt(val);
                    } else if (key.equals("Name")) {
                        name=val;
                    } else if (key.equals("Params")) {
                        readParams(subnode);
                    } else {
                        debug.println(2,
                                          "Unknown key: {0}", key);
                    }
                    
                } catch (NumberFormatException nfe) {
                    throw new SyntaxErrorException(nfe);
                }
            }
        }
    }
}
