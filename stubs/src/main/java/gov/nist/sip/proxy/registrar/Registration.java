// Stand-in for the NIST SIP proxy (gov.nist.sip.proxy.registrar, not served on Maven Central): the
// contacts registered for one address of record ("sip:user@domain"), each until its expiry time.
package gov.nist.sip.proxy.registrar;

import java.util.Hashtable;
import java.util.Vector;

import javax.sip.address.SipURI;
import javax.sip.header.ContactHeader;

public class Registration {
    private final String key;
    private final String displayName;
    private final String userName;
    /** ContactHeader, in the order registered. */
    private final Vector contactsList = new Vector();
    /** Contact URI text -> expiry time in ms (Long.MAX_VALUE: fixed registration). */
    private final Hashtable expiries = new Hashtable();

    Registration(String key, String displayName, String userName) {
        this.key = key;
        this.displayName = displayName;
        this.userName = userName;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserName() {
        return userName;
    }

    public synchronized Vector getContactsList() {
        return new Vector(contactsList);
    }

    /** Adds or replaces (same URI) a contact until the given time; 0 removes it. */
    synchronized void setContact(ContactHeader contact, long expiry) {
        String uri = contact.getAddress().getURI().toString();
        for (int i = 0; i < contactsList.size(); i++) {
            if (((ContactHeader) contactsList.get(i)).getAddress().getURI().toString().equals(uri)) {
                contactsList.remove(i);
                break;
            }
        }
        expiries.remove(uri);
        if (expiry > 0) {
            contactsList.add(contact);
            expiries.put(uri, new Long(expiry));
        }
    }

    /** Seconds the contact stays registered (Integer.MAX_VALUE for a fixed one). */
    synchronized int getExpires(ContactHeader contact, long now) {
        Long expiry = (Long) expiries.get(contact.getAddress().getURI().toString());
        if (expiry == null || expiry.longValue() == Long.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.max(0, (expiry.longValue() - now + 999) / 1000);
    }

    /** Drops the contacts expired at the given time; true if any was dropped. */
    synchronized boolean purge(long now) {
        boolean changed = false;
        for (int i = contactsList.size() - 1; i >= 0; i--) {
            ContactHeader c = (ContactHeader) contactsList.get(i);
            if (getExpires(c, now) == 0) {
                setContact(c, 0);
                changed = true;
            }
        }
        return changed;
    }

    synchronized boolean isEmpty() {
        return contactsList.isEmpty();
    }

    /** The key of a SIP address: "sip:user@host", without port and parameters. */
    static String keyOf(SipURI uri) {
        return (uri.isSecure() ? "sips:" : "sip:") + (uri.getUser() != null ? uri.getUser() + "@" : "")
            + uri.getHost();
    }

    public String toString() {
        return key;
    }
}
