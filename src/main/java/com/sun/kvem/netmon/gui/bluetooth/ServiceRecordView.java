/*
 * Renders a Bluetooth service record as a fully expanded JTree under a fixed "Service Record"
 * root. setServiceRecord clears the root and adds one child per attribute in ascending ID order.
 * Each child is labelled with getAttributeName plus the element's text. Sequence-like elements go
 * to addDataSequence, which recurses to nest their members. Both methods count each node they add
 * in numRows, and setServiceRecord then expands that many rows so the whole tree shows at once.
 */
package com.sun.kvem.netmon.gui.bluetooth;

import com.sun.kvem.netmon.bluetooth.DataElement;
import com.sun.kvem.netmon.bluetooth.ServiceRecord;

import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

class ServiceRecordView extends JTree {
    
    /**
     * Root node shared with the tree model; setServiceRecord clears and refills it in place, so
     * the model itself is never replaced.
     */
    DefaultMutableTreeNode top;
    /**
     * Number of nodes added by the last setServiceRecord, root included; reset to 1 at the start
     * of each call.
     */
    int numRows;

    public ServiceRecordView(DefaultMutableTreeNode top) {
        super(top);
        this.top = top;
    }

    /**
     * Builds the root first because the JTree constructor needs it, and the same node must also be
     * kept in top.
     */
    public static ServiceRecordView create() {
        DefaultMutableTreeNode top = 
            new DefaultMutableTreeNode("Service Record");

        return new ServiceRecordView(top);
    }


    public void setServiceRecord(ServiceRecord sr) {
        numRows = 1; // top row

        // Remove all children from the top
        top.removeAllChildren();

        // A null record leaves only the root, but the model is still told its structure changed so
        // the old children vanish from view.
        if(sr == null) {
            ((DefaultTreeModel)treeModel).nodeStructureChanged(top);
            return;
        }

        // Copying the records into a TreeMap orders attributes by ID and lets the loop consume
        // entries without changing the record's own map.
        TreeMap attributeHashtable =
            new TreeMap(sr.getRecords());

        // Taking firstKey and removing it on each pass walks IDs in ascending order; for example,
        // IDs 4, 0 and 1 are added as 0, 1, 4.
        while(!attributeHashtable.isEmpty()) {
            Integer attributeID = (Integer)attributeHashtable.firstKey();
            DataElement attributeDE =
                (DataElement)attributeHashtable.remove(attributeID);

            DefaultMutableTreeNode node = 
                new DefaultMutableTreeNode(getAttributeName(attributeID.intValue())
                                           + attributeDE);

            // Sequence-like data types get their elements as child nodes
            switch(attributeDE.getDataType()) {
                case 48:
                case 56:
                case -2:
                    // The attribute ID is passed as the type, so addDataSequence can label members
                    // of ServiceClassIDList (1) and ProtocolDescriptorList (4) by position.
                    addDataSequence(node, attributeDE, attributeID.intValue());
            }
            top.add(node);
            numRows++;
        }

        // Signal to the JTree that we are finished modifying the model
        ((DefaultTreeModel)treeModel).nodeStructureChanged(top);

        // Finally expand all rows so the data is all on the surface.
        for(int i=0;i<numRows;i++) {
            // Rows are expanded top-down, so each expansion exposes the rows beneath before the
            // loop reaches them; numRows counts every node, enough to reach the deepest rows.
            expandRow(i);
        }
    }

    /**
     * Adds one child per element of dSeq under baseNode, labels it by position according to type,
     * and recurses into nested sequence elements. A protocol list (type 4) passes -2 to its
     * members, so each protocol entry labels its first element ProtocolName and the rest as
     * numbered parameters. Any other type gets no prefix and passes -1 on.
     */
    private void addDataSequence(DefaultMutableTreeNode baseNode, DataElement dSeq, int type) {
        String prefix = "";
        Vector v = dSeq.getVector();
        for(int i=0;i<v.size();i++) {
            DataElement de = (DataElement)v.elementAt(i);
            prefix = "";
            int subType = -1;
            // type is the attribute ID, or -2 for a single protocol entry
            switch(type) {
                case 1:
                    prefix = "ServiceClass"+ i + ": ";
                    break;
                case 4:
                    prefix = "Protocol"+ i + ": ";
                    // Members of a protocol list are lists themselves and get the -2 labelling
                    // when recursed into.
                    subType = -2;
                    break;
                case -2:
                    if(i == 0) {
                        prefix = "ProtocolName: ";
                    } else {
                        // Parameters are numbered from 0 after the name, so the element at index 2
                        // becomes ProtocolSpecificParameter1.
                        prefix = "ProtocolSpecificParameter"+(i-1)+": ";
                    }
                    break;
            }

            DefaultMutableTreeNode node = 
                new DefaultMutableTreeNode(prefix + de);
            // Unlike the attribute level, -2 is not matched here; nested elements recurse only for
            // the two sequence-like types.
            switch(de.getDataType()) {
                case 48:
                case 56:
                    addDataSequence(node, de, subType);
            }
            baseNode.add(node);
            // Counted so that setServiceRecord expands enough rows to reach this node.
            numRows++;
        }
    }
        
    /**
     * Names the universal attribute IDs 0x0000 to 0x000C and the server IDs 0x0200 and 0x0201. For
     * example, 4 gives "Attrib #4(ProtocolDescriptorList): " and an unlisted 0x0100 gives "Attrib
     * #256: ". The trailing colon and space lead into the element text that setServiceRecord
     * appends.
     */
    private final static String getAttributeName(int attributeID) {
        String s;
        switch(attributeID) {
            // Universal attributes 
            case 0x0000:
                s = "ServiceRecordHandle";
                break;

            case 0x0001:
                s = "ServiceClassIDList";
                break;

            case 0x0002:
                s = "ServiceRecordState";
                break;

            case 0x0003:
                s = "ServiceID";
                break;
                
            case 0x0004: 
                s = "ProtocolDescriptorList";
                break;

            case 0x0005:
                s = "BrowseGroupList";
                break;
            case 0x0006:
                s = "LanguageBasedAttributeIDList";
                break;

            case 0x0007:
                s = "ServiceInfoTimeToLive";
                break;

            case 0x0008:
                s = "ServiceAvailability";
                break;

            case 0x0009:
                s = "BluetoothProfileDescriptorList";
                break;

            case 0x000A:
                s = "DocumentationURL";
                break;

            case 0x000B:
                s = "ClientExecutableURL";
                break;

            case 0x000C:
                s = "IconURL";
                break;

                // Service discovery server
            case 0x0200:
                s = "VersionNumberList";
                break;

            case 0x0201:
                s = "ServiceDatabaseState";
                break;

            default:
                return "Attrib #" + attributeID + ": ";
        }
        return "Attrib #" + attributeID + "(" + s + "): ";
    }
}
