/*
 * Filters messages by handing the held MsgFilterCriteria to each DisplayableMsg's complyWith
 * check, and saves and restores that criteria as XML. writeXML wraps the criteria's own XML in a
 * GenericMsg element. readXML rebuilds the criteria from the child elements of the node it
 * receives. Objects that are not DisplayableMsg always pass the filter.
 */
package com.sun.kvem.netmon.util;

import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.SyntaxErrorException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Filter common field of GenericMsg.
 */
public class GenericMsgFilter implements Filter {

    /**
     * Stays null after the no-argument constructor until readXML assigns it.
     */
    protected MsgFilterCriteria criteria;

    /**
     * Creates a filter without criteria.
     */
    public GenericMsgFilter() {
    }

    /**
     * New GenericMsgFilter.
     */
    public GenericMsgFilter(MsgFilterCriteria aCriteria) {
        criteria = aCriteria;
    }

    public MsgFilterCriteria getCriteria(){
        return criteria;
    }

    /**
     * @param msg An object of a class that implements DisplayableMsg
     * @return true if msg complies with the criteria or is not a DisplayableMsg
     */
    public boolean accept(Object msg){
        if(msg instanceof DisplayableMsg){
            DisplayableMsg dm = (DisplayableMsg)msg;
            return dm.complyWith(criteria);
        }else{
            return true;
        }
    }

    public void writeXML(String prefix, FileOutputStream stream) throws IOException{
        stream.write((prefix+"<GenericMsg>\n").getBytes("UTF-8"));
        // The criteria's elements are written one tab deeper than the enclosing GenericMsg tags.
        criteria.writeXML(prefix + "\t",stream);
        stream.write((prefix+"</GenericMsg>\n").getBytes("UTF-8"));
    }

    public void readXML(Node filterNode) throws SyntaxErrorException {
        NodeList msgNodes = filterNode.getChildNodes();
        int msgNumber = msgNodes.getLength();
        Properties p = new Properties();
        for(int i=0;i<msgNumber;i++){
            Node aNode = msgNodes.item(i);
            // Only element children become properties, so whitespace text and comments between
            // them are skipped.
            if(aNode.getNodeType() == Node.ELEMENT_NODE){
                // An empty element adds no key. When a name repeats, the later element's value
                // overwrites the earlier one.
                if(aNode.hasChildNodes()){
                    p.setProperty(aNode.getNodeName(),
                            aNode.getFirstChild().getNodeValue());
                }
            }
        }
        // Replaces any criteria held before, rather than merging with it.
        criteria = new MsgFilterCriteria(p);
    }


}
