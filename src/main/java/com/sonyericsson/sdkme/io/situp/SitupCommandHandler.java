package com.sonyericsson.sdkme.io.situp;

import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.common.SdkUtil;
import com.sonyericsson.sdkme.io.sstcp.SerialServerSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocket;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * Handler for SITUP socket commands received over a serial server socket.
 */
public final class SitupCommandHandler extends Thread {
	/** A socket server. */
	private SerialServerSocket serverSocket;
	/** A socket connection. */
	private SerialSocket clientConnection;
	/** Input stream from the socket. */
	private InputStream input;
	/** Output stream to the socket. */
	private java.io.OutputStream output;
	/** Logger instance. */
	private SdkLogger logger;
	
	/** Whether the handler keeps running. */
	private boolean running = true;
	
	/** True when the current client session has ended. */
	private boolean sessionEnded = true;
	
	/** Hashtable for storing open connections. */
	Hashtable connections = new Hashtable();

	/** Next connection ID to assign. */
	private static int nextConnId = 5;
	
	/**
	 * Receives the received and sent byte counts and the GUI reset and refresh calls for every
	 * command.
	 */
	private SerialProxy proxy;

	/**
	 * Constructor.
	 * @param socketController the main socket module controller instance
	 * @param logger the logger instance
	 * @param parent parent SerialProxy
	 */
	public SitupCommandHandler(SerialSocketController socketController,
		SdkLogger logger, SerialProxy parent) {
		// A daemon thread does not keep the JVM alive once other threads finish.
		setDaemon(true);
		this.logger = logger;
		proxy = parent;
		
		//create server socket
		try {
			serverSocket = new SerialServerSocket(socketController, 42, 1, 0);
			logger.log("SitupPcCM() - created server socket: " + serverSocket, 0);
		} catch (IOException e) {
			// On failure serverSocket stays null, and run then ends through its Throwable handler.
			logger.log("SitupPcCM() - unhandled exception: " + e.getMessage(), 3);
		}
	}

	/**
	 * The thread's main method. Wait for a connection on the serial server
	 * socket and handle its commands.
	 */
	public final void run() {
	  
    try {
      // loop while a session has ended and the handler is still running
      while (sessionEnded && running) {
        sessionEnded = false;
        logger.log("SitupPcCM().run - called " + this, 0);
        
        try {
          clientConnection = serverSocket.accept();
        } catch (IOException e) {
          logger.log("SitupPcCM.run(), serialServerSocket.accept() - unhandled exception: " +
            e.getMessage(), 3);
          // A closed server socket ends the handler.
          return;
        }
        
        boolean connected = false;
        try {
          input = clientConnection.getInputStream();
          output = clientConnection.getOutputStream();
          connected = true;
        } catch (IOException e) {
          logger.log("SitupPcCM.run(), read msg - unhandled exception: " + e.getMessage(), 3);
        }

        if (connected) {
          int invalidCount = 0;
          // read() returns -1 at end of stream, and -1 lands in the default branch like any
          // unknown byte. After 11 such reads in a row the session ends and the outer loop accepts
          // a new client.
          for (; running && !sessionEnded;) {
            try {
              int command = input.read();
              switch (command) {
                case 1:
                  invalidCount = 0;
                  handleConnect();
                  break;
                case 4:
                  invalidCount = 0;
                  handleWrite();
                  break;
                case 7:
                  invalidCount = 0;
                  handleRead();
                  break;
                case 10:
                  invalidCount = 0;
                  handleDisconnect();
                  break;
                case 12:
                  invalidCount = 0;
                  handleSetOption();
                  break;
                case 15:
                  invalidCount = 0;
                  handleGetOption();
                  break;
                case 18:
                  invalidCount = 0;
                  handleShutdown();
                  break;
                case 21:
                  invalidCount = 0;
                  handleAvailable();
                  break;
                case 24:
                  invalidCount = 0;
                  handleGetAddressByHost();
                  break;
                case 27:
                  invalidCount = 0;
                  handleGetHostByAddress();
                  break;
                case 30:
                  invalidCount = 0;
                  handleUdpConnect();
                  break;
                case 31:
                  invalidCount = 0;
                  handleUdpWrite();
                  break;
                case 32:
                  invalidCount = 0;
                  handleUdpRead();
                  break;
                case 34:
                  invalidCount = 0;
                  handleGetLocalAddress();
                  break;
                default:
                  invalidCount ++;
                logger.log("SitupPcCM.run(), invalid first byte. Have seen this " +
                  invalidCount +" times. Will kill after 10 times.", 3);
                // The counter resets on every recognised command, so the session ends only on the
                // 11th consecutive unrecognised byte.
                if (invalidCount > 10) {
                  sessionEnded = true;
                }
                break;
              }
            } catch (IOException ioe) {
              logger.log("SitupPcCM.run(), read msg - unhandled exception: " + ioe.getMessage(), 3);
              // This leaves sessionEnded false, so the outer loop also stops and the thread ends.
              // Only the invalid-byte limit leads to a new accept.
              break;
            }
          }
        }
        logger.log("SitupPcCM.run() - TERMINATED! " + this, 0);
      }
    } catch (Throwable t) {
      // Any unchecked exception from accept, stream setup or a handler ends the thread here rather
      // than just the session.
      logger.log("SitupPcCM terminated abnormally: " + t, 3);
      
      SerialProxy.setSharedFlag(true);
    }
	}
	
	/**
	 * Get a socket or datagram socket option.
	 * @param socket the socket
	 * @param opt the option
	 * @return the option value
	 * @throws SocketException if the query fails
	 */
	private final int getOption(Object socket, int opt) throws SocketException {
		switch (opt) {
		case 0:
			if (socket instanceof Socket) {
				return SdkUtil.boolToInt(((Socket)socket).getTcpNoDelay());
			}
		case 1:
			if (socket instanceof Socket) {
				int linger = ((Socket)socket).getSoLinger();
				// getSoLinger reports -1 when linger is off; the protocol reports that as 0.
				if (linger == -1) {
					return 0;
				} else {
					return linger;
				}
			}
		case 2:
			if (socket instanceof Socket) {
				return SdkUtil.boolToInt(((Socket)socket).getKeepAlive());
			}
		case 3:
			if (socket instanceof Socket) {
				return ((Socket)socket).getReceiveBufferSize();
			} else if (socket instanceof DatagramSocket) {
				// Datagram sockets always report 1024
				return 1024;
			}
		case 4:
			if (socket instanceof Socket) {
				return ((Socket)socket).getSendBufferSize();
			} else if (socket instanceof DatagramSocket) {
				// Datagram sockets always report 1024
				return 1024;
			}
		default:
			throw new IllegalArgumentException("Option not supported");
		}
	}

	/**
	 * Handle the available command.
	 * Check how many bytes can be read from the specified socket.
	 * This is done by calling the socket input stream's available().
	 * @throws IOException if socket operations fails
	 */
	private final void handleAvailable() throws IOException {
	
		// Read remaining message.
		int connId = input.read();
		
		// Proxy stuff
		proxy.addReceivedBytes(2); // first byte was already read in
		// Every handler calls acquireProxy once after reading its message, and every send method
		// calls releaseProxy once. Each path through a handler must end in exactly one send call
		// to keep them paired.
		acquireProxy();
		
		logger.log("SitupPcCM AVAILABLE command received", 2);
		logger.log("Conn_id = " + connId, -1);

		Socket socket = (Socket)connections.get(new Integer(connId));
		int nrOfAvailable = 0;
		if (socket != null) {
			try {
				nrOfAvailable = socket.getInputStream().available();
			} catch (IOException e) {
				logger.log("SitupPcCM AVAILABLE - " + e.toString(), 3);
				sendSimpleCommand(23, connId); //SITUP_AVAILABLE_FAILED
				return;
			}

			sendCommandWithValue(22, connId, nrOfAvailable);
		} else {
			logger.log("SitupPcCM AVAILABLE - no socket connection existst for connection id: " + connId, 3);
			sendSimpleCommand(23, connId); //SITUP_AVAILABLE_FAILED
		}
	}

	/**
	 * Handle the connect command.
	 * A new TCP socket is opened to the given host and port and stored
	 * under a new connection ID.
	 * @throws IOException if socket operations fails
	 */
	private final void handleConnect() throws IOException {
		// Read remaining message.
		int port = readUnsignedShort(input);

		int nrOfAddressBytes = readUnsignedShort(input);
		byte[] address = new byte[nrOfAddressBytes + 1]; //+1 for null char
		readFully(input, address, nrOfAddressBytes);
		address[nrOfAddressBytes] = 0;
		
		// Proxy stuff
		proxy.addReceivedBytes(5 + nrOfAddressBytes); // first byte was already read in
		acquireProxy();
        
		logger.log("SitupPcCM CONNECT command received", 2);
		logger.log("Port = " + port, -1);
		for (int i = 0; i < address.length; i++) {
			logger.log("Address[" + i + "] = " + address[i], -1);
		}
		
		Socket socket = null;
		try {
			// The host string leaves out the trailing 0 byte.
			socket = new Socket(new String(address, 0, nrOfAddressBytes), port);
		} catch (Exception e) {
			logger.log("SitupPcCM CONNECT - " + e.toString(), 3);
			sendConnectFailed();
			return;
		}

		// save the socket
		int connId = nextConnId++;
		// Ids are sent to the client as a single byte, so the counter wraps from 255 back to 1.
		// Ids start at 5, and 0 is never handed out.
		if (nextConnId == 256) {
			nextConnId = 1;
		}
		connections.put(new Integer(connId), socket);

		// Send back conn_id
		sendConnectOk(connId);
	}
	
	/**
	 * Handle the disconnect command.
	 * Read the connection ID of the specified connection that is to be 
	 * disconnected, close it and confirm.
	 * @throws IOException if socket operations fails
	 */
	private void handleDisconnect() throws IOException {
		
		// Read remaining message.
		int connId = input.read();

		// Proxy stuff
		proxy.addReceivedBytes(2); // first byte was already read in
		acquireProxy();
		
        logger.log("SitupPcCM DISCONNECT command received", 2);
        logger.log("Conn_id = " + connId, -1);

        closeConnection(connId);
		sendDisconnectOk(connId);
	}
	
	/**
   * Handle the getHostByAddress command.
   * @throws IOException if socket operations fails
   */
  private void handleGetHostByAddress() throws IOException {

    // Read remaining message.
    int connId = input.read();
    
    byte[] ipAddress = new byte[4];
    for (int i = 0; i < ipAddress.length; i++) {
      ipAddress[i] = (byte)input.read();
    }

    // Proxy stuff
    proxy.addReceivedBytes(6); // first byte was already read in
    acquireProxy();
    
    logger.log("SitupPcCM GET_HOST_BY_IPNBR command received", 2);
    logger.log("Conn_id = " + connId, -1);
    for (int i = 0; i < ipAddress.length; i++) {
      logger.log("ipAddress[" + i + "] = " + ipAddress[i], -1);
    }
   
    // Format address for Java use
    SdkUtil.reverseBytes(ipAddress);

   InetAddress address = InetAddress.getByAddress(ipAddress);
   String hostName = address.getHostName();
    logger.log("HostName string = " + hostName, -1);

   ByteArrayOutputStream bos = new ByteArrayOutputStream();
   // Each char is written as one byte, so the char count plus the null equals the bytes sent.
   // "host" gives a length field of 5, 0 and five bytes.
   int nrOfHostNameBytes = hostName.length() + 1; //+ 1 for null char
    for (int i = 0; i < hostName.length(); i++) {
     // Only the low 8 bits of each char are sent.
     bos.write((byte)hostName.charAt(i));
    }
    bos.write((byte)0);
   
    sendGetHostByAddressOk(connId, nrOfHostNameBytes, bos.toByteArray());
  }

  /**
   * Handle the getAddressByHost command.
   * @throws IOException if socket operations fails
   */
  private void handleGetAddressByHost() throws IOException {

    // Read remaining message.
    int connId = input.read();
    
    // The length on the wire includes the trailing null, so 0 is rejected. For "abc" the client
    // sends 4: three name bytes are read, then the null is discarded.
    int nrOfHostNameBytes = readUnsignedShort(input);
    nrOfHostNameBytes--;
    if (nrOfHostNameBytes < 0) {
      throw new IOException("Invalid host name length");
    }
   
    byte[] hostName = new byte[nrOfHostNameBytes];
    readFully(input, hostName, nrOfHostNameBytes);
    input.read(); //read away the null character

    // Proxy stuff
    proxy.addReceivedBytes(4 + nrOfHostNameBytes); // first byte was already read in
    acquireProxy();
    
    logger.log("SitupPcCM GET_IPNBR_BY_HOST command received", 2);
    logger.log("Conn_id = " + connId, -1);
    
    logger.log("HostNameLength = " + (nrOfHostNameBytes+1), -1); //+1 for the null char
    String hostNameStr = new String(hostName);
    logger.log("HostName string = " + hostNameStr, -1);

    InetAddress address=null;
    try {
     address = InetAddress.getByName(hostNameStr);
    } catch (UnknownHostException uhe) {
    logger.log("SitupPcCM GET_IPNBR_BY_HOST - " + uhe.toString(), 3);
    sendSimpleCommand(26, connId); //SITUP_GET_IPNBR_BY_HOST_FAILED
    return;
   }
   // The reply uses the same reversed byte order as the address in a GET_HOST_BY_IPNBR request.
   byte[] addressBytes = address.getAddress();
   SdkUtil.reverseBytes(addressBytes);
   
   sendCommandWithBytes(25, connId, addressBytes);
  }
  
  /**
   * Handle the GetLocalAddress command.
   * @throws IOException if socket operations fails
   */
  private void handleGetLocalAddress() throws IOException {

    // Read remaining message.
    int connId = input.read();
    
    logger.log("SitupPcCM GET_LOCALADDRESS command received", 2);
    logger.log("Conn_id = " + connId, -1);
    
    // Proxy stuff
    proxy.addReceivedBytes(2); // First byte was already read in
    acquireProxy();

    Object socket = connections.get(new Integer(connId));
    if (socket == null) {
      logger.log("SitupPcCM GET_LOCALADDRESS - no socket connection for connection id: " + connId, 3);
      sendSimpleCommand(36, connId); // SITUP_GET_LOCALADDRESS_FAILED
      return;
    }
    
    String addressStr = null;
    int port = 0;

    if (socket instanceof DatagramSocket) {
      DatagramSocket ds = (DatagramSocket) socket;
      addressStr = ds.getLocalAddress().getHostAddress();
      port = ds.getLocalPort();
    }
    else if (socket instanceof Socket) {
      Socket s = (Socket) socket;
      addressStr = s.getLocalAddress().getHostAddress();
      port = s.getLocalPort();
    }
    else {
      logger.log("SitupPcCM GET_LOCALADDRESS - unexpected socket type for connection id " +
          connId + ": " + socket.getClass().getName(), 3);
      sendSimpleCommand(36, connId); // SITUP_GET_LOCALADDRESS_FAILED
      return;
    }


    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    //Write the port
    bos.write((byte)(port & 0xFF));
    bos.write((byte)((port & 0xFF00)>>8));

    //Write the local address
    int sLength = addressStr.length();
    bos.write((byte)sLength + 1); //+1 for the null char
    for (int i = 0; i < sLength; i++) {
      bos.write((byte)addressStr.charAt(i));
    }
    bos.write((byte)0); //null char

    sendCommandWithBytes(35, connId, bos.toByteArray());
  }

	/**
	 * Handle the getOption command.
	 * Retrieve the established setting of a specified option on a specified
	 * socket.
	 * @throws IOException if socket operations fails
	 */
	private final void handleGetOption() throws IOException {
		// Read remaining message.
		int connId = input.read();
		int optionName = input.read();
		
		// Proxy stuff
		proxy.addReceivedBytes(3); // first byte was already read in
		acquireProxy();
		
		logger.log("SitupPcCM GET_OPTION command received", 2);
		logger.log("Conn_id = " + connId, -1);
		logger.log("OptionName = " + optionName, -1);

		Object socket = connections.get(new Integer(connId));
		if (socket == null) {
			logger.log("SitupPcCM GET_OPTION - no socket connection existst for connection id: " + connId, 3);
			sendSimpleCommand(17, connId); //SITUP_GET_OPTION_FAILED
			return;
		}
		
		int value = 0;
		try {
			value = getOption(socket, optionName);
		} catch (IllegalArgumentException e) {
			logger.log("SitupPcCM GET_OPTION - " + e.toString(), 3);
			// Unlike the unknown-id reply, this failure carries one extra reason byte: 0 for an
			// unsupported option, 1 for a socket error.
			sendCommandWithBytes(17, connId, toSingleByteArray(0)); //SITUP_GET_OPTION_FAILED, option not supported
			return;
		} catch (SocketException e) {
			logger.log("SitupPcCM GET_OPTION - " + e.toString(), 3);
			sendCommandWithBytes(17, connId, toSingleByteArray(1)); //SITUP_GET_OPTION_FAILED, socket error
			return;
		}

		sendCommandWithValue(16, connId, value);
	}
	
	/**
	 * Handle the write command.
	 * All connection details are read from the buffer and the data
	 * is written to the socket of the given connection.
	 * @throws IOException if socket operations fails
	 */
	private void handleWrite() throws IOException {
		// Read remaining message.
		int connId = input.read();
		int dataLength = readUnsignedShort(input);

		byte[] data = new byte[dataLength];
		// The whole message is consumed before the id is looked up, so the next command byte stays
		// aligned even when the id is unknown.
		readFully(input, data, dataLength);

		// Proxy stuff
		proxy.addReceivedBytes(4 + dataLength); // first byte was already read in
		acquireProxy();
		
        logger.log("SitupPcCM WRITE command received", 2);
        logger.log("Conn_id = " + connId, -1);
        logger.log("DataLength = " + dataLength, -1);
        
		Socket socket = (Socket)connections.get(new Integer(connId));
		if (socket != null) {
			try {
				socket.getOutputStream().write(data, 0, dataLength);
			} catch (IOException e) {
				// The failed connection is closed and removed, so later commands on this id get
				// the disconnected or failed replies.
				closeConnection(connId);
				logger.log("SitupPcCM WRITE - " + e.toString(), 3);
				sendWriteDisconnected(connId);
				return;
			}
			sendWriteOk(connId);
		} else {
			logger.log("SitupPcCM WRITE - no socket connection existst for connection id: " + connId, 3);
			sendWriteDisconnected(connId);
			return;
		}
	}
	
	/**
	 * Handle the read command.
	 * Reads up to the requested number of bytes from the socket of the
	 * given connection and sends them back.
	 * @throws IOException if socket operations fails
	 */
	private void handleRead() throws IOException {
		// Read remaining message.
		int connId = input.read();
		int dataLength = readUnsignedShort(input);
		byte[] data = new byte[dataLength];
		int bytesRead = 0;

		// Proxy stuff
		proxy.addReceivedBytes(4); // first byte was already read in
		acquireProxy();
		
        logger.log("SitupPcCM READ command received", 2);
        logger.log("Conn_id = " + connId, -1);
        logger.log("DataLength = " + dataLength, -1);
        
		Socket socket = (Socket)connections.get(new Integer(connId));
		if (socket != null) {
			try {
				// This may return fewer bytes than requested. It blocks until at least one byte
				// arrives or the stream ends. End of stream becomes a READ_OK carrying zero bytes.
				bytesRead = socket.getInputStream().read(data, 0, dataLength);
				if (bytesRead < 0) {
				    bytesRead = 0;
				}
			} catch (IOException e) {
				closeConnection(connId);
				logger.log("SitupPcCM READ - " + e.toString(), 3);
				sendReadDisconnected(connId);
				return;
			}
			// The reply carries bytesRead, not the requested length.
			sendReadOk(connId, bytesRead, data);
		} else {
			logger.log("SitupPcCM READ - no socket connection existst for connection id: " + connId, 3);
			sendReadDisconnected(connId);
		}
	}
	
	/**
	 * Handle the setOption command.
	 * Establish a specified option on specified socket.
	 * @throws IOException if socket operations fails
	 */
	private void handleSetOption() throws IOException {
		int connId = input.read();
		int option = input.read();
		// Read as an unsigned 32-bit value so that values above Integer.MAX_VALUE stay positive.
		long value = readUnsignedInt(input);
		
		// Proxy stuff
		proxy.addReceivedBytes(7); // first byte was already read in
		acquireProxy();
		
		logger.log("SitupPcCM SET_OPTION command received", 2);
		logger.log("Conn_id = " + connId, -1);
		logger.log("OptionName = " + option, -1);
		logger.log("Value = " + value, -1);

		Object socket = connections.get(new Integer(connId));
		if (socket == null) {
			logger.log("SitupPcCM SET_OPTION - no socket connection existst for connection id: " + connId, 3);
			sendSimpleCommand(14, connId); //SITUP_SET_OPTION_FAILED
			return;
		}

		try {
			setOption(socket, option, value);
		} catch (IllegalArgumentException e) {
			logger.log("SitupPcCM SET_OPTION - " + e.toString(), 3);
			sendSimpleCommand(14, connId); //SITUP_SET_OPTION_FAILED
			return;
		} catch (SocketException e) {
			logger.log("SitupPcCM SET_OPTION - " + e.toString(), 3);
			sendSimpleCommand(14, connId); //SITUP_SET_OPTION_FAILED
			return;
		}

		sendSimpleCommand(13, connId);
	}
	
	/**
	 * Handle the shutdown command.
	 * Shutdown the socket connection for input or output.
	 * @throws IOException if socket operations fails
	 */
	private void handleShutdown() throws IOException {

		// Read remaining message.
		int connId = input.read();
		int flag = input.read();

		// Proxy stuff
		proxy.addReceivedBytes(3); // first byte was already read in
		acquireProxy();
		
        logger.log("SitupPcCM SHUTDOWN command received", 2);
        logger.log("Conn_id = " + connId, -1);
        logger.log("ShutdownFlag = " + flag, -1);

		Socket socket = (Socket)connections.get(new Integer(connId));
		if (socket == null) {
			logger.log("SitupPcCM SHUTDOWN - no socket connection existst for connection id: " + connId, 3);
			sendSimpleCommand(20, connId); //SITUP_SHUTDOWN_FAILED
			return;
		}

		try {
			shutdownSocket(socket, flag);
		} catch (IllegalArgumentException e) {
			logger.log("SitupPcCM SHUTDOWN - " + e.toString(), 3);
			sendSimpleCommand(20, connId); //SITUP_SHUTDOWN_FAILED
			return;
		} catch (IOException e) {
			logger.log("SitupPcCM SHUTDOWN - " + e.toString(), 3);
			sendSimpleCommand(20, connId); //SITUP_SHUTDOWN_FAILED
			return;
		}

		sendSimpleCommand(19, connId);
	}

	/**
	 * Handle the UDP connect command.
	 * A Java DatagramSocket is opened on the given port, or on any free port if the port is 0.
	 * @throws IOException if socket operations fails
	 */
	private void handleUdpConnect() throws IOException {
		// Read remaining message.
		int port = readUnsignedShort(input);
		
		// Proxy stuff
		proxy.addReceivedBytes(3); // first byte was already read in
		acquireProxy();
		
        logger.log("SitupPcCM UDP_CONNECT command received", 2);
        logger.log("Port = " + port, -1);

		DatagramSocket socket = null;

		try {
			// Port 0 lets the system choose any free local port.
			if (port == 0) {
				socket = new DatagramSocket();
			} else {
				socket = new DatagramSocket(port);
			}
		} catch (Exception e) {
			logger.log("SitupPcCM UDP_CONNECT - " + e.toString(), 3);
			sendConnectFailed();
			return;
		}

		// save the socket
		int connId = nextConnId++;
		// Shares the static counter with TCP connects, so TCP and UDP ids come from one 1..255
		// sequence.
		if (nextConnId == 256) {
			nextConnId = 1;
		}
		connections.put(new Integer(connId), socket);

		// Send back conn_id
		sendConnectOk(connId); // SITUP_CONNECT_OK
	}
	
	/**
	 * Handle the UDP read command.
	 * Performs a blocking read of a datagram on the specified UDP socket
	 * @throws IOException if socket operations fails
	 */
	private void handleUdpRead() throws IOException {
		// Read remaining message.
		int connId = input.read();
		int maxDataLength = readUnsignedShort(input);
		
		// Proxy stuff
		proxy.addReceivedBytes(4); // first byte was already read in
		acquireProxy();

        logger.log("SitupPcCM UDP_READ command received", 2);
        logger.log("Conn_id = " + connId, -1);
        logger.log("DataLength = " + maxDataLength, -1);
        
		DatagramSocket socket = (DatagramSocket)connections.get(new Integer(connId));
		if (socket == null) {
			logger.log("SitupPcCM UDP_READ - no socket connection existst for connection id: " + connId, 3);
			sendReadDisconnected(connId);
			return;
		}
		byte[] data = new byte[maxDataLength];
	    DatagramPacket packet = new DatagramPacket(data, data.length);
	    try {
		    // This blocks until a datagram arrives. Bytes beyond maxDataLength are discarded by
		    // receive, and getLength reports only the bytes kept.
		    socket.receive(packet);
		} catch (Exception e) {
			closeConnection(connId);
			logger.log("SitupPcCM UDP_READ - " + e.toString(), 3);
			sendReadDisconnected(connId);
	    	return;
		}
    	int dataLength = packet.getLength();
		if (dataLength <= maxDataLength) {
			int port = packet.getPort();
		    byte[] address = packet.getAddress().getAddress();
			SdkUtil.reverseBytes(address);
		    sendUdpReadOk(connId, port, address, dataLength, data);
		    return;
		} else {
		    closeConnection(connId);
			logger.log("SitupPcCM UDP_READ - Received datagram size " + dataLength + " too large", 3);
			sendReadDisconnected(connId);
			return;
		}
	}
	
	/**
	 * Handle the UDP write command.
	 * The specified data is UDP-written to remote adress and port
	 * @throws IOException if socket operations fails
	 */
	private void handleUdpWrite() throws IOException {
		// Read remaining message.
		int connId = input.read();
		int port = readUnsignedShort(input);
		byte[] ipAddress = new byte[4];
		for (int i = 0; i < ipAddress.length; i++) {
			ipAddress[i] = (byte)input.read();
		}
		int dataLength = readUnsignedShort(input);
		byte[] data = new byte[dataLength];
		readFully(input, data, dataLength);
	
		// Proxy stuff
		proxy.addReceivedBytes(10 + dataLength); // first byte was already read in
		acquireProxy();
		
        logger.log("SitupPcCM UDP_WRITE command received", 2);
        logger.log("Conn_id = " + connId, -1);
        logger.log("Port = " + port, -1);
        for (int i = 0; i < ipAddress.length; i++) {
          logger.log("ipAddress[" + i + "] = " + ipAddress[i], -1);
        }
        logger.log("DataLength = " + dataLength, -1);

        // Format address for Java use
        SdkUtil.reverseBytes(ipAddress);

		InetAddress address = InetAddress.getByAddress(ipAddress);
	    // The packet is built before the id is checked, because the whole message has already been
	    // consumed.
	    DatagramPacket packet = new DatagramPacket(data, data.length, address, port);

	    DatagramSocket socket = (DatagramSocket)connections.get(new Integer(connId));
		if (socket == null) {
			logger.log("SitupPcCM UDP_WRITE - no socket connection existst for connection id: " + connId, 3);
			sendWriteDisconnected(connId);
			return;
		}
		
		try {
		    socket.send(packet);
		} catch (Exception e) {
			closeConnection(connId);
			logger.log("SitupPcCM UDP_WRITE - " + e.toString(), 3);
			sendWriteDisconnected(connId);
	    	return;
		}
		sendWriteOk(connId);
	}
	
	/**
	 * Send connectOK command.
	 * @param connId the connection ID
	 * @throws IOException if output operations fail
	 */
	private void sendConnectOk(int connId) throws IOException {
		output.write(3);  //SITUP_CONNECT_OK
		output.write(connId);
		output.flush();

		// Proxy stuff
		proxy.addSentBytes(2);
		releaseProxy();
		
        logger.log("SitupPcCM CONNECT_OK command sent", 2);
        logger.log("Conn_id = " + connId, -1);
	}
	
	/**
	 * Send connectFailed command.
	 * @throws IOException if output operations fail
	 */
	private void sendConnectFailed() throws IOException {
		output.write(2);  //SITUP_CONNECT_FAILED
		output.flush();

		// Proxy stuff
		proxy.addSentBytes(1);
		releaseProxy();
		
        logger.log("SitupPcCM CONNECT_FAILED command sent", 2);
	}
	
	/**
	 * Send writeOK command.
	 * @param connId the connection ID
	 * @throws IOException if output operations fail
	 */
	private void sendWriteOk(int connId) throws IOException {
		output.write(5);  //SITUP_WRITE_OK
		output.write(connId);
		output.flush();

		// Proxy stuff
		proxy.addSentBytes(2);
		releaseProxy();
		
        logger.log("SitupPcCM WRITE_OK command sent", 2);
        logger.log("Conn_id = " + connId, -1);
	}
	
	/**
	 * Send writeDisconnected command.
	 * @param connId the connection ID
	 * @throws IOException if output operations fail
	 */
	private void sendWriteDisconnected(int connId) throws IOException {
		output.write(6);  //SITUP_WRITE_DISCONNECTED
		output.write(connId);
		output.flush();

		// Proxy stuff
		proxy.addSentBytes(2);
		releaseProxy();
		
        logger.log("SitupPcCM WRITE_DISCONNECTED command sent", 2);
        logger.log("Conn_id = " + connId, -1);
	}
	
	/**
	 * Send readOK command.
	 * @param connId the connection ID
	 * @param dataLength the length of the read data 
	 * @param dataBytes the data read
	 * @throws IOException if output operations fail
	 */
	private void sendReadOk(int connId, int dataLength, byte[] dataBytes) throws IOException {
		// The length goes out little-endian in two bytes, so only values up to 65535 fit. A
		// request can ask for at most that many bytes.
		int lsb = dataLength & 0xFF;
		int msb = (dataLength & 0xFF00) >> 8;
		output.write(8);  //SITUP_READ_OK
		output.write(connId);
		output.write(lsb);
		output.write(msb);
		output.write(dataBytes, 0, dataLength);
		output.flush();

		// Proxy stuff
		proxy.addSentBytes(4+dataLength);
		releaseProxy();
		
		logger.log("SitupPcCM READ_OK command sent", 2);
		logger.log("Conn_id = " + connId, -1);
		logger.log("DataLength = " + dataLength, -1);
	}
	
	/**
	 * Send readDisconnected command.
	 * @param connId the connection ID
	 * @throws IOException if output operations fail
	 */
	private void sendReadDisconnected(int connId) throws IOException {
		output.write(9);  //SITUP_READ_DISCONNECTED
		output.write(connId);
		output.flush();

		// Proxy stuff
		proxy.addSentBytes(2);
		releaseProxy();
		
        logger.log("SitupPcCM READ_DISCONNECTED command sent", 2);
        logger.log("Conn_id = " + connId, -1);
	}
	
	/**
	 * Send disconnectOK command.
	 * @param connId the connection ID
	 * @throws IOException if output operations fail
	 */
	private void sendDisconnectOk(int connId) throws IOException {
		output.write(11);  //SITUP_DISCONNECT_OK
		output.write(connId);
		output.flush();

		// Proxy stuff
		proxy.addSentBytes(2);
		releaseProxy();
		
        logger.log("SitupPcCM DISCONNECT_OK command sent", 2);
        logger.log("Conn_id = " + connId, -1);
	}
	
	/**
	 * Send getHostByAddressOK command.
	 * @param connId the connection ID
	 * @param hostnameLength the length of hostname 
	 * @param nameBytes the array of hostname
	 * @throws IOException if output operations fail
	 */
	private void sendGetHostByAddressOk(int connId , int hostnameLength,
	  byte[] nameBytes) throws IOException {
    int lsb = hostnameLength & 0xFF;
    int msb = (hostnameLength & 0xFF00) >> 8;
    output.write(28);  //SITUP_GET_HOST_BY_IPNBR_OK
    output.write(connId);
    output.write(lsb);
    output.write(msb);
    output.write(nameBytes, 0, hostnameLength);
    output.flush();

    // Proxy stuff
    proxy.addSentBytes(4+hostnameLength);
    releaseProxy();
		
		logger.log("SitupPcCM GET_HOST_BY_IPNBR_OK command sent", 2);
		logger.log("Conn_id = " + connId, -1);
		logger.log("HostNameLength = " + hostnameLength, -1);
    for (int i = 0; i < hostnameLength; i++) {
      logger.log("hostName[" + i + "] = " + nameBytes[i], -1);
    }
	}

	/**
	 * Send udpReadOK command.
	 * @param connId the connection ID
	 * @param port the port where the data came from
	 * @param address the address where the data came from
	 * @param dataLength the length of the data read
	 * @param dataBytes the data read
	 * @throws IOException if output operations fail
	 */
	private void sendUdpReadOk(int connId, int port, byte[] address,
		int dataLength, byte[] dataBytes) throws IOException {
		// Port and length are each sent little-endian in two bytes.
		int lport = port & 0xFF;
		int mport = (port & 0xFF00) >> 8;
		int llen = dataLength & 0xFF;
		int mlen = (dataLength & 0xFF00) >> 8;
		output.write(33);  //SITUP_UDP_READ_OK
		output.write(connId);
		output.write(lport);
		output.write(mport);
		for (int i = 0; i < address.length; i++) {
			output.write(address[i]);
		}
		output.write(llen);
		output.write(mlen);
		output.write(dataBytes, 0, dataLength);
		output.flush();

		// Proxy stuff
		proxy.addSentBytes(6 + address.length +dataLength);
		releaseProxy();

		logger.log("SitupPcCM UDP_READ_OK command sent", 2);
		logger.log("Conn_id = " + connId, -1);
		logger.log("Port = " + port, -1);
        for (int i = 0; i < address.length; i++) {
          logger.log("ipAddress[" + i + "] = " + address[i], -1);
        }
		logger.log("DataLength = " + dataLength, -1);
	}


	/**
	 * Send a SITUP simple command (with conn_id).
	 * @param command the SITUP command
	 * @param connId the connection ID
	 * @throws IOException if output operations fail
	 */
	private void sendSimpleCommand(int command, int connId) throws IOException {
		output.write(command);
		output.write(connId);
		output.flush();

		// Proxy stuff
		proxy.addSentBytes(2);
		releaseProxy();
		
        logger.log("SitupPcCM command nr " + command + " sent", 2);
        logger.log("Conn_id = " + connId, -1);
	}
	
	/**
	 * Send a SITUP command (with conn_id and magnitude).
	 * @param command the SITUP command
	 * @param connId the connection ID
	 * @param val the magnitude
	 * @throws IOException if output operations fail
	 */
	private final void sendCommandWithValue(int command, int connId, int val) throws IOException {
		int b0 = val & 0xFF;
		int b1 = (val & 0xFF00) >> 8;
		int b2 = (val & 0xFF0000) >> 16;
		// The unsigned shift keeps b3 in 0..255 even for a negative val. 70000 = 0x00011170 is
		// sent as 0x70, 0x11, 0x01, 0x00.
		int b3 = (val & 0xFF000000) >>> 24;

		output.write(command);
		output.write(connId);
		output.write(b0);
		output.write(b1);
		output.write(b2);
		output.write(b3);
		output.flush();

		// Proxy stuff
		proxy.addSentBytes(6);
		releaseProxy();
		
        logger.log("SitupPcCM command nr " + command + " sent", 2);
        logger.log("Conn_id = " + connId, -1);
        logger.log("Value = " + val, -1);
	}
	
	/**
	 * Send a SITUP command with a byte array.
	 * @param command the SITUP command
	 * @param connId the connection ID
	 * @param bytes the byte array
	 * @throws IOException if output operations fail
	 */
	private final void sendCommandWithBytes(int command, int connId, byte[] bytes) throws IOException {
		output.write(command);
		output.write(connId);
		for (int i = 0; i < bytes.length; i++) {
			output.write(bytes[i]);
		}
		output.flush();

		// Proxy stuff
		proxy.addSentBytes(2 + bytes.length);
		releaseProxy();
		
        logger.log("SitupPcCM command nr " + command + " sent", 2);
        logger.log("Conn_id = " + connId, -1);
        for (int i = 0; i < bytes.length; i++) {
          logger.log("Value[" + i + "] = " + bytes[i], -1);
        }
	}

	
	/**
	 * Set a socket option.
	 * @param socket the socket
	 * @param opt the option
	 * @param val the option value
	 * @throws SocketException if setting the option fails
	 */
	private final void setOption(Object socket, int opt, long val) throws SocketException {
		boolean valid = false;

		switch (opt) {
		case 0:
			boolean boolVal = SdkUtil.isPositive(val);
			if (socket instanceof Socket) {
				((Socket)socket).setTcpNoDelay(boolVal);
				valid = true;
			}
			break;
		case 1:
			boolVal = SdkUtil.isPositive(val);
			// The narrowing cast keeps the low 32 bits of val.
			int linger = (int)val;
			if (socket instanceof Socket) {
				((Socket)socket).setSoLinger(boolVal, linger);
				valid = true;
			}
			break;
		case 2:
			boolVal = SdkUtil.isPositive(val);
			if (socket instanceof Socket) {
				((Socket)socket).setKeepAlive(boolVal);
				valid = true;
			}
			break;
		case 3:
			int buffSize = (int)val;
			if (socket instanceof Socket) {
				((Socket)socket).setReceiveBufferSize(buffSize);
				valid = true;
			} else if (socket instanceof DatagramSocket) {
				((DatagramSocket)socket).setReceiveBufferSize(buffSize);
				valid = true;
			}
			break;
		case 4:
			buffSize = (int)val;
			if (socket instanceof Socket) {
				((Socket)socket).setSendBufferSize(buffSize);
				valid = true;
			} else if (socket instanceof DatagramSocket) {
				((DatagramSocket)socket).setSendBufferSize(buffSize);
				valid = true;
			}
			break;
		}

		// Reached for an unknown option and for an option that does not apply to the socket type;
		// DatagramSocket accepts only options 3 and 4.
		if (!valid) {
			throw new IllegalArgumentException("Option not supported");
		}
	}
	
	/**
	 * Shut down input or output on a socket.
	 * @param socket the socket
	 * @param flag the option
	 * @throws IOException if the operation to shutdwn the input or output fails
	 */
	private final void shutdownSocket(Socket socket, int flag) throws IOException {
		// Only 1 (input) and 2 (output) are accepted; any other flag becomes a SHUTDOWN_FAILED
		// reply.
		if (flag == 1) {
			socket.shutdownInput();
		} else if (flag == 2) {
			socket.shutdownOutput();
		} else {
			throw new IllegalArgumentException("Flag not supported");
		}
	}
	
	/**
	 * Close a connection.
	 * @param connId the connection ID
	 */
	private final void closeConnection(int connId) {
		try {
			Object socket = connections.get(new Integer(connId));
			if (socket instanceof Socket) {
				((Socket)socket).close();
			} else if (socket instanceof DatagramSocket) {
				((DatagramSocket)socket).close();
			}
		} catch (Exception e) {
			//ignore
		}

		// The entry is removed even if close threw, and an unknown id is a no-op. DISCONNECT
		// therefore always answers OK.
		connections.remove(new Integer(connId));
	}

	/**
	 * Read an unsigned short from an input stream, in
	 * little-endian format.
	 * @param s the input stream
	 * @return an integer
	 * @throws IOException if the read() fails
	 */
	private static final int readUnsignedShort(InputStream s) throws IOException {
		int lo = s.read();
		int hi = s.read();
		// read() returns -1 only at end of stream and 0..255 otherwise, so OR-ing both results is
		// negative exactly when either read hit the end. The value is little-endian: bytes 0x34
		// then 0x12 give 0x34 + 0x12 * 256 = 4660.
		if ((lo | hi) < 0) {
			throw new EOFException("Unexpected end of stream");
		}
		return lo + hi * 256;
	}

	/**
	 * Read exactly len bytes from an input stream into buf.
	 * @param s the input stream
	 * @param buf the destination buffer
	 * @param len the number of bytes to read
	 * @throws IOException if the read() fails or the stream ends early
	 */
	private static final void readFully(InputStream s, byte[] buf, int len) throws IOException {
		int bytesRead = 0;
		while (bytesRead < len) {
			// A stream read may return fewer bytes than asked for, so this loops until len bytes
			// have arrived. A len of 0 returns at once without reading.
			int n = s.read(buf, bytesRead, len - bytesRead);
			if (n < 0) {
				throw new EOFException("Unexpected end of stream");
			}
			bytesRead += n;
		}
	}

	/**
	 * Read an unsigned integer from an input stream, in
	 * little-endian format.
	 * @param s the input stream
	 * @return a long, so that values above Integer.MAX_VALUE stay positive
	 * @throws IOException if the read() fails
	 */
	private static final long readUnsignedInt(InputStream s) throws IOException {
		int b0 = s.read();
		int b1 = s.read();
		int b2 = s.read();
		int b3 = s.read();
		if ((b0 | b1 | b2 | b3) < 0) {
			throw new EOFException("Unexpected end of stream");
		}
		// Each byte is widened to long before shifting, so a top byte of 0x80 or more cannot turn
		// the result negative. Bytes 01 00 00 80 give 1 + 0x80 << 24 = 2147483649.
		return b0 + ((long)b1 << 8) +
			((long)b2 << 16) + ((long)b3 << 24);
	}
	
	// ****************************************************************
	// * FROM HERE ON THE METHODS ARE NOT PART OF THE SITUP PROTOCOL! *
	// ****************************************************************
	
	/**
	 * Notify the proxy that a command was received.
	 */
	private final void acquireProxy() {
		// Called once a complete command has been read, before its reply is sent.
		proxy.resetGui();
	}
	
	/**
	 * Notify the proxy that a response was sent.
	 */
	private final void releaseProxy() {
		// Called after every reply has been flushed.
		proxy.refreshGui();
	}
	
	/**
	 * Keeps only the low 8 bits, so 1 gives {1} and 256 gives {0}.
	 */
	private static final byte[] toSingleByteArray(int bt) {
	  byte[] ret = new byte[1];
	  ret[0] = (byte)(bt & 255);
	  return ret;
	}
}
