/*
 * Relays WMA datagrams between emulator clients that are keyed by phone number, with all state
 * held in static fields and guarded mostly by the class lock. Construction opens a UDP traffic
 * socket and a TCP control socket and writes both ports to the stat file. It then starts a
 * non-daemon controller thread, which accepts control connections, and two daemon threads: a
 * reader that queues incoming packets with their arrival times, and a router that delays each
 * packet, may drop it, and forwards it to a client port, the gateway or all CBS receivers.
 * Multipart segments are collected by their Date header and re-sent through an acknowledgement
 * handshake keyed by a random cookie. When the last client unregisters, the server is flagged to
 * die, and the non-daemon controller exits once no ping has arrived for six seconds.
 */
package com.sun.kvem.midp.io.j2se.wma.server;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.FileManager;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.environment.ToolkitFiles;
import com.sun.kvem.midp.io.j2se.wma.common.DatagramRecord;
import com.sun.kvem.util.ToolkitResources;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

public class WMAServer
{
  /**
   * Replaced in main by a level-4 debugger when the first argument is "-verbose".
   */
  private static Debug debug = Debug.create( WMAServer.class );

  /**
   * checkSegmentation prints a one-time warning when a text or binary message declares more
   * segments than this.
   */
  public static final int MAX_GUARANTEED_RECEIVABLE_SEGMENTS = 3;
  public static final int WAIT_FOR_SWITCH_TO_LAUNCH_DELAY_MS = 5000;
  private static final int INITIAL_INCOMING_QUEUE_SIZE = 256;

  /**
   * Used both as the accept timeout of the control socket and as the grace window after the last
   * ping in isTimeToDie.
   */
  public static final int POLL_FOR_DEATH_TIMEOUT_MS = 6000;

  /**
   * Holds "controlPort:trafficPort" followed by a newline, written by initializeController; launch
   * deletes it before a server starts.
   */
  public static final String STAT_FILE_NAME =
    FileManager.prepareWritableFile( ToolkitDirs.LIB + "WMAServer.ports", false );

  /**
   * Default used unless internal.config supplies a non-empty CBSPort; broadcastCBS writes it into
   * the Address header of every CBS message.
   */
  private static String cbsTunnelPort = "24680";
  private static File emulatorPropertiesLocation =
    new File( ToolkitFiles.EMULATOR_PROPERTIES_PATH );

  static {
    // If internal.config cannot be read, only a warning is logged and the default tunnel port
    // stays.
    File f = new File( ToolkitDirs.API + "internal.config" );
    try {
      PropertiesFile props = new PropertiesFile( f );
      String s = props.getProperty( "com.sun.midp.io.j2me.sms.CBSPort" );
      if( s != null && s.length() > 0 ) {
	cbsTunnelPort = s;
      }
    } catch( java.io.IOException e ) {
      debug.warning( "Couldn't read internal.config" );
    }
  }

  /**
   * Zero means the control side is not set up yet; initializeController does its work only while
   * this is zero.
   */
  private static int controlPort = 0;

  private static ServerSocket controlSocket;

  private static boolean timeToDie = false;

  private static long lastPingTime = 0;

  /**
   * Threads marked as daemons always get false, so the reader, the router and a daemon controller
   * never stop because of this check. For the non-daemon controller, a flag set within six seconds
   * of the last ping is ignored. For example, if the flag is set and the last ping was 2000 ms
   * ago, the result is false until 6000 ms after that ping. If no ping was ever received, the flag
   * is returned at once.
   */
  static synchronized boolean isTimeToDie() {
    if( Thread.currentThread().isDaemon() ) {
      return false;
    }
    if( timeToDie == true && 
	      lastPingTime != 0 && 
	      System.currentTimeMillis() - lastPingTime < POLL_FOR_DEATH_TIMEOUT_MS ) {
      return false;
    } else {
      return timeToDie;
    }
  }

  /**
   * Expects controller to have been started by initializeController. After this call the new
   * daemon controller keeps accepting connections, because isTimeToDie never returns true on a
   * daemon thread.
   */
  static synchronized void flagTimeToDie() {
    // A running thread cannot become a daemon: a daemon controller takes over, and the
    // non-daemon one (which keeps a server VM alive) stops.
    if( !controller.isDaemon() ) {
      controller = new Thread( new Controller(), "Controller" );
      controller.setDaemon( true );
      controller.start();
    }
    timeToDie = true;
  }

  /**
   * Each ping restarts the six-second grace window that isTimeToDie grants after the flag is set.
   */
  public static synchronized void notifyOfPing() {
    lastPingTime = System.currentTimeMillis();
  }

  /**
   * Next candidate phone number; refreshFromProperties may reset it from
   * wma.server.firstAssignedPhoneNumber.
   */
  private static long nextPhoneNumber = 5550000;

  /**
   * Maps each phone number, stored exactly as registered (with or without '+'), to its Integer
   * port, or to null while no port has been set.
   */
  private static HashMap clientPorts = new HashMap();
  /**
   * Maps phone numbers to Integer client types: type 1 clients receive nothing, and type 2 clients
   * may not send.
   */
  private static HashMap clientTypes = new HashMap();
  /**
   * Cleared after the first segment warning, so the warning is printed at most once per server.
   */
  private static boolean checkSegments = true;

  /**
   * DatagramSocket.receive truncates any datagram longer than this buffer.
   */
  private static final int BUFFER_SIZE = 1500;
  private static DatagramSocket receiveSocket = null;
  private static int receivePort = 0;

  private static DatagramSocket ackSocket = null;
  private static int ackPort = 0;

  private static byte[] receiveBuffer = null;
  /**
   * queue and timeStampQueue are parallel: element i of timeStampQueue is the arrival time of
   * packet i. Both are changed only while holding the queue monitor.
   */
  private static Vector queue = null;

  private static Vector timeStampQueue = null;

  private static Thread controller = null;
  private static Thread receiver = null;
  private static Thread router = null;

  /**
   * Minimum delay, measured from arrival, before the router forwards a packet.
   */
  private static long packetDelayMS = 0;
  /**
   * Fraction from 0 to 1 of non-multipart packets that routeMessage drops on purpose.
   */
  private static double randomPacketLoss = 0;

  /**
   * Key is the exact Date header; the value is Object[2] holding the record accumulated so far and
   * an ArrayList of the raw segment packets in arrival order.
   */
  private static HashMap multipartCache = new HashMap();
  private static WMAServer wmaS = null;

  /**
   * The order matters: properties are applied first, the traffic socket is bound before
   * initializeController so that its port goes into the stat file, and the traffic threads start
   * last.
   */
  private WMAServer( Properties props )
    throws Exception
  {
    debug.println( 4, "WMAServer: constructing." );

    refreshFromProperties( props );

    debug.println( 3, "cbsTunnelPort: " + cbsTunnelPort );

    int port = 0;

    // Initialize Traffic port

    String portString =
      props.getProperty("com.sun.kvem.midp.io.j2se.wma.server.TrafficPort");

    // Without a configured port, an ephemeral port is found by binding a throwaway socket, reading
    // its port and closing it, and the same number is then bound below.
    if( portString != null && portString.length() > 0 ) {
      port = Integer.parseInt( portString );
    } else {
      DatagramSocket sock = new DatagramSocket();
      port = sock.getLocalPort();
      sock.close();
    }

    receiveSocket = new DatagramSocket( port );
    receivePort = receiveSocket.getLocalPort();
    debug.println(2, "WMAServer: listening for Datagrams on port " + receivePort);

    receiveBuffer = new byte[BUFFER_SIZE];

    // Initialize Control port

    port = 0;

    portString =
      props.getProperty("com.sun.kvem.midp.io.j2se.wma.server.ControlPort");

    if( portString != null && portString.length() > 0 ) {
      port = Integer.parseInt( portString );
    } else {
      DatagramSocket sock = new DatagramSocket();
      port = sock.getLocalPort();
      sock.close();
    }

    initializeController( port );

    // Initialize Traffic Handling

    initializeTrafficHandler();
  }

  private void initializeController (int port) throws Exception
  {
    // Only the first call sets up the socket, thread and stat file; later calls do nothing.
    if (controlPort == 0) {
      debug.println( 3, "WMAServer: initializing Control port." );

      controlPort = port;
      debug.println( 3, "WMAServer: control port is " + controlPort );

      controlSocket = new ServerSocket (controlPort);
      // The timeout makes accept return periodically so the controller loop can recheck
      // isTimeToDie.
      controlSocket.setSoTimeout (POLL_FOR_DEATH_TIMEOUT_MS);
      controller =
        new Thread (new Controller (), "Controller");
      // A non-daemon controller keeps the VM running while clients are registered; flagTimeToDie
      // swaps it for a daemon thread.
      controller.setDaemon (false);
      controller.start ();

      // Write the control and traffic ports to the stat file for clients.
      File statFile = new File( STAT_FILE_NAME );

      // Any earlier file is removed first; deleteOnExit removes the new one when the VM exits
      // normally.
      statFile.delete();

      // For example, control port 5000 and traffic port 6000 give the text "5000:6000" followed by
      // a newline.
      String filetext =
        String.valueOf( controlPort ) + ':' +
        String.valueOf( receivePort )+ '\n';

      statFile.createNewFile();
      statFile.deleteOnExit();

      FileWriter out = new FileWriter( statFile );
      try {
        out.write( filetext );
      } finally {
        out.close();
      }
    }
  }

  /**
   * Each accepted connection first reloads emulator.properties, so changes to delivery delay, loss
   * rate or first phone number apply from the next connection on. It is then handed to a
   * ControlHandler on a daemon thread named by a counter: "1", "2" and so on.
   */
  static class Controller implements Runnable {
    Controller () {
      debug.println( 4, "Controller Thread: constructing." );
    }

    public void run () {
      debug.println( 4, "Controller Thread: running." );

      int whichSpawnedThread = 1;
      while (!isTimeToDie ()) {
        try {
          Socket incoming = controlSocket.accept ();
	  try {
	    refreshFromProperties( (new PropertiesFile( emulatorPropertiesLocation )).
	              getPropertiesList() );
	  } catch( java.io.IOException e ) {
	    debug.warning( "Unable to load emulator.properties" );
	  }
          Thread clientThread =
            new Thread (new ControlHandler (incoming),
                        String.valueOf(whichSpawnedThread++));
          clientThread.setDaemon (true);
          clientThread.start ();
        } catch (Throwable e) {
          // Accept timed out or failed; loop around and check if time to die.
        }
      }

      debug.println( 2, "WMA server is no longer accepting new connections." );
    }
  }

  public static int getReceivePort()
  {
    return receivePort;
  }

  /**
   * For example, with nextPhoneNumber at 5550000 and that number free in both forms, this returns
   * "+5550000" and advances the counter to 5550001.
   */
  public static String generatePhoneNumber()
  {
    return
      "+" +
      String.valueOf( getNextPhoneNumber() );
  }


  /**
   * A number and its form with the '+' toggled count as the same client, but only the given form
   * is stored, with a null port. For example, after "+123" is registered, "123" is refused. An
   * empty string makes charAt throw.
   */
  public static synchronized boolean
  registerClient (String phoneNumber)
  {
    debug.println( 3, "Attempting to register client " + phoneNumber );

    String altPhoneNumber = phoneNumber;
    if (altPhoneNumber.charAt(0) == '+') {
      altPhoneNumber = altPhoneNumber.substring(1);
    } else {
      altPhoneNumber = "+" + altPhoneNumber;
    }

    if (!clientPorts.containsKey (phoneNumber) &&
       !clientPorts.containsKey (altPhoneNumber)) {
      clientPorts.put (phoneNumber, null);
      debug.println( 3, "Successfully registered client " + phoneNumber );
      return true;
    }
    debug.println( 2, "Failed to register client " + phoneNumber );

    return false;
  }

  /**
   * The generated number is always free because getNextPhoneNumber skips numbers taken in either
   * form; the boolean result of registerClient is therefore not checked.
   */
  public static synchronized String
  registerClient ()
  {
    debug.println( 3, "Attempting to register client and generate" +
		      " a phone number." );

    String phoneNumber = generatePhoneNumber();
    debug.println( 3, "Generated: " + phoneNumber );

    registerClient(phoneNumber);

    return phoneNumber;
  }

  /**
   * Only the exact key is removed, so callers must pass the same form used at registration.
   * Removing the last port entry flags the server to die.
   */
  public static synchronized void
  unregisterClient (String phoneNumber)
  {
    debug.println( 3, "Unregistering client " + phoneNumber );
    clientPorts.remove (phoneNumber);
    clientTypes.remove (phoneNumber);

    // When there are no clients left, it's time to die.

    if (clientPorts.size () == 0) {
      flagTimeToDie ();
    }
  }

  /**
   * Stores under the exact string given; passing the other '+' form than the one registered adds a
   * second entry instead of updating the first.
   */
  public static synchronized void
  setClientPort (String phoneNumber, int port)
  {
    debug.println( 4, "Setting client " + phoneNumber + " port to " +
			 port );

    clientPorts.put (phoneNumber, new Integer (port));
  }

  /**
   * Tries the exact string, then the same number with the '+' toggled. It throws
   * IllegalArgumentException when neither has a port, including a client that is registered but
   * still has a null port. Callers use this exception to detect non-local addresses and route them
   * to the gateway.
   */
  public static synchronized int
  getClientPort (String phoneNumber)
  {
    Integer port = null;
    port = (Integer) clientPorts.get (phoneNumber);
    if (port == null) {
      if (phoneNumber.charAt(0) == '+') {
        port = (Integer)clientPorts.get (phoneNumber.substring(1));
      } else {
        port = (Integer)clientPorts.get ("+" + phoneNumber);
      }

      if (port == null) {
        throw new IllegalArgumentException("No registered client " + 
                                           phoneNumber);
      }
    }

    return port.intValue();
  }

  public static synchronized void
  setClientType (String phoneNumber, int type)
  {
    debug.println( 4, "Setting client " + phoneNumber + " type to " + 
			 type );

    clientTypes.put (phoneNumber, new Integer (type));
  }

  /**
   * Uses the same two-form lookup as getClientPort and throws IllegalArgumentException when no
   * type is stored in either form.
   */
  public static synchronized int
  getClientType (String phoneNumber)
  {
    Integer type = null;
    type = (Integer) clientTypes.get (phoneNumber);

    if (type == null) {
      if (phoneNumber.charAt (0) == '+') {
        type = (Integer) clientTypes.get (phoneNumber.substring (1));
      } else {
        type = (Integer) clientTypes.get ("+" + phoneNumber);
      }

      if (type == null) {
        throw new IllegalArgumentException ("No registered client " + 
					    phoneNumber);
      }
    }

    return type.intValue ();
  }

  /**
   * Unlike getNextPhoneNumber, this neither skips taken numbers nor advances the counter.
   */
  public static synchronized long peekNextPhoneNumber()
  {
    return nextPhoneNumber;
  }

  /**
   * Skips numbers whose plain or '+' form is already in clientPorts, then post-increments. For
   * example, with the counter at 100 and "+100" registered, this returns 101 and leaves the
   * counter at 102.
   */
  public static synchronized long getNextPhoneNumber()
  {
    while (clientPorts.containsKey (String.valueOf (nextPhoneNumber)) ||
           clientPorts.containsKey ("+" + String.valueOf (nextPhoneNumber))) {
      ++nextPhoneNumber;
    }
    
    return nextPhoneNumber++;
  }

  private static String getDestinationPhoneNumber (DatagramRecord record)
  {
    String retval = null;

    String addr = record.getHeader ("Address");
    if (addr == null) {
      return null;
    }
    retval = addr.substring ("sms://".length ());
    if (retval.charAt (0) != '+') {
      retval = "+" + retval;
    }

    int i = retval.indexOf (':');
    if (i != -1) {
      retval = retval.substring (0, i);
    }

    return retval;
  }

  /**
   * Only the port of the packet is changed, so a packet sent to several clients keeps the address
   * it came with. Sending from the traffic socket makes the traffic port the source port clients
   * see.
   */
  private static void sendPacket(DatagramPacket p, int port)
    throws Exception
  {
    p.setPort (port);
    receiveSocket.send (p);
    debug.println( 4, "Packet sent." );
  }

  /**
   * getClientPort runs before the type check, so an unknown number or a missing port raises
   * IllegalArgumentException, and routeMessageTo then tries the gateway. A type 1 destination
   * raises NullPointerException instead, which routeMessageTo does not catch; it reaches
   * DatagramRouter, which logs it.
   */
  private static synchronized void sendMessage(DatagramPacket p, String toNumber)
    throws Exception
  {
    debug.println( 2, "Sending message to \"" + toNumber + "\"" );
    int destPort = getClientPort (toNumber);

    // Type 1 clients are send-only.
    if (getClientType (toNumber) == 1) {
        throw new NullPointerException ("Client " + toNumber +
                                        " cannot receive messages.");
    }

    sendPacket(p, destPort);
  }

  /**
   * Finds the sender of a packet by its source port with a linear scan and returns the first
   * match, or null when no registered client uses that port.
   */
  private static synchronized String getClientNumberForPort(int port)
  {
    for (Iterator iter = clientPorts.keySet().iterator(); iter.hasNext();) {
      String num = (String)iter.next();
      // A client still negotiating is registered without a port yet.
      Integer portForNum = (Integer)clientPorts.get (num);
      if (portForNum != null && portForNum.intValue() == port) {
        return num;
      }
    }

    return null;
  }


  /**
   * Only text and binary messages with a Segments header are checked. For example, "Segments: 4"
   * is above 3, so the warning is printed and checkSegments is cleared. A non-numeric count is
   * only logged.
   */
  static void checkSegmentation(DatagramRecord dg)
  {
    if (checkSegments) {
      String type = dg.getHeader ("Content-Type");
      if ( (type != null) &&
           ( type.equals ("text") ||
             type.equals ("binary") ) ) {
        String segCountString = dg.getHeader ("Segments");
        int segCount = 0;
        try {
          if (segCountString != null) {
            segCount = Integer.parseInt (segCountString);
            if (segCount > WMAServer.MAX_GUARANTEED_RECEIVABLE_SEGMENTS) {
              System.out.println (ToolkitResources.getString ("WMA_SEGMENTS_WARNING"));
              checkSegments = false;
            }
          }
        } catch ( NumberFormatException e ) {
          // A malformed Segments header; nothing to do but log it.
          debug.exception (1, e);
        }
      }
    }
  }

  /**
   * Segments of a multipart message are grouped by the exact string of
   * their Date: header. Segments whose Date: headers differ are not
   * considered to be parts of the same message.
   */
  static void routeMultipartSegment(DatagramRecord dg, DatagramPacket dp)
    throws Exception
  {
    final String timestamp = dg.getHeader("Date");
    debug.println(4, "Routing Multipart packet sent at " + timestamp);
    DatagramRecord complete = null;
    ArrayList dpList = null;
    // The first segment with a new timestamp creates the cache entry with no accumulated record
    // and an empty packet list.
    Object[] infoArray = (Object[])multipartCache.get(timestamp);
    if ( infoArray == null ) {
      debug.println(4, "No previous packets with this timestamp.");
      infoArray = new Object[2];
      multipartCache.put(timestamp, infoArray);
      infoArray[1] = new ArrayList();
    }
    complete = (DatagramRecord)infoArray[0];
    debug.println(4, "Previous DGRec has size of: " +
                     ((complete != null) ? complete.getHeader("Total-Size")
                                         : " nothing"));
    dpList = (ArrayList)infoArray[1];
    debug.println(4, "There are " + dpList.size() +
                     " packets already waiting.");

    // Every raw packet is kept because the message is re-sent to recipients as the original
    // packets, not as the reassembled record.
    dpList.add(dp);
    // addData is given the record accumulated so far (null for the first segment). A false result
    // means more segments are expected, and dg replaces the cached record so that the next segment
    // is merged with it.
    if (!dg.addData(complete)) {
      // still expecting packets
      infoArray[0] = dg;
      debug.println(4, "Still expecting more packets.");
      return;
    } else {
      debug.println(4, "That's the whole thing. Parsing...");
    }
    // all packets have arrived if we get to this code

    multipartCache.remove(timestamp);

    // Get the addresses of the intended recipients.

    ByteArrayInputStream bais = new ByteArrayInputStream(dg.getData());
    DataInputStream dis = new DataInputStream(bais);

    HashSet destAddresses = new HashSet(); // HashSet prevents trouble if
                                           // same address occurs twice
    ArrayList destPorts = new ArrayList();
    String gatewayDestination = null;
    try {
      dis.readUTF();
      String value = dis.readUTF();
      String nameListValue = dis.readUTF();

      while (value != null && !value.equals("nEntries")) {
        if (value.equals ("To") || value.equals ("Cc") || value.equals ("Bcc")) {
          // Starting at -2 makes the first search begin at index 0. For "a; b; c", "a" is taken up
          // to index 1, "b" from 3 to 4, and "c" from 6 to the end, where indexOf returns -1 and
          // the loop ends.
          int lastIndex = -2;
          do {
            int nextIndex = nameListValue.indexOf("; ", lastIndex + 2);
            String toAddr = null;
            if (nextIndex == -1) {
              toAddr = nameListValue.substring(lastIndex + 2);
            } else {
              toAddr = nameListValue.substring(lastIndex + 2, nextIndex);
            }

            lastIndex = nextIndex;

            try {
              int port;
              if (getClientType (toAddr) == 1) {
                // send-only client
                debug.println (2, "Client " + toAddr +
                               " is send-only. Dropping MMS to him.");
                // continue jumps to the while test, which still advances correctly because
                // lastIndex was already updated above.
                continue;
              } else {
                // A local address
                port = getClientPort (toAddr);
                // A duplicate address is not added again, so destAddresses and destPorts grow
                // together and each local port appears once.
                if (destAddresses.add (toAddr)) {
                  destPorts.add (new Integer (port));
                }
              }
            } catch (IllegalArgumentException e) {
              // This must be an address that is not local. Send the message
              // to the gateway address if we can.
              debug.println (2,
                             "only sending MMS to GATEWAY once, for address: " +
                             toAddr);
              // Only the last non-local address is kept, so the gateway receives a single copy
              // however many outside recipients there are.
              gatewayDestination = toAddr;
            }
          } while ( lastIndex != -1 );
        }
        value = dis.readUTF ();
        nameListValue = dis.readUTF();
      }

      dis.close ();
      bais.close ();
    } catch (IOException e) {
      // Stop at the end of the data.
    }

    // Non-local recipients get the message once, through the gateway.
    if (gatewayDestination != null) {
      // The gateway is an ordinary client registered under the number ".Default Gateway."; without
      // one, non-local recipients are skipped.
      try {
        int port = getClientPort (".Default Gateway.");
        destAddresses.add (gatewayDestination);
        destPorts.add (new Integer (port));
      } catch (IllegalArgumentException e) {
        // no gateway to which to send non-local MMS messages.
        debug.println (2, "No gateway. Not sending MMS to " +
                       "{0} or any other non-local addresses",
                       gatewayDestination);
      }
    }

    // destSize also indexes destPorts, which holds one port per entry of destAddresses.
    int destSize = destAddresses.size ();
    if (destSize == 0) {
      debug.println (2, "No destinations to send MMS to.");
      return;
    }

    // If there's only one DatagramPacket for this MMS, there's no reason at all
    // to use the ACK mechanism.

    if (dpList.size() == 1) {
      debug.println (2,
                     "Sending MMS without acks: 1 packet");
      for (int i = 0; i < destSize; ++i) {
        try {
          sendPacket ((DatagramPacket)dpList.get (0),
                      ((Integer)destPorts.get (i)).intValue ());
        } catch (Exception e) {
          debug.println (2,
                         "Sending only packet of MMS caught this:");
          debug.exception (1, e);
        }
      }
    } else { // more than one packet to send
      // The acknowledgement socket and its listener are created once, under the AckNotifier class
      // lock. If creation fails, ackSocket stays null and the next multipart message tries again.
      synchronized (AckNotifier.class) {
        if (ackSocket == null) {
          try {
            ackSocket = new DatagramSocket ();
            ackPort = ackSocket.getLocalPort ();
            Thread t = new Thread (new AckNotifier ());
            t.setDaemon (true);
            t.start ();
          } catch (SocketException e) {
            debug.println (1,
                           "No ACK of MMS packets because: ");
            debug.exception (1, e);
          }
        }
      }

      // The cookie ties acknowledgements to this message. monitor[0] holds the source port of the
      // latest acknowledgement, and 0 means none is pending.
      String cookie = String.valueOf (cookieGenerator.nextInt ());
      int[] monitor = new int[] {0};
      cookieToMonitorMap.put (cookie, monitor);

      // AcknowledgingSender waits for acknowledgements, while ZerothPacketSender sends packet 0
      // with acknowledgement headers to every destination.
      Thread t = new Thread (new AcknowledgingSender (destPorts,
                                                      dpList, monitor,
                                                      cookie));
      t.setDaemon (true);
      t.start ();

      t = new Thread (new ZerothPacketSender (destPorts,
                                              (DatagramPacket)dpList.get (0),
                                              cookie));
      t.setDaemon (true);
      t.start ();
    }
  }

  private static final Random cookieGenerator = new SecureRandom ();
  /**
   * A synchronized Hashtable, because routing threads add entries while the AckNotifier thread
   * reads them.
   */
  static final Hashtable cookieToMonitorMap = new Hashtable ();
  /**
   * The cookie is read from the acknowledgement text starting at character 4 and ending at the
   * first newline. The sender's source port is then handed to the matching monitor. Clients must
   * therefore acknowledge from the same port they receive on. An unknown cookie gives a null
   * monitor; the resulting exception is logged and the loop goes on.
   */
  static class AckNotifier implements Runnable
  {
    public void run ()
    {
      while (true) {
        try {
          byte[] buf = new byte[40];
          DatagramPacket acknowledgement = new DatagramPacket (buf, buf.length);
          ackSocket.receive (acknowledgement);
          byte[] ackData = acknowledgement.getData ();
          String ackString = new String (ackData);
          String cookie =
            ackString.substring (4, ackString.indexOf ("\n"));

          debug.println (3, "Received ACK for cookie " + cookie);

          int[] monitor = (int[])cookieToMonitorMap.get (cookie);
          // The lock is only available while AcknowledgingSender.run is inside wait, so the port
          // is handed over only when the sender is ready for it.
          synchronized (monitor) {
            monitor[0] = acknowledgement.getPort ();
            monitor.notify ();
          }
        } catch (Exception e) {
          debug.exception (1, e);
        }
      }
    }
  }

  /**
   * portToPacketNumMap holds, for each destination port, the index of the next packet to send,
   * starting at 1 because ZerothPacketSender sends packet 0. For example, with 3 packets and one
   * port: the first acknowledgement sends packet 1 with acknowledgement headers and sets the index
   * to 2; the second acknowledgement sends packet 2 without headers, removes the port, and the
   * thread ends.
   */
  static class AcknowledgingSender implements Runnable
  {
    private ArrayList ports;
    private ArrayList packets;
    private int[] monitor;
    private String cookie;
    private Map portToPacketNumMap;

    AcknowledgingSender (ArrayList ports, ArrayList packets,
                         int[] monitor, String cookie)
    {
      this.ports = ports;
      this.packets = packets;
      this.monitor = monitor;
      this.cookie = cookie;
      this.portToPacketNumMap = new HashMap ();

      Integer one = new Integer (1);
      int subArraySize = ports.size ();
      for (int  i = 0; i < subArraySize; ++i) {
        Integer key = (Integer)ports.get (i);
        portToPacketNumMap.put (key, one);
      }

      debug.println (2,
                     "AcknowledgingSender to {0} recipients with {1} packets",
                     subArraySize,
                     packets.size());
      debug.println (2,
                     "Cookie is {0}",
                     cookie);
    }

    /**
     * Reparses the original packet, adds Ack-Port and Ack-Cookie headers, and reformats it into a
     * new packet addressed to the local host, whose port sendPacket then sets. Parsing or sending
     * errors are only logged.
     */
    static void sendPacketPlusAck (DatagramPacket packet, int port, String cookie)
    {
      DatagramRecord dg = new DatagramRecord ();
      try {
        dg.parseData (packet.getData (), packet.getLength ());
        dg.setHeader ("Ack-Port", String.valueOf (ackPort));
        dg.setHeader ("Ack-Cookie", cookie);
        byte[] data = dg.getFormattedData ();
        DatagramPacket newPacket =
          new DatagramPacket (data, data.length, InetAddress.getLocalHost (),
                              receivePort);
        debug.println (3, "Sending packet to port {0}",
                       port);
        sendPacket (newPacket, port);
      } catch (Exception e) {
        // Parsing or sending failed; just log it.
        debug.exception (3, e);
      }
    }

    public void run ()
    {
      final int size = packets.size ();

      synchronized (monitor) {
        while (portToPacketNumMap.size () > 0) {
          // Waits in a loop so that a wake-up without a stored port does not send anything.
          while (monitor[0] == 0) {
            try {
              monitor.wait ();
            } catch (InterruptedException e) {
              debug.exception (1, e);
            }
          }

          Integer port = new Integer (monitor[0]);
          int packetNum = ((Integer)portToPacketNumMap.get (port)).intValue ();
          debug.println (3, "Notified for port {0} up to packet {1}",
                         port, packetNum);
          if (packetNum < (size - 1)) {
            debug.println (3, "Sending next packet with ack.");
            sendPacketPlusAck ((DatagramPacket)packets.get (packetNum), port.intValue (), cookie);
            portToPacketNumMap.put (port, new Integer (packetNum + 1));
          } else {
            debug.println (3, "Last packet. No ack.");
            try {
              sendPacket ((DatagramPacket)packets.get (packetNum), port.intValue ());
            } catch (Exception e) {
              debug.println (3, "Sending last packet caught: " + e);
            }
            portToPacketNumMap.remove (port);
          }

          // Resetting to 0 makes the next pass wait for a fresh acknowledgement.
          monitor[0] = 0;
        }
      }

      debug.println (2,
                     "Completed AcknowledgingSender with cookie {0}", cookie);
    }
  }

  static class ZerothPacketSender implements Runnable
  {
    private ArrayList ports;
    private DatagramPacket packet;
    private String cookie;

    ZerothPacketSender (ArrayList ports, DatagramPacket packet, String cookie)
    {
      this.ports = ports;
      this.packet = packet;
      this.cookie = cookie;
    }

    /**
     * Packet 0 goes to every destination in the order of the ports list, each copy carrying the
     * same cookie and acknowledgement port.
     */
    public void run ()
    {
      debug.println (3, "ZerothPacketSender starting...");
      // Give the AcknowledgingSender time to start waiting.
      try {
        Thread.sleep (200);
        int size = ports.size ();
        for (int i = 0; i < size; ++i) {
          int port = ((Integer)ports.get (i)).intValue ();
          AcknowledgingSender.sendPacketPlusAck (packet, port, cookie);
        }
      } catch (Exception e) {
        debug.exception (1, e);
      }

      debug.println (3, "ZerothPacketSender done.");
    }
  }


  /**
   * Requires a Content-Type header. Multipart segments are handled before the loss simulation, so
   * they are never dropped on purpose.
   */
  static void routeMessage (DatagramPacket p)
      throws Exception
  {
    DatagramRecord dg = new DatagramRecord ();

    dg.parseData (p.getData (), p.getLength ());
    debug.println (4, "received packet length: " + p.getLength ());
    debug.println (3, "received record: {0}",
                      dg.toString() );
    debug.println (4, "Record's data len: " + dg.getData ().length );

    // If multipart, assemble then proceed

    if (dg.getHeader ("Content-Type").equals
        ("multipart")) {
      routeMultipartSegment(dg, p);
      return;
    }

    // Handle Packet Loss Simulation
    if (Math.random () >= randomPacketLoss) {
      String toAddr = getDestinationPhoneNumber(dg);
      if (toAddr == null) {
        // CBS messages skip the sender permission and segment checks below.
        broadcastCBS(dg);
        return;
      }
      
      // Type 2 clients are receive-only.
      String pn = getClientNumberForPort (p.getPort ());
      if (pn != null && getClientType (pn) == 2) {
        debug.println (2, "Got a message from client " + pn +
                       " who does not have permission to send messages.");
        throw new Exception ("Client " + pn +
                             " should not be sending messages. " +
                             "Dropping message.");
      }
      
      checkSegmentation (dg);
      debug.println (3,  "sending Message record: {0}",
		     dg.toString() );
      routeMessageTo(p, toAddr);
    } else {
      debug.println( 2, "Dropped a packet randomly." );
    }
  }

  /**
   * Only IllegalArgumentException, meaning no port or type was found, leads to the gateway; other
   * failures propagate to the router.
   */
  private static void routeMessageTo(DatagramPacket p, String toAddr)
    throws Exception
  {
    try {
      sendMessage(p, toAddr);
    } catch (IllegalArgumentException e) {
      debug.println( 3, "No client with phone number " +
			   toAddr +
			   " can receive messages," +
			   " trying gateway..." );
      try {
        sendMessage(p, ".Default Gateway.");
      } catch (IllegalArgumentException e2) {
        // fine...there's no gateway configured
        debug.println( 3, "No gateway through which undeliverable" +
			     " messages can be routed. Dropping" +
			     " message." );
      }
    }
  }

  /**
   * The Address header is overwritten with the tunnel port. One packet is then sent, re-addressed
   * for each typed client except type 1. A typed client with no port makes getClientPort throw,
   * which ends the loop and propagates.
   */
  private static void broadcastCBS(DatagramRecord dg)
    throws Exception
  {
    debug.println( 3, "It's a CBS message." );
    dg.setHeader("Address", cbsTunnelPort);
    byte[] data = dg.getFormattedData();
    debug.println( 3, "Sending this CBS message: {0}",
		     dg.toString() );

    DatagramPacket packet = new DatagramPacket (data,
      data.length, InetAddress.getLocalHost(), receivePort);
    for( Iterator iter = clientTypes.keySet().iterator();
            iter.hasNext(); ) {
      String num = (String)iter.next();
      int type = ((Integer)clientTypes.get( num )).intValue();
      if( type != 1 ) {
	packet.setPort( getClientPort( num ) );
	receiveSocket.send( packet );
	debug.println( 3, "Sent CBS to " + num );
      }
    }
  }

  /**
   * The constructor creates the shared queues, so it must run before DatagramRouter uses them.
   */
  static class DatagramReader implements Runnable {
    DatagramReader () {
      queue = new Vector ( INITIAL_INCOMING_QUEUE_SIZE );
      timeStampQueue = new Vector ( INITIAL_INCOMING_QUEUE_SIZE );
    }
    
    public void run () {
      debug.println( 4, "DatagramReader: run called." );
      
      try {
	// This thread is a daemon, so the loop ends only when receive throws.
	while (!isTimeToDie ()) {
	
	  // Each packet gets its own buffer because it waits in the queue and is routed later; reusing
	  // one buffer would overwrite queued data.
	  byte[] buf = new byte[BUFFER_SIZE];
	  DatagramPacket dp = new DatagramPacket (buf, buf.length);
	  receiveSocket.receive (dp);
          debug.println(4, "WMAServer received a DG packet.");

	  // Both vectors are appended under one lock so their indexes stay aligned, and notify wakes
	  // the waiting router.
	  synchronized( queue ) {
	    queue.addElement (dp);
	    timeStampQueue.addElement
	      (new Long (System.currentTimeMillis ()));
	    queue.notify ();
	  }
	}
      } catch (Exception e) {
        debug.exception( 2, e );
      }
      
      debug.println( 2, "WMA Server has stopped listening for datagrams now." );
    }
  }

  /**
   * Handles packets first in, first out. The sleep happens outside the queue lock so the reader
   * keeps queueing. For example, a packet received at 1000 with a 500 ms delay, taken at 1200,
   * waits 300 ms. Exceptions from routing are logged, and the loop continues.
   */
  static class DatagramRouter implements Runnable {
    public void run () {
      while (!isTimeToDie ()) {

	DatagramPacket dp = null;
	long ts = 0;

	synchronized (queue) {
	  while( queue.size() == 0 ) {
	    try {
              // Wait forever for a notify
	      queue.wait();
	      if( isTimeToDie() ) {
		return;
	      }
	    } catch( InterruptedException e ) {
	    }
	  }

	  dp = (DatagramPacket)queue.elementAt( 0 );
	  queue.removeElementAt( 0 );
	  
	  ts = ((Long)timeStampQueue.elementAt( 0 )).longValue();
	  timeStampQueue.removeElementAt( 0 );
	}

	long mstimetosleep =
	  (ts + packetDelayMS) -
	  System.currentTimeMillis();
	// Waits of one millisecond or less are skipped.
	if( mstimetosleep > 1 ) {
	  try {
	    Thread.currentThread().sleep( mstimetosleep );
	  } catch( InterruptedException e ) {
	    // It's OK, just continue
	  }
	}

	// Route the packet.

	try {
	  routeMessage( dp );
	} catch (Exception e) {
	  debug.exception (2, e);
	}
      }

      debug.println (2, "WMA server is no longer routing datagrams now.");
    }
  }

  /**
   * The reader is created first, because its constructor creates the queues the router waits on.
   */
  private void initializeTrafficHandler()
    throws Exception
  {
    debug.println( 4, "WMAServer: initializing DatagramReader." );

    receiver =
      new Thread (new DatagramReader (), "DatagramReader");
    receiver.setDaemon (true);
    receiver.start ();

    debug.println( 4, "WMAServer: initializing DatagramRouter." );

    router = new Thread (new DatagramRouter(), "DatagramRouter");
    router.setDaemon (true);
    router.start ();
  }

  /**
   * Collects every typed client except type 1, and returns null rather than an empty array when
   * there is none.
   */
  public static synchronized String[] getAddressableClients()
  {
    Iterator iter = clientTypes.keySet().iterator();
    Vector v = new Vector();
    while( iter.hasNext() ) {
      String s = (String)iter.next();
      int style = ((Integer)clientTypes.get( s )).intValue();
      if( style != 1 ) {
	v.addElement( s );
      }
    }
    
    String[] ret = null;
    if( !v.isEmpty() ) {
      ret =
        (String[]) v.toArray (new String[0]);
    }

    return ret;
  }

  /**
   * For a separate VM, builds a command that runs java from java.home with kvem.jar ahead of the
   * current class path, passes kvem.home, and names this class as the main class. On systems other
   * than Windows it adds a nohup prefix and a /dev/null redirection.
   */
  public static void launch (final boolean startInSameVm)
    throws Exception
  {
    String launchString = null;

    debug.println( 1, "Launching server..." );

    if( ! startInSameVm ) {
      StringBuffer b = new StringBuffer ();

      String OSname = System.getProperty ("os.name").toLowerCase ();
      if (! OSname.startsWith ("windows")) {
	String nohupFile = "/usr/bin/nohup";
	if( (new File (nohupFile)).exists() ) {
	  b.append (nohupFile);
	} else {
	  b.append ("nohup");
	}
	b.append (' ');
      }

      b.append (System.getProperty ("java.home"));
      b.append (File.separator);
      b.append ("bin");
      b.append (File.separator);
      b.append ("java -classpath ");
      b.append (ToolkitDirs.LIB);
      b.append ("kvem.jar");
      b.append (File.pathSeparator);
      b.append (System.getProperty ("java.class.path"));
      b.append (" -Dkvem.home=");
      b.append (System.getProperty ("kvem.home"));
      b.append (" com.sun.kvem.midp.io.j2se.wma.server.WMAServer");
      if (! OSname.startsWith ("windows")) {
        b.append (" > /dev/null");
      }

      launchString = b.toString ();
    }

    // Delete any stale stat file
    (new File (STAT_FILE_NAME)).delete();

    if (startInSameVm) {
      debug.println (1, "Launching WMAServer in same VM");
      // In the same VM the server is built on a daemon thread; the controller it starts is
      // non-daemon and keeps this VM alive.
      Thread t = new Thread (new Runnable () {
          public void run () {
            makeServer();
          }
        });

      t.setDaemon (true);
      t.start ();
    } else {
      debug.println (1, "Launching WMAServer in new VM");
      debug.println (2, "Executing: " + launchString);
      Runtime.getRuntime ().exec (launchString);
    }
  }

  /**
   * Each of the three settings is optional; an empty or non-numeric value keeps the current value.
   * Loss is an integer percent, so "25" becomes 0.25. A leading '+' is stripped from the first
   * phone number. This runs on every control connection, so a configured first number resets the
   * counter each time, and getNextPhoneNumber skips numbers already taken.
   */
  private static void refreshFromProperties( Properties props )
  {
    debug.println( 3, "Refreshing properties from emulator.properties" );

    // Delivery delay first.

    String paramString =
      props.getProperty("wma.server.deliveryDelayMS");
    if( paramString != null &&
	paramString.length() > 0 ) {
      try {
	packetDelayMS = Integer.parseInt( paramString );
      } catch( NumberFormatException e ) {
	debug.println( 2, "NFE for property wma.server.deliveryDelayMS" );
	debug.exception( 2, e );
      }
    }
    paramString =
      props.getProperty("wma.server.percentFragmentLoss");
    if( paramString != null &&
	paramString.length() > 0 ) {
      try {
	randomPacketLoss = (double) (Integer.parseInt( paramString ))/100.00;
      } catch( NumberFormatException e ) {
	debug.println( 2, "NFE for property wma.server.percentFragmentLoss" );
	debug.exception( 2, e );
      }
    }
    paramString =
      props.getProperty("wma.server.firstAssignedPhoneNumber");
    if( paramString != null &&
	paramString.length() > 0 ) {
      if( paramString.charAt(0) == '+' ) {
	paramString = paramString.substring(1);
      }

      try {
	nextPhoneNumber = Long.parseLong( paramString );
      } catch( NumberFormatException e ) {
	debug.println( 2, "NFE for property" +
	                     " wma.server.firstAssignedPhoneNumber" );
	debug.exception( 2, e );
      }
    }
    
    debug.println( 3, "packetDelayMS: " + packetDelayMS );
    debug.println( 3, "randomPacketLoss: " + randomPacketLoss );
    debug.println( 3, "nextPhoneNumber: " + nextPhoneNumber );
  }

  /**
   * Falls back to the system properties when emulator.properties cannot be read; if construction
   * fails, the error is logged and wmaS stays null.
   */
  private static void makeServer()
  {
    Properties props = null;
    try {
      props = (new PropertiesFile( emulatorPropertiesLocation )).
                getPropertiesList();
    } catch( java.io.IOException e ) {
      debug.warning( "Unable to load emulator.properties" );
      props = System.getProperties();
    }
    
    try {
      wmaS = new WMAServer( props );
    } catch( Exception e ) {
      debug.exception (1, e);
    }
  }

  /**
   * Loads WMAClient from kvem.jar and kenv.zip under kvem.home/wtklib through a new class loader,
   * then calls its static no-argument ensureServerIsPresent by reflection. Any reflection failure
   * is only printed. Main then sleeps for WAIT_FOR_SWITCH_TO_LAUNCH_DELAY_MS before returning.
   */
  public static void main( String[] args )
  {
    if( args.length != 0 && "-verbose".equals( args[0] ) ) {
      debug = Debug.create( 4 );
    } else {
      debug = Debug.create( WMAServer.class );
    }

    debug.println( 3, "Entered main of WMAServer." );
    
    try {
      URL [] urls = new URL [] {
        (new File (System.getProperty ("kvem.home") + File.separator +
                   "wtklib" + File.separator + "kvem.jar")).toURL (),
        (new File (System.getProperty ("kvem.home") + File.separator +
                   "wtklib" + File.separator + "kenv.zip")).toURL ()
      };
      Class client =
        (new URLClassLoader (urls)).loadClass
        ("com.sun.kvem.midp.io.j2se.wma.client.WMAClient");
      java.lang.reflect.Method m =
        client.getMethod ("ensureServerIsPresent", null);
      m.invoke (null, null);
    } catch (MalformedURLException mfe) {
      mfe.printStackTrace ();
    } catch (ClassNotFoundException cnfe) {
      cnfe.printStackTrace ();
    } catch (NoSuchMethodException nsme) {
      nsme.printStackTrace ();
    } catch (IllegalAccessException iae) {
      iae.printStackTrace ();
    } catch (InvocationTargetException e) {
      e.printStackTrace ();
    }

    // Wait a while before returning from main.
    try {
      Thread.currentThread().sleep( WAIT_FOR_SWITCH_TO_LAUNCH_DELAY_MS );
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }

    debug.println( 4, "WMAServer: Got to the end of main()." );
  }

}
