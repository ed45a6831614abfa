// Stand-in for the NIST SIP proxy (gov.nist.sip.proxy, not served on Maven Central): one listening
// point of the proxy's configuration, a port and a transport ("udp" or "tcp").
package gov.nist.sip.proxy;

public class Association {
    public String port;
    public String transport;

    public Association(String port, String transport) {
        this.port = port;
        this.transport = transport;
    }
}
