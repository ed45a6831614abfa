/*
 * Answers payment and update requests that arrive as raw text on a client socket, replying with a
 * minimal HTTP response. The constructor parses the request lines into header properties and picks
 * the path. A "Pay-Request: payment" header gets a fixed 200 reply carrying a success status and a
 * timestamp. A request whose text contains ".jpp" gets the named file from the apps directory
 * streamed back. Both paths first report the request and the reply to a console socket named by a
 * system property, then write to the client through the shared os field.
 */
package com.sun.kvem.payment;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.Properties;
import java.util.StringTokenizer;

public class PaymentHandler {

    private static final Debug debug = Debug.create(PaymentHandler.class);

    private static final String CONTENT_TYPE_KEY =   "Content-Type: ";   //NOI18N
    private static final String CONTENT_TYPE_VALUE = "text/vnd.sun.pay.provision";   //NOI18N

    private static final String CONTENT_LENGTH_KEY   = "Content-Length: ";   //NOI18N

    private static final String CRLF                  = "\r\n";                   //NOI18N

    private static final String PAY_REQUEST_KEY       = "Pay-Request";             //NOI18N
    private static final String PAY_REQUEST_PAYMENT   = "payment";                 //NOI18N
    private static final String PAY_REQUEST_UPDATE    = "update";                  //NOI18N

    private static final String PAY_RESPONSE_KEY        = "Pay-Response: ";         //NOI18N
    private static final String PAY_RESPONSE_OK         = "SUCCESSFUL";             //NOI18N
    private static final String PAY_RESPONSE_FAIL       = "FAILED";                //NOI18N

    private static final String PAY_RESPONSE_TIMESTAMP_KEY = "Pay-Timestamp: ";     //NOI18N

    private static final int BUFFER_SIZE = 1024;

    /**
     * The client connection taken in the constructor; the update path opens its output stream from
     * it again.
     */
    private Socket socket;
    private OutputStream os;

    public PaymentHandler() {}

    /**
     * All work happens here. Exceptions from either path are logged at debug level 1 and
     * swallowed, so the caller gets no error signal. The header value is compared ignoring case,
     * so "PAYMENT" also matches.
     */
    public PaymentHandler(Socket socket, String request) {
      this.socket = socket;
      try {
        Properties props = parseProperties(request);
        String reqType = props.getProperty(PAY_REQUEST_KEY);
        String origin = socket.getInetAddress().getHostAddress();
        if (reqType != null && reqType.equalsIgnoreCase(PAY_REQUEST_PAYMENT)) {
          os = socket.getOutputStream();
          processPaymentRequest(props, origin);
          os.close();
        }
        // This test looks at the raw request text, not the parsed headers, so ".jpp" anywhere
        // selects the update path, and it runs whether or not the payment branch ran.
        if (request.indexOf(".jpp") != -1) {
          processUpdateRequest(request, origin);
        }

      } catch (Exception ioe) {
        debug.exception(1, ioe);
      }
    }

    private void processPaymentRequest(Properties props, String origin)
      throws IOException
    {
        // The record takes the client address and all parsed headers; its toString text becomes
        // the payload sent to the console.
        CredCardDataRecord credits = new CredCardDataRecord();

        credits.setReceivedFrom(origin);

        credits.setPaymentProperties(props);

        StringBuffer payResponse = new StringBuffer();

        payResponse.append("HTTP/1.1 "); //NOI18N
        payResponse.append(HttpURLConnection.HTTP_OK);
        payResponse.append(" OK"); // NOI18N
        payResponse.append(CRLF);


        payResponse.append(CONTENT_LENGTH_KEY);
        // Content-Length is 0 because no body follows; the second CRLF below ends the header
        // block.
        payResponse.append(0);
        payResponse.append(CRLF);
        payResponse.append(PAY_RESPONSE_KEY);
        payResponse.append(PAY_RESPONSE_OK);
        payResponse.append(CRLF);
        payResponse.append(PAY_RESPONSE_TIMESTAMP_KEY);
        payResponse.append(System.currentTimeMillis());
        payResponse.append(CRLF);
        payResponse.append(CRLF);

        // The console is told before the client is answered; notifyIncomingRequest catches its own
        // errors, so a missing console does not stop the reply.
        notifyIncomingRequest(credits.toString(), origin, payResponse.toString(), true);

        os.write(payResponse.toString().getBytes());
    }

    private void processUpdateRequest(String request, String origin)
      throws IOException
    {
      // StringTokenizer splits on whitespace, so "GET /game.jpp HTTP/1.1" gives "/game.jpp" as the
      // second token; with fewer than two tokens nextToken throws, and the constructor catches it.
      StringTokenizer st = new StringTokenizer(request);

      // skip the request method, the next token is the requested path
      st.nextToken();

      String f = st.nextToken();

      // The path is appended as is, so "/game.jpp" gives ToolkitDirs.APPS + "/game.jpp".
      String file = ToolkitDirs.APPS+f;

      FileInputStream fis = null;
      boolean validFile = true;
      try {
          // A path that resolves outside the apps directory, for example through "../", is handled
          // like a missing file and answered with 404.
          if (!isInsideAppsDir(file)) {
              throw new FileNotFoundException(file);
          }
          fis = new FileInputStream(file);
      } catch (FileNotFoundException f_) {
        debug.exception(1, f_);
          validFile = false;
      }


      StringBuffer updResponse = new StringBuffer();

      updResponse.append("HTTP/1.1 "); //NOI18N

      if (validFile) {
        updResponse.append(HttpURLConnection.HTTP_OK);
        updResponse.append(" OK"); // NOI18N
        updResponse.append(CRLF);
        updResponse.append(CONTENT_LENGTH_KEY);
        // The file's bytes follow the headers.
        updResponse.append(fis.available());
        updResponse.append(CRLF);
        updResponse.append(CONTENT_TYPE_KEY);
        updResponse.append(CONTENT_TYPE_VALUE);
      } else {
        updResponse.append(HttpURLConnection.HTTP_NOT_FOUND);
        updResponse.append(" Not Found"); // NOI18N
      }

      updResponse.append(CRLF);
      updResponse.append(CRLF);

      // For updates the console payload is the resolved file path.
      notifyIncomingRequest(file, origin, updResponse.toString(), false);

      os = socket.getOutputStream();
      os.write(updResponse.toString().getBytes());
      // fis is null only in the 404 case, so that reply has no body.
      if (fis != null) {
          writeBytes(fis, os);
          fis.close();
      }
      os.close();
    }

    /**
     * Canonical paths resolve "." and ".." before the prefix test. The trailing separator keeps a
     * sibling such as "/x/apps2/a.jpp" from matching base "/x/apps"; it also means the apps
     * directory itself never matches.
     */
    private static boolean isInsideAppsDir(String file) throws IOException {
        String basePath = new File(ToolkitDirs.APPS).getAbsoluteFile().getCanonicalPath();
        String targetPath = new File(file).getAbsoluteFile().getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath);
    }

    private void writeBytes(FileInputStream fis, OutputStream os)
      throws IOException
    {
        byte[] buf = new byte[BUFFER_SIZE];
        int len = 0;
        // read returns -1 at end of file, which ends the loop.
        while((len = fis.read(buf)) > 0)
            os.write(buf, 0, len);
    }

    private Properties parseProperties(String request) {
        Properties props = new Properties();
        // Each line is split at every colon and only the first two pieces are kept, so "Host:
        // a:80" stores "a". A line without a colon, such as the request line, is skipped, and a
        // repeated key keeps its last value.
        String[] nameProps = request.split(CRLF);
        String[] nameVal = null;

        for(int inx=0; inx < nameProps.length; inx++) {
            nameVal = nameProps[inx].split(":");   //NOI18N
            if (nameVal.length >= 2)
                props.setProperty(nameVal[0].trim(), nameVal[1].trim());
        }
        return props;
    }

    // Reports the request and its response to the console given by "payment.console.url" (host:port).
    private void notifyIncomingRequest(String payload, String origin, String response, boolean isPay) {
        try {
            String consoleURL = System.getProperty("payment.console.url");  //NOI18N
            String hostName = "";   //NOI18N
            String hostPort = "";   //NOI18N

            if (consoleURL != null && consoleURL.length() > 0) {
                // The host is the text before the first colon and the port the text after it, so
                // "localhost:9000" gives "localhost" and 9000. With the property unset the port
                // stays empty and parseInt throws, and the catch below means no message is sent.
                hostName = consoleURL.substring(0, consoleURL.indexOf(':'));
                if (hostName.startsWith("http")) { //NOI18N
                    hostName = hostName.substring(hostName.lastIndexOf('/')+1);
                }
                hostPort = consoleURL.substring(consoleURL.indexOf(':')+1);
            }

            // Each notification opens a new connection and closes it after one write.
            Socket connectSock = new Socket(hostName, Integer.parseInt(hostPort));

            OutputStream os = connectSock.getOutputStream();

            StringBuffer connMessage = new StringBuffer();

            // The payment payload is followed directly by "Response to", with no separator added
            // here.
            if (isPay) {
                connMessage.append("Received ");
                connMessage.append(payload);
                connMessage.append("Response to ");
                connMessage.append(origin);
                connMessage.append(CRLF);
                connMessage.append(response);
            } else {
                connMessage.append("Received update request from ");  //NOI18N
                connMessage.append(origin);
                connMessage.append(CRLF);
                connMessage.append("requested file: ");  //NOI18N
                connMessage.append(payload);
                connMessage.append(CRLF);
                connMessage.append("Response to ");
                connMessage.append(origin);
                connMessage.append(CRLF);
                connMessage.append(response);
            }

            os.write(connMessage.toString().getBytes());
            os.flush();
            os.close();
            connectSock.close();
        } catch (Exception e) {
          debug.exception(1, e);
        }
    }
}
