/*
 * Serves over TLS by replacing only HttpServer's socket creation and its start and failure
 * messages. The constructor loads the configured key store and builds key managers and an
 * SSLContext from it. If any step fails, the factory stays null and createServerSocket returns
 * null, so run reports the server as not started and exits.
 */
package com.sun.kvem.ktools.http;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.ToolkitResources;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Main HTTPS Server class
 *
 */
public class HttpsServer extends HttpServer implements Runnable {

    private static final Debug debug = Debug.create(HttpsServer.class);

    /**
     * Stays null whenever key store or SSL setup fails, and that null is what marks this server as
     * unable to start.
     */
    private SSLServerSocketFactory ssf = null;

    public HttpsServer(SecureServerConfiguration configuration) {
        super(configuration);
        try {
            KeyStore keyStore = KeyStore.getInstance(configuration.getKeyStoreFormat(), configuration.getKeyStoreProvider());
            keyStore.load(new FileInputStream(configuration.getKeyStoreFile()), configuration.getKeyStorePassword());
            KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(configuration.getKeyManagerAlgorithm());
            keyFactory.init(keyStore, configuration.getKeyPassword());
            SSLContext sslc = SSLContext.getInstance(configuration.getSSLProtocol());
            // Null trust managers and a null random source make JSSE use its default trust
            // managers and SecureRandom.
            sslc.init(keyFactory.getKeyManagers(), null, null);
            ssf = sslc.getServerSocketFactory();
        } catch (Exception e) {
            // Construction still succeeds on error; the failure only shows when run() gets no
            // socket.
            debug.exception(1, e);
        }
    }

    protected void handleServerStarted() {
        System.out.println(ToolkitResources.getString("HTTPS_SERVER_START"));
    }

    /**
     * Callback on server state transition
     */
    protected void handleServerNotStarted() {
        Debug.warning("HTTPS server not started!");
    }

    protected ServerSocket createServerSocket() throws IOException {
        if (ssf != null) {
            SSLServerSocket ss;
            if (configuration.getPort() == ServerConfiguration.NO_PORT_ASSIGNED) {
                ss = (SSLServerSocket) ssf.createServerSocket(0);
                configuration.setPort(ss.getLocalPort());
            } else {
                ss = (SSLServerSocket) ssf.createServerSocket(configuration.getPort());
            }
            return ss;
        }
        return null;
    }
}
