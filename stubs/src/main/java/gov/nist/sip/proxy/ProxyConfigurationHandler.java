// Stand-in for the NIST SIP proxy (gov.nist.sip.proxy, not served on Maven Central): reads and writes
// the proxy's configuration.xml:
//   <CONFIGURATION>
//     <SIP_STACK stackIPAddress="127.0.0.1" debugLogFile="" serverLogFile="" badMessageLogFile=""
//                logLifetime="" outputProxy=""/>
//     <LISTENING_POINT name="ListeningPoint0" port="5060" transport="udp"/>   (one or more)
//     <DOMAIN name="localhost"/>                                              (none or more)
//     <REGISTRAR registrationsFile="registrations.xml"/>
//     <AUTHENTICATION enable="false" passwordsFile="passwords.xml"/>
//   </CONFIGURATION>
// Relative file names are resolved against the folder of configuration.xml; empty ones are null.
package gov.nist.sip.proxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProxyConfigurationHandler {

    static Configuration parse(String file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Document doc = factory.newDocumentBuilder().parse(new File(file));
        File dir = new File(file).getAbsoluteFile().getParentFile();
        Configuration c = new Configuration();

        Element stack = first(doc, "SIP_STACK");
        if (stack != null) {
            String address = value(stack, "stackIPAddress");
            if (address != null) {
                c.stackIPAddress = address;
            }
            c.debugLogFile = path(dir, value(stack, "debugLogFile"));
            c.serverLogFile = path(dir, value(stack, "serverLogFile"));
            c.badMessageLogFile = path(dir, value(stack, "badMessageLogFile"));
            c.logLifetime = path(dir, value(stack, "logLifetime"));
            c.outputProxy = path(dir, value(stack, "outputProxy"));
        }
        NodeList points = doc.getElementsByTagName("LISTENING_POINT");
        for (int i = 0; i < points.getLength(); i++) {
            Element e = (Element) points.item(i);
            String name = value(e, "name");
            c.listeningPoints.put(name != null ? name : "ListeningPoint" + i,
                new Association(value(e, "port"), value(e, "transport")));
        }
        NodeList domains = doc.getElementsByTagName("DOMAIN");
        for (int i = 0; i < domains.getLength(); i++) {
            String name = value((Element) domains.item(i), "name");
            if (name != null) {
                c.domainList.add(name);
            }
        }
        Element registrar = first(doc, "REGISTRAR");
        if (registrar != null) {
            c.registrationsFile = path(dir, value(registrar, "registrationsFile"));
        }
        Element authentication = first(doc, "AUTHENTICATION");
        if (authentication != null) {
            c.enableAuthentication = "true".equalsIgnoreCase(value(authentication, "enable"));
            c.passwordsFile = path(dir, value(authentication, "passwordsFile"));
        }
        return c;
    }

    /** The text of configuration.xml for the given configuration. */
    public static String createTags(Configuration c) {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CONFIGURATION>\n");
        sb.append("  <SIP_STACK").append(attr("stackIPAddress", c.stackIPAddress))
            .append(attr("debugLogFile", c.debugLogFile))
            .append(attr("serverLogFile", c.serverLogFile))
            .append(attr("badMessageLogFile", c.badMessageLogFile))
            .append(attr("logLifetime", c.logLifetime))
            .append(attr("outputProxy", c.outputProxy)).append("/>\n");
        // sorted by name, so ListeningPoint0 comes first
        Iterator it = new TreeMap(c.listeningPoints).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Association a = (Association) entry.getValue();
            sb.append("  <LISTENING_POINT").append(attr("name", (String) entry.getKey()))
                .append(attr("port", a.port)).append(attr("transport", a.transport)).append("/>\n");
        }
        for (int i = 0; i < c.domainList.size(); i++) {
            sb.append("  <DOMAIN").append(attr("name", (String) c.domainList.get(i))).append("/>\n");
        }
        sb.append("  <REGISTRAR").append(attr("registrationsFile", c.registrationsFile)).append("/>\n");
        sb.append("  <AUTHENTICATION").append(attr("enable", String.valueOf(c.enableAuthentication)))
            .append(attr("passwordsFile", c.passwordsFile)).append("/>\n");
        sb.append("</CONFIGURATION>\n");
        return sb.toString();
    }

    public static void writeFile(String file, String content) throws IOException {
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            out.write(content);
        } finally {
            out.close();
        }
    }

    private static Element first(Document doc, String tag) {
        NodeList list = doc.getElementsByTagName(tag);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static String value(Element e, String name) {
        String v = e.getAttribute(name).trim();
        return v.length() > 0 ? v : null;
    }

    private static String path(File dir, String name) {
        if (name == null) {
            return null;
        }
        File f = new File(name);
        return (f.isAbsolute() ? f : new File(dir, name)).getPath();
    }

    private static String attr(String name, String value) {
        if (value == null) {
            value = "";
        }
        value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return " " + name + "=\"" + value + "\"";
    }
}
