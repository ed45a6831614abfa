/*
 * Wraps a SIP proxy so it can be started, stopped and watched through property change events.
 * startProxy creates the configured log files first, then starts the proxy and registers this
 * object as its SIP listener; stopProxy reverses the last two steps. Success or failure of each
 * step is published as "proxy running" or "proxy error" events, and every incoming request or
 * response is forwarded as a "request" or "response" event. Registrar queries and listeners go
 * straight to the proxy's registrations table.
 */
package com.sun.kvem.sip;

import com.sun.kvem.util.ToolkitResources;

import gov.nist.sip.proxy.Configuration;
import gov.nist.sip.proxy.Proxy;
import gov.nist.sip.proxy.registrar.Registration;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.Collection;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class ProxyWrapper implements SipListener {
    Proxy proxy;

    /**
     * Message of the most recent start or stop exception; it is kept between calls and shown in
     * error events.
     */
    String lastError;

    /**
     * Fires only when old and new values differ, so the "proxy error" events use "" as the old
     * value to make sure the message always goes out.
     */
    PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    
    public ProxyWrapper(Proxy proxy) {
        this.proxy = proxy;
    }

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        changeSupport.addPropertyChangeListener(pcl);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        changeSupport.removePropertyChangeListener(pcl);
    }
    
    /**
     * Files must exist before proxy.start() so the proxy can write to them; the listener is added
     * only after the start succeeds.
     */
    public void startProxy() {
        boolean success = false;
        
        try {
            Configuration configuration = proxy.getConfiguration();
            initFiles(new String[] { configuration.debugLogFile,
                            configuration.badMessageLogFile,
                            configuration.serverLogFile,
                            configuration.logLifetime,
                            configuration.outputProxy });
            proxy.start();
            proxy.addSipListener(this);
            success = true;
        } catch (InterruptedException ie) {
            // reported as a failure below
        } catch (Exception ex) {
            lastError = ex.getMessage();
            success = false;
        } 
        
	    if (success) {
            changeSupport.firePropertyChange("proxy running", false, true);
        } else {
            String message = null;
            
                message = ToolkitResources.getString(
                "SIP.ERROR_PROXY_STARTUP") + "\n" + lastError;
            // A port that is already bound gets extra help text after the generic startup error.
            if ("Address already in use".equals(lastError)) {
                message = message + "\n" 
                    + ToolkitResources.getString("SIP.ERROR_PROXY_STARTUP_HELP");
            }
            changeSupport.firePropertyChange("proxy error", "", message);
        }   
    }
    
    public void stopProxy() {
        boolean success = false;

        try {
            proxy.stop();
            proxy.removeSipListener(this);
            success = true;
        } catch (InterruptedException ie) {
            // reported as a failure below
        } catch (Exception ex) {
            Proxy.output.println("Cannot stop proxy! Cause: " + ex.getMessage());
            success = false;
            lastError = ex.getMessage();
        } 
       
        if (success) {
            changeSupport.firePropertyChange("proxy running", true, false);
        } else {
            changeSupport.firePropertyChange("proxy error", "",
                ToolkitResources.getString("SIP.ERROR_PROXY_SHUTDOWN") + "\n" + lastError);
        }   
    }
    
    /**
     * Returns a live view of the registrations table's values rather than a snapshot.
     */
    public Collection getRegisteredUsers() {
        return proxy.getRegistrar().getRegistrationsTable().getRegistrations().values();
    }
    
    /**
     * Removes the entry by its key and logs it; the result is true whenever no exception is
     * thrown.
     */
    public boolean unregisterUser(Registration rec) {
        proxy.getRegistrar().getRegistrationsTable().removeRegistration(rec.getKey());
        Proxy.output.println("USER REMOVED: " + rec.getKey());     
        return true;
    }

    public void addRegistrationsListener(PropertyChangeListener pcl) {
        proxy.getRegistrar().getRegistrationsTable().addPropertyChangeListener(pcl);
    }
    
    public void removeRegistrationsListener(PropertyChangeListener pcl) {
        proxy.getRegistrar().getRegistrationsTable().removePropertyChangeListener(pcl);
    }
    
    /** 
     * Creates the given files if they do not exist yet.
     * */
    private void initFiles(String[] names) {
        // Null entries are skipped; createNewFile returns false for an existing file, so existing
        // files are left as they are, and a failure on one path is printed without stopping the
        // others.
        for(int i = 0; i < names.length; i++) {
            try {
                if (names[i] == null) continue;
                File f = new File(names[i]);
                if (f.exists()) { /*Exists already.*/ }
                boolean created = f.createNewFile();
                if (created) { /*Did not exist.*/ }
            } catch(Throwable all) {
                all.printStackTrace();
            }
        }
    }

    /**
     * Old value null means the event fires for every non-null request.
     */
    public void processRequest(RequestEvent requestEvent) {
        Request request = requestEvent.getRequest();
        changeSupport.firePropertyChange("request", null, request);
    }

    public void processResponse(ResponseEvent responseEvent) {
        Response response = responseEvent.getResponse();
        changeSupport.firePropertyChange("response", null, response);
    }

    /**
     * Timeouts, I/O errors and terminated transactions or dialogs are ignored.
     */
    public void processTimeout(TimeoutEvent arg0) {
    }     

    public void processIOException(IOExceptionEvent arg0) {
    }

    public void processTransactionTerminated(TransactionTerminatedEvent arg0) {
    }

    public void processDialogTerminated(DialogTerminatedEvent arg0) {
    }
    
}
