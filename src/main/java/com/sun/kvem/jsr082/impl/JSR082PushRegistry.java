package com.sun.kvem.jsr082.impl;

import com.sun.j2se.io.gcf.btl2cap.BTL2CAPNotifier;
import com.sun.j2se.io.gcf.btl2cap.Protocol;
import com.sun.j2se.io.gcf.btspp.BTSPPNotifier;
import com.sun.kvem.bluetooth.BluetoothConnectionException;
import com.sun.kvem.bluetooth.BluetoothStateException;
import com.sun.kvem.bluetooth.LocalDevice;
import com.sun.kvem.jsr082.bluetooth.SDDBImpl;
import com.sun.kvem.jsr082.impl.bluetooth.BTEnableAlert;
import com.sun.kvem.jsr082.impl.bluetooth.BTNotifierBase;
import com.sun.kvem.jsr082.impl.bluetooth.BluetoothController;
import com.sun.kvem.obex.SessionNotifier;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * One push listener for a single btspp, btgoep or btl2cap URL. The static notifiers table maps fd
 * to open notifier and is guarded by threadsLock.
 */
public class JSR082PushRegistry implements Runnable {

	String url;

	public final static int TYPE_L2CAP = 1;

	public final static int TYPE_GOEP = 2;

	public final static int TYPE_SPP = 3;
	
	private static Object threadsLock = new Object();
	
	private static Hashtable notifiers = new Hashtable();
	
	private static String currentFriendlyName = "";
	
	private int type, fd;
	private String filter;

	final static String LOCALHOST = "localhost";
	final static String BTGOEP = "btgoep";
	final static String BTL2CAP = "btl2cap";
	final static String BTSPP = "btspp";
	final static String AUTHORIZED = "authorized";
	final static String AUTHENTICATED = "authenticated";
	final static String BLACKLIST = "blacklist";

	/**
	 * Creates a push listener for the given connection URL and filter.
	 *
	 * @param connection
	 *            the connection URL (btgoep, btspp or btl2cap)
	 *
	 * @param filter
	 *            MIDlet filter is:
	 *            <p>
	 *            <blockquote>
	 *
	 * <pre>filter = [&lt;addressmask&gt;] [&quot;;&quot; &lt;fixedattr&gt;]
	 * [';blackList='&lt;list of addressmasks&gt;]
	 * addressmask = 12 lowercase-hex characters either
	 * with meta-characters (when the address does not
	 * start in a fixed manner) or without
	 * fixedattr = BTattr | &quot;&quot;
	 * BTattr = &quot;authorized&quot; | &quot;authenticated&quot;
	 * list of addressmasks = addressmask [';' addressmask]
	 * </pre>
	 *
	 * </p>
	 * </blockquote>
	 */
	public JSR082PushRegistry(String connection, String filter) {
		this.url = connection;
		// Any other scheme leaves type at 0, so run() matches no case and returns without
		// listening.
		if( url.startsWith("btgoep://"))
			type = TYPE_GOEP;
		else if( url.startsWith("btspp://"))
			type = TYPE_SPP;
		else if (url.startsWith("btl2cap://"))
			type = TYPE_L2CAP;
			this.filter = filter;
	}

	public void setFileDescriptor(int fd) {
		this.fd = fd;
	}

	public static void setCurrentFriendlyName(String name) {
		synchronized (threadsLock) {
			currentFriendlyName = name;
		}
	}

	public static String getCurrentFriendlyName() {

		synchronized (threadsLock) {
			return currentFriendlyName;
		}
	}

	/**
	 * Closes at most one notifier not found in listenersNotToKill, because of the break, and
	 * persists the service database only if a close succeeded. Removing the entry from the table
	 * also tells that notifier's run() to treat its IOException as an expected shutdown.
	 */
	public static void killListener(Vector listenersNotToKill){
		boolean result = false;
		synchronized (threadsLock) {
			Enumeration enu = notifiers.keys();
			Integer listeningFD;
			Object o;
			while (enu.hasMoreElements()) {
				listeningFD = (Integer)enu.nextElement();
				if(listenersNotToKill.contains(listeningFD))
					continue;
				o = notifiers.get(listeningFD);
				try {
					if (o instanceof BTNotifierBase)
						((BTNotifierBase) o).close();
					else if (o instanceof SessionNotifier)
						((SessionNotifier) o).close();
					result = true;
					BluetoothController.getInstance().removePushConnection(listeningFD.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The entry is removed even when close failed, so the same fd is not retried.
				notifiers.remove(listeningFD);
				break;
			}
		}

		if (result)
			store();
	}
	
	public void run() {
		try{
			// 10390323 is the General Inquiry Access Code (GIAC)
			if (LocalDevice.getLocalDevice().getDiscoverable() != 10390323)
				BTEnableAlert.setDeviceDiscoverable();

			boolean goodConnection = false;
			Connection connected = null;
			switch (type) {
				case TYPE_SPP:
					// substring(6) removes "btspp:" and keeps the "//", matching what openPrim
					// expects. btgoep uses 7 and btl2cap uses 8 for the same reason.
					BTSPPNotifier sppNotifier = (BTSPPNotifier) 
					(new com.sun.j2se.io.gcf.btspp.Protocol()).openPrim(null,
							url.substring(6),Connector.READ_WRITE,false,true, new BTPushFilter(
									filter));
					// Register before blocking in accept, so killListener can find this notifier
					// and close it.
					synchronized (threadsLock) {
						notifiers.put(new Integer(fd), sppNotifier);
					}
					BluetoothController.getInstance().addPushConnection(new Integer(fd).toString());
					// Status 2 keeps the loop waiting for another connection. Any other connection
					// failure leaves goodConnection true and exits the loop.
					do {
						try {
							goodConnection = true;
							connected = sppNotifier.acceptAndOpen();
						}catch (BluetoothConnectionException e) {
							e.printStackTrace();
							if (e.getStatus() == 2) {
								// keep waiting for another connection
								goodConnection = false;
							}
						} catch (BluetoothStateException e) {
							// connection closed
							sppNotifier.close();
							return;
						} catch (IOException e) {
							// An IOException after killListener has removed this fd means a
							// deliberate close, so it is swallowed and the loop ends. Otherwise
							// the exception is rethrown and printed by the outer catch.
							synchronized (threadsLock) {
								if (notifiers.get(new Integer(fd)) != null)
									throw e;
							}
						}
					} while (!goodConnection);
					// A real connection is closed, and the native side is notified only when no
					// connection object came back.
					if(connected != null){
						try {
							connected.close();
						} catch (IOException e) {}
					} else{
						connectionReceived(fd);
					}
					break;

				case TYPE_GOEP:
					SessionNotifier sNotifier = (SessionNotifier) 
						(new com.sun.j2se.io.gcf.btgoep.Protocol())
							.openPrim(url.substring(7),Connector.READ_WRITE,false,true, new BTPushFilter(filter));
						// register this connection
						synchronized (threadsLock) {
							notifiers.put(new Integer(fd), sNotifier);
						}
						BluetoothController.getInstance().addPushConnection(new Integer(fd).toString());
						do {
							try {
								goodConnection = true;
								sNotifier.acceptAndOpen(new FakeServerRequestHandler());
							}
							catch (BluetoothConnectionException e) {
								e.printStackTrace();

								if (e.getStatus() == 2) {
									// keep waiting for another connection
									goodConnection = false;
								}
							}
							catch (NullPointerException e) {}
							catch (IOException e) {
								synchronized (threadsLock) {
									if (notifiers.get(new Integer(fd)) != null)
										throw e;
								}
							}
						} while (!goodConnection);
						connectionReceived(fd);
						break;

				case TYPE_L2CAP:
					BTL2CAPNotifier l2capNotifier = (BTL2CAPNotifier) new 
					Protocol().openPrim(null,url.substring(8),Connector.READ_WRITE,false,true,new BTPushFilter(
							filter));
					synchronized (threadsLock) {
						notifiers.put(new Integer(fd), l2capNotifier);
					}
					BluetoothController.getInstance().addPushConnection(new Integer(fd).toString());
					do {
						try {
							goodConnection = true;
							connected = l2capNotifier.acceptAndOpen();
						}catch (BluetoothConnectionException e) {
							e.printStackTrace();
							if (e.getStatus() == 2) {
								// keep waiting for another connection
								goodConnection = false;
							}
						} 
						catch (IOException e) {
							synchronized (threadsLock) {
								if (notifiers.get(new Integer(fd)) != null)
									throw e;
							}
						}
					} while (!goodConnection);
					if(connected != null){
						try {
							connected.close();
						} catch (IOException e) {}
					} else{
						connectionReceived(fd);
					}
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	static native void connectionReceived(int fd); 
	public static native String getBluetoothConnections();

	/**
	 * Accepts hex digits plus '?' and '*' in any case. Exactly 12 characters are needed, or fewer
	 * than 12 if there is a '*'. For example, "0012*" passes, "0012" fails.
	 */
	private static boolean checkCorrectAddressFilter(String alist) {
		int i = 0;
		boolean containsAsterisk = false;
		for (; i < alist.length(); ++i) {
			char l_char = Character.toLowerCase(alist.charAt(i));
			
			if (!(Character.isDigit(l_char) || l_char == 'a' || l_char == 'b'
					|| l_char == 'c' || l_char == 'd' || l_char == 'e'
					|| l_char == 'f' || l_char == '?')) {
				
				if (l_char != '*') {
					return false;
				} else {
					containsAsterisk = true;
				}
			}
		}
		
		if (alist.length() != 12
				&& !(alist.length() < 12 && containsAsterisk)
				|| alist.length() > 12) {
			return false;
		}
		return true;
	}

	private static boolean isBoolean(String boolStr) {
		if (boolStr.toLowerCase().equals("true")
				|| boolStr.toLowerCase().equals("false")) {
			return true;
		}
		return false;
	}

	/**
	 * Checks for a valid Bluetooth filter string.
	 *
	 * @param filt
	 *            MIDlet filter is:<br>
	 *            filter = [addressmask] [";" fixedattr] [';blackList='
	 *            ;list of addressmasks] addressmask = 12 lowercase-hex
	 *            characters either with meta-characters or without fixedattr =
	 *            BTattr | "" BTattr = "authorized" | "authenticated"
	 *
	 * @return true if the filter is of valid format.
	 */
	public static boolean checkFilterString(String filt)
			throws IllegalArgumentException {
		// Segments are separated by ';'. Address masks come first, at most one attribute may
		// follow an address, and a blacklist segment ends the direct part.
		if (filt == null || filt.length() < 1) {
			return false;
		}

		// Parse filter for matches to AUTHORIZED, AUTHENTICATED
		// and bluetooth addresses
		int startPos = 0, endPos;
		boolean afterLength = false;
		boolean isAdress = false;
		boolean hasBlackList = false;
		do {
			endPos = filt.indexOf(';', startPos);
			String toCompare;
			if (endPos == -1) {
				toCompare = filt.substring(startPos);
			} else {
				toCompare = filt.substring(startPos, endPos);
			}
			if (toCompare.toLowerCase().equals(AUTHENTICATED)
					|| toCompare.toLowerCase().equals(AUTHORIZED)) {

				if (afterLength) {
					return false;
				}
				afterLength = true;
				if (!isAdress) {
					return false;
				}
				startPos = endPos + 1;
				continue;
			} else if (toCompare.toLowerCase().startsWith(BLACKLIST)) {
				hasBlackList = true;
				// This finds the first '=' in the whole filter, not within the segment. Everything
				// after it is read as blacklist masks.
				startPos = filt.indexOf('=') + 1;
				break;
			} else if (toCompare.length() > 12) {
				return false;
			} else {
				isAdress = true;
				if (!checkCorrectAddressFilter(toCompare)) {
					return false;
				}
				startPos = endPos + 1;
			}
		} while (endPos != -1);
		if (!hasBlackList) {
			return true;
		}
		int counter = 1;
		// Allows at most 1024 blacklist masks.
		final int maxNumOfBlackListAddresses = 1024;
		do {
			if (counter++ > maxNumOfBlackListAddresses) {
				return false;
			}
			endPos = filt.indexOf(';', startPos);
			String toCheck;
			if (endPos == -1) {
				toCheck = filt.substring(startPos);
			} else {
				toCheck = filt.substring(startPos, endPos);
			}
			if (!checkCorrectAddressFilter(toCheck)) {
				return false;
			}
			startPos = endPos + 1;
		} while (endPos != -1);

		return true;
	}

	/**
	 * Checks that a parameterized connection string is of valid format in the
	 * context of an inbound connection..
	 *
	 * @param conPar
	 *            <p>
	 *            protocol is either btl2cap or btspp or btgoep
	 *            </p>
	 *            <p>
	 * <pre>
	 * connection = protocol &quot;://localhost:&quot; uuid [ params ]
	 * params = param1 param2 param3 param4 param5 param6 param7
	 * param1 = [&lt;btname&gt;] | &quot;&quot;
	 * btname = &quot;name&quot; &quot;=&quot; btchar{1,248}}
	 * param2 = [&lt;btmaster&gt;] | &quot;&quot;
	 * btmaster = &quot;master&quot; &quot;=&quot; &quot;true&quot; | &quot;false&quot;
	 * param3 = [&lt;btencrypt&gt;] | &quot;&quot;
	 * btencrypt = &quot;encrypt&quot; &quot;=&quot; &quot;true&quot; | &quot;false&quot;
	 * param4 = [&lt;btauthorize&gt;] | &quot;&quot;
	 * btauthorize = &quot;authorize&quot; &quot;=&quot; &quot;true&quot; | &quot;false&quot;
	 * param5 = [&lt;btreceivemtu&gt;] | &quot;&quot;
	 * btreceivemtu = &quot;receivemtu&quot; &quot;=&quot; btnumbits{3,5} (NOTE: only for btl2cap)
	 * param6 = [&lt;bttransmitmtu&gt;] | &quot;&quot;
	 * bttransimitmtu = &quot;transmitmtu&quot; &quot;=&quot; btnumbits{3,5} (NOTE: only for btl2cap)
	 * param7 = [&lt;btauthenticate&gt;] | &quot;&quot;
	 * btauthenticate = &quot;authenticate&quot; &quot;=&quot; &quot;true&quot; | &quot;false&quot;
	 * btnumbits = maximum 5 numeric characters ([0-9])
	 * btchar = printable USASCII characters (0x20 - 0x7E)
	 * </pre>
	 *
	 * </p>
	 * @return true if the connection string is of valid format.
	 *
	 * @throws java.lang.IllegalArgumentException
	 *             - Thrown if the connection string is not valid.
	 */
	public static boolean checkConnectionString(String conPar)
			throws IllegalArgumentException {
		// Get protocol
		int iter = conPar.indexOf(':');
		// Assumes the string contains ':'. With none, iter is -1 and substring throws.
		String prot = conPar.substring(0, iter);
		String afterProt = conPar.substring(iter + 1);

		if (!afterProt.startsWith("//")) {
			return false;
		}

		int i = 2;
		// Checks for "localhost" right after "//". A string too short for this throws instead of
		// returning false.
		iter = i + LOCALHOST.length();
		if (!afterProt.substring(i, iter).toLowerCase().equals(LOCALHOST)) {
			return false;
		}

		i = iter++;

		if (afterProt.charAt(i++) != ':') {
			return false;
		}

		int endPos = afterProt.indexOf(';');
		String toCheck;
		if (endPos == -1) {
			toCheck = afterProt.substring(i);
		} else {
			toCheck = afterProt.substring(i, endPos);
		}

		// Check service UUID
		if (toCheck.length() > 32)
			return false;

		for (int s = 0; s < toCheck.length(); ++s) {
			char c = Character.toLowerCase(toCheck.charAt(s));
			if (!(Character.isDigit(c) || c == 'a' || c == 'b' || c == 'c'
					|| c == 'd' || c == 'e' || c == 'f')) {
				return false;
			}
		}

		if (endPos == -1)
			return true;

		Hashtable hsh = new Hashtable();

		// Each parameter must be name=value, and a name may appear only once. receivemtu and
		// transmitmtu are allowed only for btl2cap.
		do {
			iter = endPos + 1;
			endPos = afterProt.indexOf('=', iter);
			if (endPos == -1) {
				return false;
			}
			String name = afterProt.substring(iter, endPos).toLowerCase();
			String value;
			if (name.toLowerCase().equals("name")
					|| name.toLowerCase().equals("master")
					|| name.toLowerCase().equals("encrypt")
					|| name.toLowerCase().equals("authorize")
					|| name.toLowerCase().equals("authenticate")
					|| (name.toLowerCase().equals("receivemtu") && prot
							.equals("btl2cap"))
					|| (name.toLowerCase().equals("transmitmtu") && prot
							.equals("btl2cap"))) {

				if (hsh.containsKey(name.toLowerCase())) {
					return false;
				}
				iter = endPos + 1;
				endPos = afterProt.indexOf(';', iter);
				if (endPos == -1) {
					value = afterProt.substring(iter);
				} else {
					value = afterProt.substring(iter, endPos);
				}

				hsh.put(name.toLowerCase(), value);

				if (name.toLowerCase().equals("receivemtu")
						|| name.toLowerCase().equals("transmitmtu")) {
					try {
						Integer.parseInt(value, 10);
					} catch (NumberFormatException ne) {
						return false;
					}
				} else if (!((name.toLowerCase().equals("name") || isBoolean(value)))) {
					return false;
				}
			} else {
				return false;
			}

		} while (endPos != -1);

		String authorize = (String) hsh.get("authorize");
		String authenticate = (String) hsh.get("authenticate");
		String encrypt = (String) hsh.get("encrypt");

		// authorize=true needs authentication, and so does encrypt=true. An explicit
		// authenticate=false together with either one is rejected.
		if (authenticate != null && authorize != null) {
			if (authorize.toLowerCase().equals("true")
					&& authenticate.toLowerCase().equals("false")) {
				return false;
			}
		}
		if (encrypt != null && encrypt.toLowerCase().equals("true")) {
			if (authenticate != null
					&& authenticate.toLowerCase().equals("false")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the service database after a listener is removed.
	 */
	private static void store() {
		try {
			LocalDevice.getLocalDevice();
			SDDBImpl.getSDDBInstance().store(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
