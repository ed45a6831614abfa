// Stand-in for the NIST SIP proxy (gov.nist.sip.proxy, not served on Maven Central): a small stateless
// SIP proxy and registrar on the JAIN-SIP stack. It listens on the configured listening points,
// answers REGISTER through its Registrar, forwards other requests to the contact registered for the
// request URI (or to the request URI itself when it is not the proxy's), and forwards responses back
// along the Via headers. Every received request and response is also handed to the added listeners.
package gov.nist.sip.proxy;

import gov.nist.sip.proxy.registrar.Registrar;

import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Proxy implements SipListener {
    /** Where the proxy writes its log. */
    public static PrintStream output = System.out;

    private final Configuration configuration;
    private final Registrar registrar = new Registrar();
    private final Vector listeners = new Vector();
    private SipStack sipStack;
    private ThreadGroup threads;
    private final Vector providers = new Vector();
    private MessageFactory messageFactory;
    private HeaderFactory headerFactory;
    private AddressFactory addressFactory;

    /** Reads the configuration file; creates the registrations and passwords files it names when missing. */
    public Proxy(String confFile, PrintStream out) throws Exception {
        if (out != null) {
            output = out;
        }
        configuration = ProxyConfigurationHandler.parse(confFile);
        createFile(configuration.registrationsFile, "<REGISTRATIONS>\n</REGISTRATIONS>\n");
        createFile(configuration.passwordsFile,
            "<?xml version='1.0' encoding='us-ascii'?>\n<AUTHENTICATION realm=\"wtk\">\n</AUTHENTICATION>\n");
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Registrar getRegistrar() {
        return registrar;
    }

    public void addSipListener(SipListener listener) {
        listeners.add(listener);
    }

    public void removeSipListener(SipListener listener) {
        listeners.remove(listener);
    }

    /** Opens the listening points and starts the stack; throws the cause when one cannot be opened. */
    public synchronized void start() throws Exception {
        if (sipStack != null) {
            return;
        }
        // The stack's threads are made in a group of their own: its event thread waits for an event
        // even after the stack stops, so stop() interrupts the group.
        threads = new ThreadGroup("SIP proxy");
        final Exception[] failure = new Exception[1];
        Thread starter = new Thread(threads, new Runnable() {
            public void run() {
                try {
                    startStack();
                } catch (Exception ex) {
                    failure[0] = ex;
                }
            }
        });
        starter.start();
        starter.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private void startStack() throws Exception {
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "sip-server-" + System.identityHashCode(this));
        p.setProperty("javax.sip.IP_ADDRESS", configuration.stackIPAddress);
        p.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
        p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", configuration.debugLogFile != null ? "DEBUG" : "0");
        if (configuration.debugLogFile != null) {
            p.setProperty("gov.nist.javax.sip.DEBUG_LOG", configuration.debugLogFile);
        }
        if (configuration.serverLogFile != null) {
            p.setProperty("gov.nist.javax.sip.SERVER_LOG", configuration.serverLogFile);
        }
        sipStack = factory.createSipStack(p);
        messageFactory = factory.createMessageFactory();
        headerFactory = factory.createHeaderFactory();
        addressFactory = factory.createAddressFactory();
        try {
            for (Iterator it = configuration.listeningPoints.values().iterator(); it.hasNext();) {
                Association a = (Association) it.next();
                ListeningPoint lp = sipStack.createListeningPoint(configuration.stackIPAddress,
                    Integer.parseInt(a.port.trim()), a.transport);
                SipProvider provider = sipStack.createSipProvider(lp);
                provider.addSipListener(this);
                providers.add(provider);
                output.println("Listening on " + configuration.stackIPAddress + ":" + a.port + "/" + a.transport);
            }
            registrar.start(configuration, messageFactory, headerFactory, addressFactory);
            sipStack.start();
        } catch (Exception ex) {
            stopStack();
            Throwable cause = ex;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            throw cause instanceof Exception ? (Exception) cause : ex;
        }
    }

    /** Closes the listening points and stops the stack. */
    public synchronized void stop() throws Exception {
        stopStack();
    }

    private void stopStack() throws Exception {
        registrar.stop();
        if (sipStack == null) {
            return;
        }
        for (int i = 0; i < providers.size(); i++) {
            SipProvider provider = (SipProvider) providers.get(i);
            provider.removeSipListener(this);
            ListeningPoint lp = provider.getListeningPoint();
            sipStack.deleteSipProvider(provider);
            sipStack.deleteListeningPoint(lp);
        }
        providers.clear();
        sipStack.stop();
        sipStack = null;
        threads.interrupt();
        output.println("Proxy stopped");
    }

    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        SipProvider provider = (SipProvider) event.getSource();
        output.println("Request received:\n" + request);
        Object[] l = listeners.toArray();
        for (int i = 0; i < l.length; i++) {
            ((SipListener) l[i]).processRequest(event);
        }
        try {
            if (request.getMethod().equals(Request.REGISTER)) {
                registrar.processRegister(request, provider);
            } else {
                forward(request, provider);
            }
        } catch (Exception ex) {
            output.println("Cannot process request: " + ex);
        }
    }

    private void forward(Request request, SipProvider provider) throws Exception {
        boolean ack = request.getMethod().equals(Request.ACK);
        MaxForwardsHeader maxForwards = (MaxForwardsHeader) request.getHeader(MaxForwardsHeader.NAME);
        if (maxForwards != null && maxForwards.getMaxForwards() <= 0) {
            if (!ack) {
                provider.sendResponse(messageFactory.createResponse(Response.TOO_MANY_HOPS, request));
            }
            return;
        }
        Request forwarded = (Request) request.clone();
        // a Route naming this proxy has been followed
        RouteHeader route = (RouteHeader) forwarded.getHeader(RouteHeader.NAME);
        if (route != null && isThisProxy(route.getAddress().getURI())) {
            forwarded.removeFirst(RouteHeader.NAME);
        }
        URI target = forwarded.getRequestURI();
        Vector contacts = registrar.getContacts(target);
        if (contacts != null) {
            target = (URI) contacts.get(0);
        } else if (isThisProxy(target)) {
            if (!ack) {
                provider.sendResponse(messageFactory.createResponse(Response.NOT_FOUND, request));
            }
            return;
        }
        forwarded.setRequestURI(target);
        if (maxForwards != null) {
            ((MaxForwardsHeader) forwarded.getHeader(MaxForwardsHeader.NAME)).decrementMaxForwards();
        } else {
            forwarded.addHeader(headerFactory.createMaxForwardsHeader(70));
        }
        ListeningPoint lp = provider.getListeningPoint();
        ViaHeader top = (ViaHeader) request.getHeader(ViaHeader.NAME);
        // the same branch for retransmissions, and for an ACK or CANCEL of an INVITE
        String branch = "z9hG4bK" + new BigInteger(1, MessageDigest.getInstance("MD5").digest(
            (top.getBranch() + target).getBytes("UTF-8"))).toString(16);
        forwarded.addFirst(headerFactory.createViaHeader(lp.getIPAddress(), lp.getPort(), lp.getTransport(), branch));
        output.println("Forwarding " + request.getMethod() + " to " + target);
        provider.sendRequest(forwarded);
    }

    public void processResponse(ResponseEvent event) {
        Response response = (Response) event.getResponse().clone();
        output.println("Response received:\n" + response);
        Object[] l = listeners.toArray();
        for (int i = 0; i < l.length; i++) {
            ((SipListener) l[i]).processResponse(event);
        }
        try {
            // drop the proxy's own Via, send on to the next one
            response.removeFirst(ViaHeader.NAME);
            if (response.getHeader(ViaHeader.NAME) != null) {
                ((SipProvider) event.getSource()).sendResponse(response);
            }
        } catch (Exception ex) {
            output.println("Cannot forward response: " + ex);
        }
    }

    public void processTimeout(TimeoutEvent event) {
    }

    public void processIOException(IOExceptionEvent event) {
        output.println("I/O error with " + event.getHost() + ":" + event.getPort() + "/" + event.getTransport());
    }

    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    /** True for a SIP URI naming this proxy: its address or a domain, on one of its ports or none. */
    private boolean isThisProxy(URI uri) {
        if (!(uri instanceof SipURI)) {
            return false;
        }
        SipURI sip = (SipURI) uri;
        boolean ours = sip.getHost().equalsIgnoreCase(configuration.stackIPAddress)
            || sip.getHost().equalsIgnoreCase("localhost");
        for (int i = 0; i < configuration.domainList.size(); i++) {
            ours |= sip.getHost().equalsIgnoreCase((String) configuration.domainList.get(i));
        }
        if (!ours || sip.getPort() <= 0) {
            return ours;
        }
        for (int i = 0; i < providers.size(); i++) {
            if (((SipProvider) providers.get(i)).getListeningPoint().getPort() == sip.getPort()) {
                return true;
            }
        }
        return false;
    }

    private static void createFile(String name, String content) throws Exception {
        if (name != null && !new File(name).exists()) {
            ProxyConfigurationHandler.writeFile(name, content);
        }
    }
}
