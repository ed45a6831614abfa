/*
 * Holds one SIP user's display name, user part, address, domain, password and contacts, and also
 * serves as the SAX handler that reads these from files. parseRegistrations feeds a registrations
 * file and an authorizations file through one handler instance. startElement builds a registration
 * from each REGISTRATION element and its CONTACT children, and a name/password pair from each USER
 * element. endElement stores each finished object and derives the domain and user part from the
 * registration uri. bind then attaches passwords by user name. The two write methods produce the
 * matching XML with attribute values escaped. The parse state lives in separate fields of the
 * handler instance and does not touch its registration fields.
 */
package com.sun.kvem.sip;

import java.io.PrintWriter;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Hold info about a single user who is to be able to register with
 * the proxy
 *
 */
public class UserRegistration extends DefaultHandler {

  public static final String DISPLAY_NAME = "Display Name";
  public static final String ADDRESS = "Address";
  public static final String USER_NAME = "User Name";
  public static final String CONTACTS = "Contacts";

  // The display name of the user to register.
  private String displayName;

  // The user part of the SIP address.
  private String user;

  // The address
  private String address;

  // The name of the domain to register.
  private String domain;

  // The password
  private String password;

  /**
   * Raw Vector of contact strings. getContacts returns this same vector, so changes made by
   * callers show up in later output.
   */
  private Vector contacts = new Vector();  

  public UserRegistration() {
  }

  public UserRegistration(String displayName, String user, String address, 
    String domain) {
    this.setDisplayName(displayName);
    this.setUser(user);
    this.setSIPAddress(address);
    // With a null password, writeUserAuthorizations leaves this user out until a password is set.
    this.setPassword(null);
    this.setDomain(domain);
  }

  public UserRegistration(String displayName, String user, String address, 
    String domain, String password) {
    this(displayName, user, address, domain);
    this.setPassword(password);
  }

  public UserRegistration(String displayName, String user, String address, 
    String domain, String password, String[] contacts) {
    this(displayName, user, address, domain, password);
    // Contacts keep their order and duplicates, and a null array throws NullPointerException.
    for (int i = 0; i < contacts.length; i++) {
      this.contacts.add(contacts[i]);
    }
  }  

  public String getUser() {
    return user;
  }

  public void setUser(String _user) {
    user = _user;
  }

  public String getSIPAddress() {
    return address;
  }

  public void setSIPAddress(String address) {
    this.address = address;
  }

  /**
   * Builds an HTML label with the display name and then each contact on its own line, e.g.
   * <html>Desk<br>Contacts:<br>sip:u1@host<br></html>.
   */
  public String getDescription() {
    StringBuffer buff = new StringBuffer();
    buff.append("<html>");
    buff.append(getDisplayName());
    buff.append("<br>");
    buff.append("Contacts:<br>");    
    Vector contacts = getContacts();
    for (String contact : (Vector<String>)contacts) {
      buff.append(contact);
      buff.append("<br>");
    }
    buff.append("</html>");
    return buff.toString();
  }

  /**
   * Rebuilds the URI from the user and domain; null parts print as "null", as in sip:null@null.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("sip:");
    sb.append(this.getUser());
    sb.append('@');
    sb.append(this.getDomain());
    return sb.toString();
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String p) {
    password = p;
  }

  /**
   * Used to implement the equivalence relationship. Two objects
   * are equivalent if their user names and SIP addresses are equal.
   */
  public boolean equals(Object obj) {
    // Only the user and SIP address are compared; the domain, display name, password and contacts
    // are ignored. A null user or address on the other object throws NullPointerException.
    if (obj instanceof UserRegistration) {
      UserRegistration ur = (UserRegistration) obj;
      return ur.getUser().equals(this.getUser()) && 
          ur.getSIPAddress().equals(this.getSIPAddress());
    } else {
      return false;
    }
  }

  /**
   * Group all the registrations
   */
  UserRegistration[] bind() {
    // The array keeps registration order. Each registration takes the password of the first USER
    // whose name equals its user part exactly, and one with no match keeps its current password.
    UserRegistration[] users = new UserRegistration[registrationList.size()];
    int k = 0;
    // for each user registration
    for (UserRegistration user : (Vector<UserRegistration>)registrationList) {
      // search for the password ...
      for (User auth : (Vector<User>)passwords) {
        if (user.getUser().equals(auth.name)) {
          user.setPassword(auth.password);
          break;
        }
      }
      users[k++] = user;
    }
    return users;
  }

  public void addContact(String contact) {
    contacts.add(contact);
  }

  public Vector getContacts() {
    return contacts;
  }

  /**
   * Both files go through the same handler, so registrations and passwords build up across the two
   * parses before bind pairs them. The order of the two files does not matter. Any failure prints
   * a stack trace and yields an empty array, never null.
   */
  public static UserRegistration[] parseRegistrations(String fileRegstrations, String fileAuthorizations) {
    try {
      UserRegistration userRegistration = new UserRegistration();
      SAXParserFactory factory = SAXParserFactory.newInstance();
      SAXParser saxParser = factory.newSAXParser();
      XMLReader reader = saxParser.getXMLReader();
      // Do not resolve external entities
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setContentHandler(userRegistration);      
      reader.parse(fileRegstrations);
      reader.parse(fileAuthorizations);
      return userRegistration.bind();
    } catch (org.xml.sax.SAXParseException spe) {
      //  Error generated by the parser
      spe.printStackTrace();
    } catch (org.xml.sax.SAXException se) {
      // Error generated by this application
      // (or a parser-initialization error)
      se.printStackTrace();
    } catch (java.io.IOException ioe) {
      ioe.printStackTrace();
    } catch (java.lang.Exception e) {
      e.printStackTrace();
    }
    return new UserRegistration[0];
  }

  public static void writeUserRegistrations(PrintWriter out, UserRegistration[] ur) {
    out.println("<REGISTRATIONS>");

    for (int i = 0; i < ur.length; i++) {
      out.println(ur[i].getRegistrationXML());
    }
    out.println("</REGISTRATIONS>");
    out.flush();
  }

  public static void writeUserAuthorizations(PrintWriter out, UserRegistration[] ur) {

    // Only the authorizations output carries an XML declaration; the registrations output starts
    // directly with its root element.
    out.println("<?xml version='1.0' encoding='us-ascii'?>");
    out.println("<AUTHENTICATION realm=\"wtk\">");
    for (int i = 0; i < ur.length; i++) {
      // Users without a password are skipped, so this file can list fewer entries than the
      // registrations file.
      if (ur[i].getPassword() != null) {
        out.println(ur[i].getUserPasswordXML());
      }
    }
    out.println("</AUTHENTICATION>");
    out.flush();
  }

  // Escapes a value for use inside a double-quoted XML attribute
  private static String escapeXml(String value) {
    // Null comes back as null, and StringBuffer.append then writes the text "null".
    if (value == null) {
      return null;
    }
    // The ampersand is replaced first so that the entities added later are not escaped twice. For
    // example, a<b&c becomes a&lt;b&amp;c.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Produces, for example, <REGISTRATION displayName="Desk" uri="sip:u1@host" > followed by one
   * CONTACT line per contact.
   */
  public String getRegistrationXML() {

    StringBuffer sb = new StringBuffer();
    sb.append("<REGISTRATION ");
    sb.append("displayName=");
    sb.append("\"");
    sb.append(escapeXml(this.getDisplayName()));
    sb.append("\" ");
    sb.append("uri=");
    sb.append("\"");
    // The uri written here is rebuilt from the user and domain, not copied from the stored
    // address.
    sb.append(escapeXml(this.toString()));
    sb.append("\" >\n");
    for (String contact : (Vector<String>)contacts) {
      sb.append("<CONTACT uri=\"");
      sb.append(escapeXml(contact));
      sb.append("\" />\n");
    }
    sb.append("</REGISTRATION>");
    return sb.toString();
  }

  public String getUserPasswordXML() {
    StringBuffer sb = new StringBuffer();
    sb.append("<USER ");
    sb.append("name=");
    sb.append("\"");
    sb.append(escapeXml(this.getUser()));
    sb.append("\" ");
    sb.append("password=");
    sb.append("\"");
    sb.append(escapeXml(this.getPassword()));
    sb.append("\" />");
    return sb.toString();
  }

  // XML parser support
  class User {

    public String name, password;
  }
  /**
   * Parse state: passwords and registrationList collect finished objects, while registration and
   * userpasswd hold the element currently being read.
   */
  Vector passwords = new Vector();
  Vector registrationList = new Vector();
  UserRegistration registration;
  User userpasswd;

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {

    String eName = qName; // element name
    // Names are compared case-insensitively, so USER, user and User all match. The three checks
    // run independently of one another.
    if (eName.compareToIgnoreCase("user") == 0) {
      userpasswd = new User();
      String name = attrs.getValue("name");
      // An empty or whitespace-only value throws SAXException, which ends the whole parse, and
      // parseRegistrations then returns an empty array.
      if (name == null || name.trim().equals("")) {
        throw new SAXException(
                "ERROR, XMLRegistrationsParser, startElement(), the name attribute has not been specified for the user tag.");
      } else {
        userpasswd.name = name;
      }
      String password = attrs.getValue("password");
      if (password == null || password.trim().equals("")) {
        throw new SAXException(
                "ERROR, XMLRegistrationsParser, startElement(), the password attribute has not been specified for the USER tag.");
      } else {
        userpasswd.password = password;
      }
    }
    // a new REGISTRATION element has been found.
    if (eName.compareToIgnoreCase("registration") == 0) {
      // create a new registration
      registration = new UserRegistration();
      String displayName = attrs.getValue("displayName");
      if (displayName == null || displayName.trim().equals("")) {
        throw new SAXException(
                "ERROR, XMLRegistrationsParser, startElement(), the displayName attribute has not been specified for the REGISTRATION tag.");
      } else {
        registration.setDisplayName(displayName);
      }
      // The uri parameter is reused here to hold the attribute value.
      uri = attrs.getValue("uri");
      if (uri == null || uri.trim().equals("")) {
        throw new SAXException(
                "ERROR, XMLRegistrationsParser, startElement(), the uri attribute has not been specified for the REGISTRATION tag.");
      } else {
        registration.setSIPAddress(uri);
      }
    }
    // a new contact to add to the registration ?
    if (eName.compareToIgnoreCase("contact") == 0) {
      uri = attrs.getValue("uri");
      if (uri == null || uri.trim().equals("")) {
        throw new SAXException(
                "ERROR, XMLRegistrationsParser, startElement(), the uri attribute has not been specified for the CONTACT tag.");
      } else {
        // A CONTACT attaches to the latest REGISTRATION even after that element has closed. One
        // that appears before any REGISTRATION throws NullPointerException, which again gives an
        // empty result.
        registration.addContact(uri);
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {

    String eName = qName; // element name
    // The registration is stored only when its end tag arrives. For a uri of sip:u1@host, the
    // domain becomes host and the user becomes u1.
    if (eName.compareToIgnoreCase("registration") == 0) {
      // add the user registration to the list
      registrationList.addElement(registration);
      // compute the domain to which the user should be registered.
      String domain = UserRegistration.parseDomain(registration.getSIPAddress());
      registration.setDomain(domain);
      // get the user attribute
      String _user = UserRegistration.parseUser(registration.getSIPAddress());
      registration.setUser(_user);
    }

    if (eName.compareToIgnoreCase("user") == 0) {
      passwords.addElement(userpasswd);
    }
  }

  @Override
  public void characters(char[] buf, int offset, int len) throws SAXException {
    // Character data is read into a local and discarded, so text content never reaches the parsed
    // data.
    String s = new String(buf, offset, len);
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public static String parseDomain(String sipAddress) {

    // Uses the last '@', so sip:a@b@c yields c. An '@' that is missing or at index 0 yields null.
    int atSignIdx = sipAddress.lastIndexOf('@');
    if (atSignIdx > 0) {
      return sipAddress.substring(atSignIdx + 1);
    } else {
      return null;
    }
  }

  public static String parseUser(String sipAddress) {
    // Takes the text between the first ':' and the last '@'. In sip:u1@host the colon is at 3 and
    // the '@' at 6, so the result is u1. A colon that comes after the '@' makes substring throw.
    int colon = sipAddress.indexOf(':');
    int atSignIdx = sipAddress.lastIndexOf('@');
    if (atSignIdx > 0 && colon > 0) {
      return sipAddress.substring(colon + 1, atSignIdx);
    } else {
      return null;
    }
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

}
