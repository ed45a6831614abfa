// Stand-in for the NIST SIP proxy (gov.nist.sip.proxy, not served on Maven Central): the settings the
// SIP server reads and changes, loaded from and written to configuration.xml by
// ProxyConfigurationHandler. File names are absolute (resolved against the configuration's folder).
package gov.nist.sip.proxy;

import java.util.Hashtable;
import java.util.Vector;

public class Configuration {
    /** Address the listening points bind to. */
    public String stackIPAddress = "127.0.0.1";

    /** Listening points by name: Association (port, transport). */
    public Hashtable listeningPoints = new Hashtable();

    /** Domains (String) the registrar accepts registrations for (and the stack address); empty: any. */
    public Vector domainList = new Vector();

    /** REGISTER requests of users listed in passwordsFile need digest credentials. */
    public boolean enableAuthentication;

    /** Fixed registrations (REGISTRATIONS/REGISTRATION/CONTACT), loaded when the proxy starts. */
    public String registrationsFile;

    /** User passwords (AUTHENTICATION realm=.../USER name password). */
    public String passwordsFile;

    /** Log files of the SIP stack (debug trace, messages); null when not configured. */
    public String debugLogFile;
    public String serverLogFile;

    /** Further files created before the proxy starts; null when not configured. */
    public String badMessageLogFile;
    public String logLifetime;
    public String outputProxy;
}
