/*
 * Sends one XML command over an already connected proxy socket on its own thread, so the caller
 * can show progress. run writes the command's bytes in chunks with a pause after each and reports
 * progress to the listener. Unless the listener then reports cancellation, collectResponse parses
 * the XML reply from the same socket, closes the socket and hands the listener either the parsed
 * root or a status element. run and collectResponse both use the streams fetched by the
 * constructor.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SdkLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Writes a command to the proxy socket in chunks, then reads the response.
 */
final class AsyncCommandWriter implements Runnable
{
    Socket socket;
    /**
     * offset counts the bytes of data already written; run derives both the remaining length and
     * the progress percentage from it.
     */
    int delayMs, chunkSize, offset;
    byte[] data;
    StatusListener listener;
    InputStream input;
    OutputStream output;
    private final ProxyClient proxyClient;

    /**
     * @param proxyClient the client that owns the socket
     * @param op the command to write
     * @param delayMs pause between chunks, in milliseconds
     * @param chunkSize number of bytes written at a time
     * @param listener receives progress and the result
     * @param aSocket the socket connected to the proxy
     * @param logger not used
     */
    public AsyncCommandWriter(ProxyClient proxyClient, XmlElement op, 
            int delayMs, int chunkSize, StatusListener listener, 
            Socket aSocket,
            SdkLogger logger)
    {
        super();
        this.proxyClient = proxyClient;
        offset = 0;
        this.delayMs = delayMs;
        this.chunkSize = chunkSize;
        this.listener = listener;
        this.socket = aSocket;

        // The command is serialized once here; run only writes slices of this array.
        this.data = op.toBytes();
        // If a stream cannot be fetched, the error is only logged and that stream field stays
        // null; the object is still constructed.
        try
        {
            output = socket.getOutputStream();
        }
        catch (IOException e)
        {
            proxyClient.getAssistant().getLogger().log(
                    "couldn't open output stream on proxy socket", 3);
            proxyClient.getAssistant().getLogger().log(e.toString(), 3);
            return;
        }
        try
        {
            input = socket.getInputStream();
        }
        catch (IOException e)
        {
            proxyClient.getAssistant().getLogger().log(
                    "couldn't open input stream from proxy socket", 3);
            proxyClient.getAssistant().getLogger().log(e.toString(), 3);
            return;
        }
    }

    /**
     * read an XML response from the proxy. 
     */
    private final void collectResponse()
    {
        if (listener != null)
        {
            listener.setMessage("Reading response...");
        }

        XmlElement response = null;
        proxyClient.getAssistant().getLogger().log("Collecting response from AsyncCommandWriter. ",
                0);

        org.xml.sax.XMLReader reader;
        TreeBuilderHandler handler;

        try
        {
            reader = new XMLParser();
            handler = new TreeBuilderHandler();
            reader.setContentHandler(handler);

            proxyClient.getAssistant().getLogger().log(
                    "Parsing the response from phone with the XML Reader.",
                    0);

            // The reply is decoded as UTF-8 by a fresh decoder, and parse blocks until the
            // document ends or the stream fails.
            Charset iso_8859_1 = Charset.forName("UTF-8");
            CharsetDecoder decoder = iso_8859_1.newDecoder();
            InputStreamReader isReader = new InputStreamReader(input,
                    decoder);
            reader.parse(new InputSource(isReader));

            response = handler.getRoot();
            proxyClient.getAssistant().getLogger().log(
                    "Response was parsed OK: " + response.toString(),
                    1);
        }
        catch (SAXException exc)
        {
            proxyClient.getAssistant().getLogger().log(
                    "couldn't parse response from phone", 3);
            proxyClient.getAssistant().getLogger().log(exc.toString(), 3);
            // The finally block passes this status element to setResult, so a parse failure
            // reaches the listener as code 61 and a read failure as code 60.
            response = new XmlElement("status");
            response.setAttribute("code", "61");
            return;
        }
        catch (IOException exc)
        {
            proxyClient.getAssistant().getLogger().log(
                    "couldn't read from proxy socket", 3);
            proxyClient.getAssistant().getLogger().log(exc.toString(), 3);
            response = new XmlElement("status");
            response.setAttribute("code", "60");
            return;
        }
        finally
        {

            // The socket is closed on both the success and failure paths, so each writer serves
            // exactly one command.
            proxyClient.closeSocket(socket);

            if (listener != null)
            {
                listener.setResult(response);
            }
        }
               
    }

    /*
     * 
     * @see Runnable#run()
     */
    public final void run()
    {
        int available = 0;
        available = data.length - offset;

        // With chunkSize 0 nothing is written and control falls straight through to the response
        // check.
        while ((available > 0) && (chunkSize > 0))
        {
            // -- Figure out how many bytes to write
            try
            {
                // Example: with a 1000-byte command and a chunk size of 256, three full chunks are
                // written, then the last 232 bytes, leaving offset at 1000.
                if (available > chunkSize)
                {
                    output.write(data, offset, chunkSize);
                    offset += chunkSize;
                }
                else if (available > 0)
                {
                    output.write(data, offset, available);
                    offset += available;
                }

                double pct = (double) offset / data.length;
                if (listener != null)
                {
                    // Scaling by 99 keeps write progress below 100. For the example above,
                    // progress reads 25, 51, 76 and finally 99.
                    listener.setProgress((int) (pct * 99));
                }

            }
            catch (IOException e)
            {
                proxyClient.getAssistant().getLogger().log(
                        "couldn't write to proxy socket", 3);
                proxyClient.getAssistant().getLogger().log(e.toString(), 3);
                listener.setProgress(-1);
                listener.isCancelled();
                break;
            }

            available = data.length - offset;

            // -- Give the connection proxy a chance to work.
            try
            {
                // The pause follows every chunk, including the last one. An interrupt is only
                // logged, and writing goes on.
                Thread.sleep(delayMs);
            }
            catch (InterruptedException exc)
            {
                proxyClient.getAssistant().getLogger().log(
                        "interruption while writing a command", 3);
                proxyClient.getAssistant().getLogger().log(exc.toString(), 3);
            }
        }
        
        // The response is read only when the listener does not report cancellation.
        if (!listener.isCancelled ())
        {
           collectResponse ();
        
            if (listener != null)
            {
                // 100 is reported only after collectResponse has returned and the socket is
                // closed.
                listener.setProgress(100);
            }
        }

    } // run

} // AsyncCommandWriter
