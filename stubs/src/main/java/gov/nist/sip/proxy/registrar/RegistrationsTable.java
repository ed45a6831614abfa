// Stand-in for the NIST SIP proxy (gov.nist.sip.proxy.registrar, not served on Maven Central): the
// registrar's registrations by address of record; listeners get a "registrations" property change
// on each change.
package gov.nist.sip.proxy.registrar;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.Iterator;

public class RegistrationsTable {
    private final Hashtable registrations = new Hashtable();
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /** A copy: address of record -> Registration. */
    public Hashtable getRegistrations() {
        return new Hashtable(registrations);
    }

    public void removeRegistration(String key) {
        if (registrations.remove(key) != null) {
            fireChange();
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        changeSupport.addPropertyChangeListener(pcl);
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        changeSupport.removePropertyChangeListener(pcl);
    }

    Registration getRegistration(String key) {
        return (Registration) registrations.get(key);
    }

    /** Stores the registration, or drops it when it has no contact left. */
    void update(Registration registration) {
        if (registration.isEmpty()) {
            registrations.remove(registration.getKey());
        } else {
            registrations.put(registration.getKey(), registration);
        }
        fireChange();
    }

    void clear() {
        registrations.clear();
        fireChange();
    }

    /** Drops the contacts (and registrations) expired at the given time. */
    void purge(long now) {
        boolean changed = false;
        for (Iterator it = getRegistrations().values().iterator(); it.hasNext();) {
            Registration r = (Registration) it.next();
            if (r.purge(now)) {
                changed = true;
                if (r.isEmpty()) {
                    registrations.remove(r.getKey());
                }
            }
        }
        if (changed) {
            fireChange();
        }
    }

    private void fireChange() {
        changeSupport.firePropertyChange("registrations", null, null);
    }
}
