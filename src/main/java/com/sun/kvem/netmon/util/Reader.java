/*
 * Restores recorded sessions and filter sets from XML into the NetMonPanel array given at
 * construction. loadSession finds the Session element and turns each child element into a message,
 * creating it reflectively from the element's name and filling it through readXML. It then hands
 * the full list to every panel. loadFilter indexes the Filters children by name, builds one Filter
 * per panel from the entry matching that panel's content type, and applies the filters only after
 * all have been built. Class, cast, instantiation and XML parse errors surface as
 * SyntaxErrorException; other failures are logged and reported as false.
 */
package com.sun.kvem.netmon.util;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.gui.NetMonPanel;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * This class loads info from a file.
 */
public class Reader {
    private static final Debug debug = Debug.create(Reader.class);
    /**
     * Shared by both load methods; each entry is a target of every successful load.
     */
    private NetMonPanel[] protocols;

    /**
     * Package prefix for message element names, so an element named X is loaded as class
     * com.sun.kvem.netmon.X.
     */
    private static final String netMonBase=
            "com.sun.kvem.netmon";

    public Reader(NetMonPanel[] allProtocols){
        protocols = allProtocols;
    }

    /**
     * Load a recorded session into the main panel
     * @param aFile
     * @return true if file was successfully loaded.
     */
    public boolean loadSession(File aFile) throws FileNotFoundException,SyntaxErrorException{
        boolean result = false;
        List data = new LinkedList();
        try {
            DocumentBuilderFactory dbf;
            DocumentBuilder db;
            Document doc;
            Node aNode;

            dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            db = dbf.newDocumentBuilder();
            doc = db.parse(aFile);

            aNode = doc.getFirstChild();

            // Skips top-level nodes before the Session element. If none exists, the walk reaches
            // null, and the resulting exception falls to the general handler, so the method
            // returns false.
            while(!aNode.getNodeName().equals("Session"))
                aNode = aNode.getNextSibling();


            NodeList msgNodes = aNode.getChildNodes();
            int msgNumber = msgNodes.getLength();

            for(int i=0;i<msgNumber;i++){
                aNode = msgNodes.item(i);
                // Skips whitespace text and comment nodes between the message elements.
                if(aNode.getNodeType() == Node.ELEMENT_NODE){

                    Class msgClass = Class.forName(
                            netMonBase + 
                            "." + aNode.getNodeName()
                    );
                    // The class needs an accessible no-argument constructor. A class that is not a
                    // DisplayableMsg raises ClassCastException, which becomes a
                    // SyntaxErrorException below.
                    DisplayableMsg msg = (DisplayableMsg)msgClass.newInstance();
                    msg.readXML(aNode);
                    // Messages keep their document order in the list.
                    data.add(msg);
                }
            }

            //if everything where Ok
            result = true;

        } catch (SyntaxErrorException e){
            // Rethrown here so the catch-all at the end does not swallow it.
            throw e;
        } catch (ClassNotFoundException e) {
            throw new SyntaxErrorException(e);
        } catch (ClassCastException e) {
            throw new SyntaxErrorException(e);
        } catch (InstantiationException e) {
            throw new SyntaxErrorException(e);
        } catch (SAXParseException e) {
            throw new SyntaxErrorException(e);
        } catch (Exception e) {
            // Any other failure, such as IllegalAccessException, is only logged. The result stays
            // false and no panel is touched.
            debug.exception(1, e);
        } 

        // Panels receive data only after the whole file has parsed, so a partial load never
        // reaches them. Every panel receives the same list.
        if(result){
            //set messages as loaded
            for(int i=0;i<protocols.length;i++){
                protocols[i].loadMessages(data);
            }
        }

        return result;
    }

    /**
     * Load a recorded filters into the main panel
     * @param aFile
     * @param auxFilterPnl
     * @return true if file was loaded succesfuly.
     */
    public boolean loadFilter(File aFile, Filter auxFilterPnl) throws FileNotFoundException,SyntaxErrorException{
        boolean result = false;
        Hashtable data = new Hashtable();
        try {
            DocumentBuilderFactory dbf;
            DocumentBuilder db;
            Document doc;
            Node aNode;

            dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            db = dbf.newDocumentBuilder();
            doc = db.parse(aFile);
            aNode = doc.getFirstChild();
            // Same walk as in loadSession, but looking for the Filters element.
            while(!aNode.getNodeName().equals("Filters"))
                aNode = aNode.getNextSibling();

            NodeList msgNodes = aNode.getChildNodes();
            int msgNumber = msgNodes.getLength();
            for(int i=0;i<msgNumber;i++){
                aNode = msgNodes.item(i);
                if(aNode.getNodeType() == Node.ELEMENT_NODE){
                    // Keyed by element name, which must match a panel's content type. A repeated
                    // name keeps only the last element.
                    data.put(aNode.getNodeName(),aNode);
                }
            }
            // Filters are built for every panel first, and the panels are changed only when all
            // of them have loaded.
            Filter[] filters = new Filter[protocols.length];
            {
                // A panel with no matching entry makes the lookup return null. The resulting
                // exception is caught by the general handler, so the method returns false and no
                // filters are applied.
                for(int i=0;i<protocols.length;i++){
                    //get the content type tag
                    Node aFilterNode =
                            (Node)data.get(protocols[i].getContentType());
                    //get the first child which is the single filter
                    aFilterNode = aFilterNode.getFirstChild();
                    // Skips leading whitespace text to reach the single filter element.
                    while(aFilterNode.getNodeType() != Node.ELEMENT_NODE){
                        aFilterNode = aFilterNode.getNextSibling();
                    }
                    String filterName = aFilterNode.getNodeName();
                    // Element name GenericMsg resolves to
                    // com.sun.kvem.netmon.util.GenericMsgFilter, matching the tag
                    // GenericMsgFilter.writeXML emits.
                    Class filterClass = Class.forName("com.sun.kvem.netmon.util." +
                            filterName+"Filter");
                    // Assigning the parameter does not change the caller's reference; the caller
                    // only sees the result through setFilter.
                    auxFilterPnl = (Filter)filterClass.newInstance();
                    auxFilterPnl.readXML(aFilterNode);

                    filters[i] = auxFilterPnl;
                }
            }
            // Filters are applied only after every panel's filter has been built, so a failure
            // partway leaves all panels with their old filters.
            for(int i=0;i<protocols.length;i++){
                protocols[i].setFilter(filters[i]);
            }
            result = true;
        } catch (SyntaxErrorException e){
            throw e;
        } catch (ClassNotFoundException e) {
            throw new SyntaxErrorException(e);
        } catch (ClassCastException e) {
            throw new SyntaxErrorException(e);
        } catch (InstantiationException e) {
            throw new SyntaxErrorException(e);
        } catch (SAXParseException e) {
            throw new SyntaxErrorException(e);
        } catch (Exception e) {
            // Also logged as a warning, unlike the debug-only logging in loadSession.
            Debug.warning(e.toString());
            debug.exception(2, e);
        } // end of try-catch

        return result;
    }
}
