package com.sonyericsson.sdkme.tools;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.XMLFilterImpl;

/**
 * The XML reader the tools parse proxy and phone replies with: the JDK's SAX parser, which hands
 * its events to the content handler set on this reader.
 */
public final class XMLParser extends XMLFilterImpl {

    public XMLParser() {
        try {
            setParent(SAXParserFactory.newInstance().newSAXParser().getXMLReader());
        } catch (Exception e) {
            throw new IllegalStateException("No SAX parser: " + e);
        }
    }
}
