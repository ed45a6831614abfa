package com.sonyericsson.sdkme.tools;

import java.io.UnsupportedEncodingException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds an XmlElement tree from SAX events: one element per start tag with its attributes, and
 * the text inside an element as its data.
 */
public final class TreeBuilderHandler extends DefaultHandler {

    private XmlElement root = null;

    /**
     * Elements whose end tag has not yet arrived; the top element receives new children and text.
     */
    private final Stack open = new Stack();

    public final void startElement(String uri, String localName, String qName, Attributes attrs) {
        XmlElement element = new XmlElement(qName);
        for (int i = 0; i < attrs.getLength(); i++) {
            // Attributes are stored under their qualified names, matching the element names taken
            // from qName.
            element.setAttribute(attrs.getQName(i), attrs.getValue(i));
        }
        // The stack is empty only at a document's first start tag, so only that element becomes
        // the root.
        if (open.isEmpty()) {
            root = element;
        } else {
            ((XmlElement) open.peek()).addChild(element);
        }
        open.push(element);
    }

    public final void endElement(String uri, String localName, String qName) {
        open.pop();
    }

    public final void characters(char[] ch, int start, int length) {
        // Blank chunks such as indentation are dropped; other text is appended chunk by chunk as
        // UTF-8 bytes.
        if (open.isEmpty() || new String(ch, start, length).trim().length() == 0) {
            return;
        }
        try {
            ((XmlElement) open.peek()).appendData(new String(ch, start, length).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always there
        }
    }

    /** The root element of the parsed document, null before a document was parsed. */
    public final XmlElement getRoot() {
        return root;
    }
}
