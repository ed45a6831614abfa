package com.sonyericsson.sdkme.tools;

import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * The XML reader the tools parse proxy and phone replies with: the JDK's SAX parser, which hands
 * its events to the content handler set on this reader.
 */
public final class XMLParser extends XMLFilterImpl {

    public XMLParser() {
        try {
            // The JDK's SAX parser becomes the parent, and this filter passes its events on to the
            // content handler set here.
            setParent(SAXParserFactory.newInstance().newSAXParser().getXMLReader());
        } catch (Exception e) {
            // Any factory or configuration failure is rethrown unchecked, so the constructor
            // declares no checked exception.
            throw new IllegalStateException("No SAX parser: " + e);
        }
    }

    /** Leaves the stream open: the JDK's parser closes it, and with it the caller's socket. */
    public void parse(InputSource input) throws SAXException, IOException {
        if (input.getByteStream() != null) {
            // The wrapper's close does nothing, so the caller still owns the underlying stream and
            // must close it.
            input.setByteStream(new FilterInputStream(input.getByteStream()) { public void close() { } });
        }
        if (input.getCharacterStream() != null) {
            input.setCharacterStream(new FilterReader(input.getCharacterStream()) { public void close() { } });
        }
        super.parse(input);
    }
}
