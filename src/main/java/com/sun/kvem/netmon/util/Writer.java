package com.sun.kvem.netmon.util;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.gui.NetMonPanel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class provides the recording capabilities.
 */
public class Writer {
    private static final Debug debug = Debug.create(Writer.class);

    private NetMonPanel[] protocols;

    public Writer(NetMonPanel[] allProtocols){
        protocols = allProtocols;
    }

    /**
     * Save the current status of the network monitors.
     * @param aFile
     * @return true if session was recorded successfully.
     */
    public boolean saveSession(File aFile)
            throws FileNotFoundException, IOException {

        FileOutputStream stream = null;
        boolean result = false;
        try{
            stream = new FileOutputStream(aFile);
            // The header declares UTF-8, and each fixed string is encoded with it to match.
            stream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));
            stream.write("<!-- J2ME Wireless Toolkit - Network Monitor -->\n".getBytes("UTF-8"));
            stream.write("<Session>\n".getBytes("UTF-8"));
            for(int i=0;i<protocols.length;i++){
                protocols[i].saveMessages(stream);
            }
            stream.write("</Session>\n".getBytes("UTF-8"));
            // This is set only after the closing tag is written. An exception from a panel
            // propagates after the stream is closed.
            result = true;
        }finally{
            if(stream != null){
                try{
                    stream.close();
                }catch(IOException e){
                	debug.exception(1, e);
                    // A failed close turns an otherwise complete write into a false result.
                    result = false;
                }
            }
        }
        return result;
    } // saveSession

    /**
     * Saves the current set of filters
     * @param aFile
     * @return true if the filters where save successfully.
     */
    public boolean saveFilters(File aFile)
            throws FileNotFoundException, IOException {

        FileOutputStream stream = null;
        boolean result = false;
        try{
            stream = new FileOutputStream(aFile);
            // These strings use the platform default charset while the header declares UTF-8. They
            // are plain ASCII, so the bytes are the same in the usual charsets.
            stream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes());
            stream.write("<!-- J2ME Wireless Toolkit - Network Monitor -->\n".getBytes());
            stream.write("<Filters>\n".getBytes());
            for(int i=0;i<protocols.length;i++){
                protocols[i].saveFilter(stream);
            }

            stream.write("</Filters>\n".getBytes());
            result = true;
        }finally{
            if(stream != null){
                try{
                    stream.close();
                }catch(IOException e){
                	debug.exception(1, e);
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Encode data for XML. Avoids using security sensitive characters.
     * @param aString data
     * @return a String with XML encoding.
     */
    public static String encodeXML(String aString){
        // The ampersand must be replaced first, or the ampersands inside the later entities would
        // be escaped again. Single quotes are left unchanged.
        String result = aString.replaceAll("&","&amp;");
        result = result.replaceAll(">","&gt;");
        result = result.replaceAll("<","&lt;");
        result = result.replaceAll("\"","&quot;");
        return result;
    }
}
