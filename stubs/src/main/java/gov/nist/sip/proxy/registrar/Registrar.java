// Stand-in for the NIST SIP proxy (gov.nist.sip.proxy.registrar, not served on Maven Central): the
// proxy's registrar. It answers REGISTER requests for its domains (digest authentication of the
// users in the passwords file when enabled), keeps the contacts in its RegistrationsTable until they
// expire, and loads the fixed registrations of the registrations file when the proxy starts.
package gov.nist.sip.proxy.registrar;

import gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper;
import gov.nist.sip.proxy.Configuration;

import java.io.File;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sip.SipProvider;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Registrar {
    /** Seconds a contact stays registered when the request names no expiry. */
    static final int DEFAULT_EXPIRES = 3600;

    private final RegistrationsTable registrationsTable = new RegistrationsTable();
    /** User name -> password, from the passwords file. */
    private final Hashtable passwords = new Hashtable();
    private String realm = "wtk";
    private Configuration configuration;
    private MessageFactory messageFactory;
    private HeaderFactory headerFactory;
    private Timer timer;

    public RegistrationsTable getRegistrationsTable() {
        return registrationsTable;
    }

    /** Loads the fixed registrations and the passwords, and starts dropping expired contacts. */
    public void start(Configuration c, MessageFactory mf, HeaderFactory hf, AddressFactory af)
            throws Exception {
        configuration = c;
        messageFactory = mf;
        headerFactory = hf;
        registrationsTable.clear();
        passwords.clear();
        if (c.registrationsFile != null && new File(c.registrationsFile).exists()) {
            NodeList list = parse(c.registrationsFile).getElementsByTagName("REGISTRATION");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                SipURI uri = (SipURI) af.createURI(e.getAttribute("uri"));
                Registration r = new Registration(Registration.keyOf(uri), e.getAttribute("displayName"),
                    uri.getUser());
                NodeList contacts = e.getElementsByTagName("CONTACT");
                for (int k = 0; k < contacts.getLength(); k++) {
                    String contact = ((Element) contacts.item(k)).getAttribute("uri");
                    r.setContact(hf.createContactHeader(af.createAddress(contact)), Long.MAX_VALUE);
                }
                registrationsTable.update(r);
            }
        }
        if (c.passwordsFile != null && new File(c.passwordsFile).exists()) {
            Element root = parse(c.passwordsFile);
            if (root.getAttribute("realm").length() > 0) {
                realm = root.getAttribute("realm");
            }
            NodeList users = root.getElementsByTagName("USER");
            for (int i = 0; i < users.getLength(); i++) {
                Element e = (Element) users.item(i);
                passwords.put(e.getAttribute("name"), e.getAttribute("password"));
            }
        }
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                registrationsTable.purge(System.currentTimeMillis());
            }
        }, 1000, 1000);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** The contact URIs registered for the address, or null. */
    public Vector getContacts(URI uri) {
        if (!(uri instanceof SipURI)) {
            return null;
        }
        Registration r = registrationsTable.getRegistration(Registration.keyOf((SipURI) uri));
        if (r == null) {
            return null;
        }
        Vector uris = new Vector();
        Vector contacts = r.getContactsList();
        for (int i = 0; i < contacts.size(); i++) {
            uris.add(((ContactHeader) contacts.get(i)).getAddress().getURI());
        }
        return uris.isEmpty() ? null : uris;
    }

    /** Answers a REGISTER request (statelessly, on the provider it came from). */
    public void processRegister(Request request, SipProvider provider) throws Exception {
        ToHeader to = (ToHeader) request.getHeader(ToHeader.NAME);
        SipURI aor = (SipURI) to.getAddress().getURI();
        String user = aor.getUser();
        Response response;
        if (!isOurDomain(aor.getHost())) {
            response = messageFactory.createResponse(Response.FORBIDDEN, request);
        } else if (configuration.enableAuthentication && user != null && passwords.get(user) != null
                && !isAuthenticated(request, (String) passwords.get(user))) {
            response = messageFactory.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, request);
            new DigestServerAuthenticationHelper().generateChallenge(headerFactory, response, realm);
        } else {
            response = messageFactory.createResponse(Response.OK, request);
            register(request, aor, to.getAddress().getDisplayName(), response);
        }
        if (to.getTag() == null) {
            // the same tag for a retransmitted request
            String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
            ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(Integer.toHexString(callId.hashCode()));
        }
        provider.sendResponse(response);
    }

    private void register(Request request, SipURI aor, String displayName, Response response)
            throws Exception {
        String key = Registration.keyOf(aor);
        Registration r = registrationsTable.getRegistration(key);
        if (r == null) {
            r = new Registration(key, displayName, aor.getUser());
        }
        ExpiresHeader expiresHeader = request.getExpires();
        int expires = expiresHeader != null ? expiresHeader.getExpires() : DEFAULT_EXPIRES;
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (ListIterator it = request.getHeaders(ContactHeader.NAME); it.hasNext();) {
            ContactHeader contact = (ContactHeader) it.next();
            changed = true;
            if (contact.isWildCard()) {
                // "Contact: *" with expiry 0 removes every contact of the address
                if (expires == 0) {
                    r = new Registration(key, displayName, aor.getUser());
                }
                continue;
            }
            int seconds = contact.getExpires() >= 0 ? contact.getExpires() : expires;
            r.setContact(contact, seconds == 0 ? 0 : now + seconds * 1000L);
        }
        if (changed) {
            registrationsTable.update(r);
        }
        Vector contacts = r.getContactsList();
        for (int i = 0; i < contacts.size(); i++) {
            ContactHeader contact = (ContactHeader) ((ContactHeader) contacts.get(i)).clone();
            contact.setExpires(r.getExpires(contact, now) == Integer.MAX_VALUE ? DEFAULT_EXPIRES
                : r.getExpires(contact, now));
            response.addHeader(contact);
        }
    }

    private boolean isAuthenticated(Request request, String password) throws Exception {
        return request.getHeader("Proxy-Authorization") != null
            && new DigestServerAuthenticationHelper().doAuthenticatePlainTextPassword(request, password);
    }

    /** Registrations are taken for the listed domains, or for the proxy's own address. */
    boolean isOurDomain(String host) {
        if (host.equalsIgnoreCase(configuration.stackIPAddress)) {
            return true;
        }
        for (int i = 0; i < configuration.domainList.size(); i++) {
            if (host.equalsIgnoreCase((String) configuration.domainList.get(i))) {
                return true;
            }
        }
        return configuration.domainList.isEmpty();
    }

    private static Element parse(String file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new File(file)).getDocumentElement();
    }
}
