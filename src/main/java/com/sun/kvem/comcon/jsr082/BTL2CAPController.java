/*
 * Serves a text command protocol for emulated Bluetooth devices: processCommand splits a request
 * into a command name and its arguments, dispatchCommand routes it to a static handler, and the
 * handler's string reply goes back as ISO-8859-1 bytes, or as null when the command or its
 * arguments are rejected. All handlers share three static tables: devices maps a Bluetooth address
 * to its BTL2CAPDevice, internal2bt maps a client's internal address to the Bluetooth address it
 * registered, and addressesUnderUse records addresses already taken. A device must be registered
 * before other commands name its address, because they throw or return an empty string for an
 * unknown address. L2CAP and SPP notifiers carry a push state that moves from on to pending when a
 * port lookup wakes the listening MIDlet, and to invoked when that MIDlet registers again.
 * destroyClient either drops a client's device or keeps only its pending push entries.
 */
package com.sun.kvem.comcon.jsr082;

import com.sun.kvem.comcon.share.Controller;
import com.sun.kvem.comcon.share.Utils;
import com.sun.kvem.environment.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class implements set of JSR82-specific commands.
 * The first string in command chain is name of command.
 * Others are parameters.
 */
public final class BTL2CAPController implements Controller {

    // Debug support
    private static Debug debug = Debug.create(BTL2CAPController.class);

    /**
     * Set under the class lock by the constructor, so a second instance in the same class loader
     * throws IllegalStateException; all tables are static, so the one instance serves every
     * client.
     */
    private static boolean isAlreadyCreated = false;

    /**
     * Keys are stored upper-case by registerBTDevice, but the other handlers look up the address
     * exactly as sent, so a caller must use the same case.
     */
    private static final HashMap devices = new HashMap();
    /**
     * Several internal addresses may point at the same Bluetooth address; put replaces a client's
     * earlier mapping.
     */
    private static final HashMap internal2bt = new HashMap();
    /**
     * Entries are added here but no code in this class removes them, so an address stays reserved
     * for the generator even after destroyClient drops its device.
     */
    private static final ArrayList addressesUnderUse = new ArrayList();

    /**
     * One emulated device: its identity, its access code (kept in deviceMode), and two groups of
     * parallel lists. Index i of l2cap_psmStorage, l2cap_portStorage and l2cap_pushStorage
     * describes one L2CAP notifier, and the spp lists do the same keyed by cid, so every add and
     * remove must touch all three lists of a group at the same index to keep them aligned.
     */
    static class BTL2CAPDevice {
        String address;
        String friendlyName;
        int deviceClass;
        int deviceMode;
        /**
         * Cleared by destroyClient when no pending push entry survives, and set again by device
         * registration and by any notifier registration.
         */
        boolean active = true;

        ArrayList l2cap_portStorage = new ArrayList();
        ArrayList l2cap_psmStorage = new ArrayList();
        ArrayList l2cap_pushStorage = new ArrayList();
        ArrayList spp_portStorage = new ArrayList();
        ArrayList spp_cidStorage = new ArrayList();
        ArrayList spp_pushStorage = new ArrayList();

        /**
         * Stays 0 until registerSecurityListener runs, so getSecurityListener then reports "0".
         */
        int securityListener = 0;

        /**
         * Holds jad URL strings; discoverBTDevices only looks at whether this list is empty.
         */
        ArrayList registeredPushConnections = new ArrayList();

        BTL2CAPDevice(String address, int deviceClass, String friendlyName) {
            this.address = address;
            this.deviceClass = deviceClass;
            this.friendlyName = friendlyName;
            // Discovery matches this value exactly against the requested access code, so a new
            // device is found only by code 0 until setBTDeviceAccessCode changes it.
            this.deviceMode = 0;
            debug.println(3, "created: {0}",this);
        }

        /**
         * Used in debug output; class and mode print in hex, so class 512 appears as
         * "class=0x200".
         */
        public String toString(){
             StringBuffer buf = new StringBuffer("BTL2CAPDevice");
             buf.append("[address=").append(address).append(", ");
             buf.append("name=").append(friendlyName).append(", ");
             buf.append("class=0x").append(Integer.toString(deviceClass,16)).append(", ");
             buf.append("mode=0x").append(Integer.toString(deviceMode,16)).append(", ");
             buf.append("l2cap conn num=").append(Integer.toString(l2cap_portStorage.size())).append("]");
             buf.append(spp_cidStorage.toString());
             buf.append(l2cap_psmStorage.toString());
             return buf.toString();
        }

        void removePushConn(String jadurl) {
            registeredPushConnections.remove(jadurl);
        }

        void addPushConn(String jadurl) {
            // Removing first keeps each URL at most once in the list; re-adding an existing URL
            // moves it to the end.
            removePushConn(jadurl);
            registeredPushConnections.add(jadurl);
        }

        void setActive(boolean value) {
            active = value;
        }

        boolean isActive() {
            return active;
        }
        /**
         * Remove all connections that are not pending push
         * return - true if some push connection left, false - else
         */
        boolean removeAllButPushConnections() {
            boolean res = false;
            try {
                // The index advances only when an entry is kept, because removing at i shifts the
                // next entry into slot i. With push states [ON, PENDING, OFF], the first and third
                // entries are removed, the PENDING one stays, and the method returns true.
                for (int i = 0; i < l2cap_psmStorage.size(); ) {
                    if (((Integer) l2cap_pushStorage.get(i)).intValue() != PUSH_PENDING) {
                        l2cap_portStorage.remove(i);
                        l2cap_psmStorage.remove(i);
                        l2cap_pushStorage.remove(i);
                    } else {
                        res = true;
                        i++;
                    }
                }
                for (int i = 0; i < spp_cidStorage.size(); ) {
                    if (((Integer) spp_pushStorage.get(i)).intValue() != PUSH_PENDING) {
                        spp_portStorage.remove(i);
                        spp_cidStorage.remove(i);
                        spp_pushStorage.remove(i);
                    } else {
                        res = true;
                        i++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

        /**
         * Appends without a duplicate check; if a psm is added twice, every psm lookup finds the
         * first entry.
         */
        void addL2CAPConnection(int psm, int port, boolean push) {
            debug.println(3, "addL2CAPConnection: {0}",this);
            debug.println(3, "\tpsm : 0x{0}",Integer.toHexString(psm));
            debug.println(3, "\tport: 0x{0}",Integer.toHexString(port));
            // Only PUSH_ON or PUSH_OFF is set here; PENDING and INVOKED come later through
            // setL2CAPPushState.
            Integer pushState = push ? new Integer(PUSH_ON) : new Integer(PUSH_OFF);
            l2cap_psmStorage.add(new Integer(psm));
            l2cap_portStorage.add(new Integer(port));
            l2cap_pushStorage.add(pushState);

        }

        /**
         * Replaces the port at the same index so the three lists stay aligned; an unknown psm is
         * ignored.
         */
        void updateL2CAPPort(int psm, int port) {
            int inx = l2cap_psmStorage.indexOf(new Integer(psm));
            Integer portInt = new Integer(port);
            if (inx != -1) {
                l2cap_portStorage.remove(inx);
                l2cap_portStorage.add(inx,portInt);
            }
        }

        /**
         * Finds the entry by port, not psm, and removes the first entry with that port from all
         * three lists; an unknown port is logged and nothing changes.
         */
        void removeL2CAPConnection(int port) {
            debug.println(3, "removeL2CAPConnection: {0}", this);
            debug.println(3, "\tport: 0x{0}", Integer.toHexString(port));
            int inx = l2cap_portStorage.indexOf(new Integer(port));
            if (inx == -1) {
                debug.println(1, "unregistered: {0}", port);
                return;
            }
            // remove connection
            l2cap_portStorage.remove(inx);
            l2cap_psmStorage.remove(inx);
            l2cap_pushStorage.remove(inx);
        }

        /**
         * The argument is matched against the psm list, and callers pass a psm. An unknown psm
         * reports PUSH_OFF, so callers treat an unregistered psm like a non-push one.
         */
        int l2capPushState(int port) {
            int inx = l2cap_psmStorage.indexOf(new Integer(port));
            if (inx == -1) {
                return PUSH_OFF;
            }

            return ((Integer) l2cap_pushStorage.get(inx)).intValue();
        }

        /**
         * Callers invoke this only after l2capPushState returned ON or PENDING, which can only
         * happen for a psm that is present, so the index found here is valid.
         */
        void setL2CAPPushState(int port, int pushState) {
            int inx = l2cap_psmStorage.indexOf(new Integer(port));
            l2cap_pushStorage.remove(inx);
            l2cap_pushStorage.add(inx, new Integer(pushState));
        }

        /*
         * Returns MIDlet server port for Push Engine
         */
        String getL2CAPConnection(int psm) {
            debug.println(3, "getL2CAPConnection: {0}", this);
            debug.println(3, "\tpsm: 0x{0}", Integer.toHexString(psm));
            // The port comes back as a decimal string, for example port 0x1F90 gives "8080"; an
            // unknown psm gives "" rather than null.
            int inx = l2cap_psmStorage.indexOf(new Integer(psm));
            if (inx == -1) {
                debug.println(1, "psm not found: {0}", psm);
                return "";
            }
            return ((Integer) l2cap_portStorage.get(inx)).toString();
        }

        /**
         * Same in-place replacement as updateL2CAPPort, keyed by cid; an unknown cid is ignored.
         */
        void updateSPPPort(int cid, int port) {
            int inx = spp_cidStorage.indexOf(new Integer(cid));
            Integer portInt = new Integer(port);
            if (inx != -1) {
                spp_portStorage.remove(inx);
                spp_portStorage.add(inx,portInt);
            }
        }


        /**
         * An unknown cid reports PUSH_OFF, the same as an entry registered without push.
         */
        int sppPushState(int cid) {
            int inx = spp_cidStorage.indexOf(new Integer(cid));
            if (inx == -1) {
                return PUSH_OFF;
            }

            return ((Integer) spp_pushStorage.get(inx)).intValue();
        }

        /**
         * Reached only after sppPushState returned ON or PENDING, so the cid is present.
         */
        void setSPPPushState(int cid, int pushState) {
            int inx = spp_cidStorage.indexOf(new Integer(cid));
            spp_pushStorage.remove(inx);
            spp_pushStorage.add(inx, new Integer(pushState));
        }

        /**
         * Appends a cid entry with no duplicate check; cid lookups find the first match.
         */
        void addSPPConnection(int cid, int port, boolean push) {
            debug.println(3, "addSPPConnection: {0}",this);
            debug.println(3, "\tcid : 0x{0}",Integer.toHexString(cid));
            debug.println(3, "\tport: 0x{0}",Integer.toHexString(port));
            Integer pushState = push ? new Integer(PUSH_ON) : new Integer(PUSH_OFF);
            spp_cidStorage.add(new Integer(cid));
            spp_portStorage.add(new Integer(port));
            spp_pushStorage.add(pushState);
        }

        /**
         * Finds the entry by port, not cid; an unknown port is logged and nothing changes.
         */
        void removeSPPConnection(int port) {
            debug.println(3, "removeSPPConnection: {0}", this);
            debug.println(3, "\tport: 0x{0}", Integer.toHexString(port));
            int inx = spp_portStorage.indexOf(new Integer(port));
            if (inx == -1) {
                debug.println(1, "unregistered: {0}", port);
                return;
            }
            // remove connection
            spp_portStorage.remove(inx);
            spp_cidStorage.remove(inx);
            spp_pushStorage.remove(inx);
        }

        /*
         * Returns MIDlet server port for Push Engine
         */
        String getSPPConnection(int cid) {
            debug.println(3, "getSPPConnection: {0}", this);
            debug.println(3, "\tcid: 0x{0}", Integer.toHexString(cid));
            // Returns the port as a decimal string, or "" for an unknown cid.
            int inx = spp_cidStorage.indexOf(new Integer(cid));
            if (inx == -1) {
                debug.println(1, "cid not found: {0}", cid);
                return "";
            }
            return ((Integer) spp_portStorage.get(inx)).toString();
        }

        void setSecurityListener(int port) {
            debug.println(3, "setSecurityListener: {0}", this);
            debug.println(3, "\tport: 0x{0}", Integer.toHexString(port));
            securityListener = port;
        }

        /*
         * Returns MIDlet server port for Security Listener
         */
        String getSecurityListener() {
            debug.println(3, "getSecurityListener: {0}", this);
            // Decimal text, so a device with no listener yields "0".
            return Integer.toString(securityListener);
        }

        boolean hasActiveConnections() {
            // Always false for an inactive device; an active device qualifies with one SPP entry,
            // but needs at least two L2CAP entries.
            return isActive() && (spp_cidStorage.size() > 0 || l2cap_psmStorage.size() > 1);
        }
    }

    //Bluetooth agent state
    private static final int PUSH_OFF = 0x00;
    /**
     * ON means registered for push with no wakeup outstanding; PENDING means a port lookup sent a
     * wakeup and waits for the MIDlet to register again; INVOKED means it did, and later lookups
     * then return the port directly.
     */
    private static final int PUSH_ON  = 0x01;
    private static final int PUSH_PENDING = 0x02;
    private static final int PUSH_INVOKED = 0x03;

    /**
     * Single constructor
     */
    public BTL2CAPController() {
        // The check and the set happen under the class lock, so two threads constructing at once
        // cannot both pass the check.
        synchronized(BTL2CAPController.class) {
            if ( isAlreadyCreated ) {
                throw new IllegalStateException("Already created.");
            }
            isAlreadyCreated = true;
        }
    }

    /**
     * Processes client request
     *
     * @param internalAddress - client address
     * @param command - array of byte contained command string
     * @return - response binary chain or null in case of internal error
     *
     * @see com.sun.kvem.comcon.share.Controller#processCommand
     */
    public synchronized byte[] processCommand(final String internalAddress, final byte[] command) {
        // Synchronized on the instance; since only one instance can exist, commands and
        // destroyClient run one at a time over the shared tables.
        debug.println(3, "========================================");
        debug.println(3, "process Bluetooth specific command for internal address: {0}", internalAddress);

        // extract all strings from binary chain
        final ArrayList strings = new ArrayList();
        // Each string is read from pos, and pos then skips its length plus one terminator byte.
        // For a request holding a 15-character name and a 3-character argument, each followed by
        // one terminator, pos goes 0, 16, 20.
        int pos = 0;
        while (pos < command.length) {
            String str = null;
            try {
                str = Utils.readLine(command, pos);
            } catch (IOException e) {
                //stub
            }
            pos += str.length() + 1;
            strings.add(str);
        }
        // get command name
        String cmd = (String) strings.remove(0);
        String[] args = new String[strings.size()];
        strings.toArray(args);

        String result = null;
        try {
            // dispatchCommand raises IllegalArgumentException for an unknown command, bad
            // arguments or an unregistered device; it is only logged, and result stays null so the
            // caller receives null.
            result = dispatchCommand(internalAddress, cmd, args);
        } catch(IllegalArgumentException e) {
            debug.exception(3, e);
        }

        // convert result string to array of byte
        byte[] data = null;
        if (result != null){
	        try {
	            // ISO-8859-1 turns each character of the reply into exactly one byte.
	            data = result.getBytes("ISO-8859-1");
	        } catch (IOException e) {
	            //stub
	        }
        }

        return data;
    }

    /**
     * Client destroy callback.
     *
     * @param internalAddress - client address
     * @param push - is required to left push registrations
     * @see com.sun.kvem.comcon.share.Controller#destroyClient
     */
    public synchronized void destroyClient(String internalAddress, boolean push) {
        String address = null;
        String T = push?"true":"false";
        debug.println(3, "========================================");
        debug.println(3, "destroyClient:");
        debug.println(3, "\tinternal_address: {0}", internalAddress);
        debug.println(3, "\taddress: {0}", address);
        debug.println(3, "\tspecial: {0}", T);
        // With push, the client keeps its address mapping, so registering again with UNSPECIFIED
        // returns the same address, and its device keeps only PENDING entries, staying active only
        // if one remains. Without push, the mapping and the device are removed, but the address
        // stays in addressesUnderUse.
        if (push) { // do not remove push registration if required
            address = (String) internal2bt.get(internalAddress);
            if (address != null) {
                BTL2CAPDevice dev = (BTL2CAPDevice) devices.get(address);
                if (dev != null) {
                    dev.setActive(dev.removeAllButPushConnections());
                }
            }
        } else {
            address = (String) internal2bt.remove(internalAddress);
            if (address != null) {
                devices.remove(address);
            }
        }
    }

    /**
     * Dispatches command
     */
    private String dispatchCommand(final String intAddress, final String cmd, final String[] args) {
        // Handlers report a wrong argument count by throwing ArrayIndexOutOfBoundsException, and
        // bad numbers surface as NumberFormatException; the catch below turns these, and
        // NullPointerException, into one IllegalArgumentException listing every argument.
        debug.println(3, "processCommand: {0}",cmd);
        debug.println(3, "\targs.length={0}",args.length);
        for (int i = 0; i < args.length; i++) {
            debug.println(3, "\targs[{0}]= " + args[i],i);
        }

        String result = null;
        try {
            if (cmd.equals("registerBTDevice")) {
                result = registerBTDevice(intAddress, args);
            }  else if (cmd.equals("removePushConnection")) {
                result = removePushConnection(intAddress, args);
            }  else if (cmd.equals("addPushConnection")) {
                result = addPushConnection(intAddress, args);
            } else if (cmd.equals("updateDeviceClass")) {
                result = updateDeviceClass(args);
            } else if (cmd.equals("getFriendlyName")) {
                result = getFriendlyName(args);
            } else if (cmd.equals("discoverBTDevices")) {
                result = discoverBTDevices(intAddress, args);
            } else if (cmd.equals("setBTDeviceAccessCode")) {
                result = setBTDeviceAccessCode(args);
            } else if (cmd.equals("registerBTL2CAPNotifier")) {
                result = registerBTL2CAPNotifier(intAddress, args);
            } else if (cmd.equals("unregisterBTL2CAPNotifier")) {
                result = unregisterBTL2CAPNotifier(args);
            } else if (cmd.equals("getBTL2CAPNotifierPort")) {
                result = getBTL2CAPNotifierPort(intAddress, args);
            } else if (cmd.equals("registerBTSPPNotifier")) {
                result = registerBTSPPNotifier(args);
            } else if (cmd.equals("unregisterBTSPPNotifier")) {
                result = unregisterBTSPPNotifier(args);
            } else if (cmd.equals("getBTSPPNotifierPort")) {
                result = getBTSPPNotifierPort(args);
            } else if (cmd.equals("registerSecurityListener")) {
                result = registerSecurityListener(args);
            } else if (cmd.equals("getSecurityListenerPort")) {
                result = getSecurityListenerPort(args);
            } else {
                debug.println(3, "Wrong command: {0}", cmd);
                throw new IllegalArgumentException("Wrong command: "+cmd);
            }
        } catch (ArrayIndexOutOfBoundsException | NullPointerException | NumberFormatException ex) {
            debug.println(3,"Wrong args for command: {0}",cmd);
            StringBuffer buf = new StringBuffer("args.length="+args.length);
            for (int i=0;i<args.length;i++) {
                buf.append("; args[").append(i).append("]=").append(args[i]);
            }
            throw new IllegalArgumentException("Wrong args for "+cmd+": "+buf.toString());
        }

        return result;
    }

    /*
     * Register a newly-created Bluetooth device and associate it with the
     * provided address. If the address is UNSPECIFIED then the client's
     * existing address is reused or a new address is generated.
     */
    private static String registerBTDevice(final String client_address, final String[] args) {
        // Expects exactly address, device class (decimal) and friendly name.
        if (args.length != 3) {
            throw new ArrayIndexOutOfBoundsException();
        }

        // Upper-casing lets "unspecified" match too and stores explicit addresses upper-case,
        // which is the form the devices table is keyed by.
        final String addr = args[0].toUpperCase();
        final int deviceClass = Integer.parseInt(args[1]);
        final String friendlyName = args[2];

        String address = null;
        String result = null;

        // For UNSPECIFIED the reply is the address itself (reused or newly generated); for an
        // explicit address the reply is just "OK".
        if (addr.equals("UNSPECIFIED")) {
            address = (String) internal2bt.get(client_address);
            if (address != null) {
                result = address;
            } else {
                address = generateBTAddress();
                result = address;
            }
        } else {
            address = addr;
            // Recording the explicit address keeps the generator from handing it out; it is not
            // checked against earlier use.
            addressesUnderUse.add(address);
            result = "OK";
        }

        // An existing device keeps its old class and friendly name; only its active flag is reset.
        BTL2CAPDevice dev = (BTL2CAPDevice) devices.get(address);
        if (dev == null) {
            dev = new BTL2CAPDevice(address, deviceClass, friendlyName);
            debug.println(3, "new device: {0}",address);
            devices.put(address, dev);
        } else { 
        	//reactivate device
        	dev.setActive(true);
        }
        internal2bt.put(client_address, address);

        return result;
    }

    /**
     * Expects address and decimal class; an unknown address throws IllegalArgumentException, which
     * processCommand turns into a null reply.
     */
    private static String updateDeviceClass(String[] args) {
        if (args.length != 2) {
            throw new ArrayIndexOutOfBoundsException();
        }
        String address = args[0];
        int deviceClass = Integer.parseInt(args[1]);

        debug.println(3, "updateDeviceClass:");
        debug.println(3, "\taddress: {0}",address);
        debug.println(3, "\tdeviceClass: 0x{0}",Integer.toHexString(deviceClass));

        final BTL2CAPDevice dev = (BTL2CAPDevice) devices.get(address);
        if (dev == null) { // unregistered device!
            String msg = "Unregistered device: "+address;
            debug.warning(msg);
            throw new IllegalArgumentException(msg);
        }
        dev.deviceClass = deviceClass;
        return "OK";
    }

    /*
     * Returns devices friendly name.
     */
    private static String getFriendlyName(String[] args) {
        // Unlike the update commands, an unknown address here yields "" instead of an exception.
        if (args.length != 1) {
            throw new ArrayIndexOutOfBoundsException();
        }
        String addr = args[0];
        debug.println(3, "getFriendlyName:");
        debug.println(3, "\tremote address: {0}",addr);

        final BTL2CAPDevice dev = (BTL2CAPDevice) devices.get(addr);
        if (dev == null) { // unregistered device
            debug.println(1, "unregistered: {0}", addr);
            return "";
        }
        return dev.friendlyName;
    }

    /**
     * Expects address and jad URL; removing a URL that is not in the list changes nothing and
     * still returns "OK".
     */
    private static String removePushConnection(String client_address, String[] args) {
        if (args.length != 2) {
            throw new ArrayIndexOutOfBoundsException();
        }
        String addr = args[0];
        String jadurl = args[1];

        debug.println(3, "removePushConnection:");
        debug.println(3, "\taddress: {0}",addr);

        final BTL2CAPDevice dev = (BTL2CAPDevice) devices.get(addr);
        if (dev == null) { // unregistered device!
            String msg = "Unregistered device: "+addr;
            debug.warning(msg);
            throw new IllegalArgumentException(msg);
        }
        dev.removePushConn(jadurl);
        return "OK";
    }

    /**
     * Expects address and jad URL; the URL ends up once, at the end of the device's list.
     */
    private static String addPushConnection(String client_address, String[] args) {
        if (args.length != 2) {
            throw new ArrayIndexOutOfBoundsException();
        }
        String addr = args[0];
        String jadurl = args[1];

        debug.println(3, "addPushConnection:");
        debug.println(3, "\taddress: {0}",addr);

        final BTL2CAPDevice dev = (BTL2CAPDevice) devices.get(addr);
        if (dev == null) { // unregistered device!
            String msg = "Unregistered device: "+addr;
            debug.warning(msg);
            throw new IllegalArgumentException(msg);
        }
        dev.addPushConn(jadurl);
        return "OK";
    }

    /**
     * Expects address, psm, port and push flag.
     */
    private static String registerBTL2CAPNotifier(String client_address, String[] args) {
        if (args.length != 4) {
            throw new ArrayIndexOutOfBoundsException();
        }
        String addr = args[0];
        int psm = Integer.parseInt(args[1]);
        int port = Integer.parseInt(args[2]);

        // Only the exact text "true" enables push; any other value, including "TRUE", means no
        // push.
        final boolean push = args[3].equals("true")?true:false;

        debug.println(3, "registerBTL2CAPNotifier:");
        debug.println(3, "\taddress: {0}",addr);
        debug.println(3, "\tpsm: 0x{0}",Integer.toHexString(psm));
        debug.println(3, "\tport: 0x{0}",Integer.toHexString(port));

        final BTL2CAPDevice dev = (BTL2CAPDevice) devices.get(addr);
        if (dev == null) { // unregistered device!
            String msg = "Unregistered device: "+addr;
            debug.warning(msg);
            throw new IllegalArgumentException(msg);
        }
        // A psm already in ON or PENDING state is a MIDlet re-registering after a wakeup: its port
        // is updated in place, its state becomes INVOKED, and the push flag sent now is ignored.
        // Any other state adds a new entry.
        if (dev.l2capPushState(psm) == PUSH_PENDING) {
            dev.updateL2CAPPort(psm, port);
            dev.setActive(true);
            dev.setL2CAPPushState(psm, PUSH_INVOKED); // push state
            return "OK";
        } else if (dev.l2capPushState(psm) == PUSH_ON) {
            dev.setActive(true);
            dev.updateL2CAPPort(psm, port);
            dev.setL2CAPPushState(psm, PUSH_INVOKED); // push state
            return "OK";
        }
        dev.addL2CAPConnection(psm, port, push);
        dev.setActive(true);

        return "OK";
    }

    /**
     * Expects address and port; the entry is found by port, and an unknown port is only logged.
     */
    private static String unregisterBTL2CAPNotifier(String[] args) {
        if (args.length != 2) {
            throw new ArrayIndexOutOfBoundsException();
        }
        String addr = args[0];
        int port = Integer.parseInt(args[1]);

        debug.println(3, "unregisterBTL2CAPNotifier:");
        debug.println(3, "\taddress: {0}",addr);
        debug.println(3, "\tport: 0x{0}",Integer.toHexString(port));

        final BTL2CAPDevice dev = (BTL2CAPDevice) devices.get(addr);
        if (dev == null) { // unregistered device!
            String msg = "Unregistered device: "+addr;
            debug.warning(msg);
            throw new IllegalArgumentException(msg);
        }
        dev.removeL2CAPConnection(port);
        return "OK";
    }

    /**
     * Expects address, psm and a push message.
     */
    private static String getBTL2CAPNotifierPort(String client_address, String[] args) {
        if (args.length != 3) {
            throw new ArrayIndexOutOfBoundsException();
        }
        String addr = args[0];
        int psm = Integer.parseInt(args[1]);
        String pushMessage = args[2];

        final BTL2CAPDevice dev = (BTL2CAPDevice) devices.get(addr);
        if (dev == null) { // unregistered device!
            debug.println(1, "unregistered: {0}", addr);
            return "";
        }

        // getL2CAPConnection reports an unknown psm as "", and l2capPushState then gives OFF, so
        // an unknown psm ends with the final return of "".
        final String portStr = dev.getL2CAPConnection(psm);
        if (portStr == null) { // unregistered psm
            debug.println(1, "unregistered psm {0}", psm);
            return "";
        }

        // The state is set to PENDING before the wakeup and set back to ON if the wakeup fails, so
        // the next lookup tries again. After a successful wakeup every lookup answers
        // "pushregistry_pending" until the MIDlet registers again and moves the state to INVOKED.
        if (dev.l2capPushState(psm) == PUSH_ON) {
            dev.setL2CAPPushState(psm, PUSH_PENDING); // wait for response
            // The wakeup message is pushMessage followed directly by the device's friendly name.
            if (!pushWakeup(Integer.parseInt(portStr), pushMessage + dev.friendlyName)) {
                dev.setL2CAPPushState(psm, PUSH_ON);
                return ""; // no push notification means failed to open connection
            }
            return "pushregistry_pending";
        } else if (dev.l2capPushState(psm) == PUSH_PENDING) {
            return "pushregistry_pending";
        }

        return portStr;
    }

    /**
     * Connects to the given port on localhost, sends the message and a newline, then blocks for
     * one reply byte. It returns true only if that byte is 1; end of stream reads as -1, which is
     * not 1, and any exception gives false.
     */
    private static boolean pushWakeup(final int port, final String pushMessage) {
        boolean result = false;
        try {
            Socket s = new Socket("localhost", port);
            OutputStream os = s.getOutputStream();
            InputStream is = s.getInputStream();

            // getBytes with no argument encodes with the platform default charset.
            os.write(pushMessage.getBytes());
            os.write('\n');
            os.flush();
            byte[] buf = new byte[1];
            buf[0] = (byte) is.read();

            os.close();
            is.close();
            s.close();
            return (buf[0] == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Expects address, cid, port and push flag; handled like an L2CAP notifier but keyed by cid.
     */
    private static String registerBTSPPNotifier(String[] args) {
        if (args.length != 4) {
            throw new ArrayIndexOutOfBoundsException();
        }
        String addr = args[0];
        int cid = Integer.parseInt(args[1]);
        int port = Integer.parseInt(args[2]);

        final boolean push = args[3].equals("true")?true:false;

        debug.println(3, "registerBTSPPNotifier:");
        debug.println(3, "\taddress: {0}",addr);
        debug.println(3, "\tpsm: 0x{0}",Integer.toHexString(cid));
        debug.println(3, "\tport: 0x{0}",Integer.toHexString(port));

        final BTL2CAPDevice dev = (BTL2CAPDevice) devices.get(addr);
        if (dev == null) { // unregistered device!
            String msg = "Unregistered device: "+addr;
            debug.warning(msg);
            throw new IllegalArgumentException(msg);
        }
        // A cid in ON or PENDING state is a re-registration: its port is updated and its state
        // becomes INVOKED; any other state appends a new entry.
        if (dev.sppPushState(cid) == PUSH_PENDING) {
            dev.updateSPPPort(cid, port);
            dev.setActive(true);
            dev.setSPPPushState(cid, PUSH_INVOKED); // push state
            return "OK";
        } else if (dev.sppPushState(cid) == PUSH_ON) {
            dev.setActive(true);
            dev.updateSPPPort(cid, port);
            dev.setSPPPushState(cid, PUSH_INVOKED); // push state
            return "OK";
        }
        dev.addSPPConnection(cid, port, push);
        dev.setActive(true);

        return "OK";
    }

    /**
     * Expects address and port; the entry is found by port, and an unknown port is only logged.
     */
    private static String unregisterBTSPPNotifier(String[] args) {
        if (args.length != 2) {
            throw new ArrayIndexOutOfBoundsException();
        }
        String addr = args[0];
        int port = Integer.parseInt(args[1]);

        debug.println(3, "unregisterBTSPPNotifier:");
        debug.println(3, "\taddress: {0}",addr);
        debug.println(3, "\tport: 0x{0}",Integer.toHexString(port));

        final BTL2CAPDevice dev = (BTL2CAPDevice) devices.get(addr);
        if (dev == null) { // unregistered device!
            String msg = "Unregistered device: "+addr;
            debug.warning(msg);
            throw new IllegalArgumentException(msg);
        }
        dev.removeSPPConnection(port);
        return "OK";
    }

    /**
     * Expects address, cid and a push message; an unknown cid falls through to the final return of
     * "".
     */
    private static String getBTSPPNotifierPort(String[] args) {
        if (args.length != 3) {
            throw new ArrayIndexOutOfBoundsException();
        }
        String addr = args[0];
        int cid = Integer.parseInt(args[1]);
        String pushMessage = args[2];

        final BTL2CAPDevice dev = (BTL2CAPDevice) devices.get(addr);
        if (dev == null) { // unregistered device!
            debug.println(1, "unregistered: {0}", addr);
            return "";
        }

        final String portStr = dev.getSPPConnection(cid);
        if (portStr == null) { // unregistered cid
            debug.println(1, "unregistered cid {0}", cid);
            return "";
        }

        // Same state handling as the L2CAP lookup: PENDING before the wakeup, back to ON if the
        // wakeup fails.
        if (dev.sppPushState(cid) == PUSH_ON) {
            dev.setSPPPushState(cid, PUSH_PENDING); // wait for response
            if (!pushWakeup(Integer.parseInt(portStr), pushMessage + dev.friendlyName)) {
                dev.setSPPPushState(cid, PUSH_ON);
                return ""; // no push notification means failed to open connection
            }
            return "pushregistry_pending";
        } else if (dev.sppPushState(cid) == PUSH_PENDING) {
            return "pushregistry_pending";
        }

        return dev.getSPPConnection(cid);
    }

    /**
     * Expects address and port; a later call replaces the earlier port.
     */
    private static String registerSecurityListener(String[] args) {
        if (args.length != 2) {
            throw new ArrayIndexOutOfBoundsException();
        }
        String addr = args[0];
        int port = Integer.parseInt(args[1]);

        debug.println(3, "registerSecurityListener:");
        debug.println(3, "\taddress: {0}",addr);
        debug.println(3, "\tport: 0x{0}",Integer.toHexString(port));

        final BTL2CAPDevice dev = (BTL2CAPDevice) devices.get(addr);
        if (dev == null) { // unregistered device!
            String msg = "Unregistered device: "+addr;
            debug.warning(msg);
            throw new IllegalArgumentException(msg);
        }
        dev.setSecurityListener(port);
        return "OK";
    }

    /**
     * Unknown address yields ""; a device with no registered listener yields "0".
     */
    private static String getSecurityListenerPort(String[] args) {
        if (args.length != 1) {
            throw new ArrayIndexOutOfBoundsException();
        }

        String addr = args[0];
        final BTL2CAPDevice dev = (BTL2CAPDevice) devices.get(addr);
        if (dev == null) { // unregistered device
            debug.println(1, "unregistered: {0}", addr);
            return "";
        }
        return dev.getSecurityListener();
    }

    /*
     * This routine returns String that contains list of available bluetooth devices.
     * List looks like: address1:clazz1,address2:clazz2,...
     */
    private static String discoverBTDevices(final String client_address, final String[] args) {
        // Expects one decimal access code.
        if (args.length != 1) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int accessCode = Integer.parseInt(args[0]);

        StringBuffer res = new StringBuffer();

        // make a copy of devices in order to protect devices from modification
        // during search
        final BTL2CAPDevice[] devs1 = new BTL2CAPDevice[devices.size()];
        devices.values().toArray(devs1);

        // filter push connection devices
        final ArrayList devsArr = new ArrayList();
        // A device with no push registrations is always kept; one with push registrations is kept
        // only while hasActiveConnections holds.
        for (int i = 0; i < devs1.length; i++) {
            if (devs1[i].registeredPushConnections.size() == 0 ||
                    (devs1[i].registeredPushConnections.size() > 0 && devs1[i].hasActiveConnections())) {
                devsArr.add(devs1[i]);
            }
        }

        final BTL2CAPDevice[] devs = new BTL2CAPDevice[devsArr.size()];
        devsArr.toArray(devs);

        debug.println(3, "discoverBTDevices:");
        debug.println(3, "\taccessCode = 0x{0}", Integer.toHexString(accessCode));
        debug.println(3, "\tdevices.size()={0}",devices.size());

        // Skips the caller's own device and lists only devices whose deviceMode equals the access
        // code. The class is written in decimal, so two matches could give
        // "000012345678:1024,0123456789AF:512"; the order follows HashMap iteration.
        final String bt_address = (String) internal2bt.get(client_address);
        for (int i = 0; i < devs.length; i++) {
            if (devs[i].address.equals(bt_address)) {
                continue;
            }
            if (devs[i].deviceMode == accessCode) {
                if (res.length() != 0) {
                    res.append(',');
                }
                res.append(devs[i].address);
                res.append(':');
                res.append(Integer.toString(devs[i].deviceClass));
            }
        }
        debug.println(3, "\tres={0}",res);

        return res.toString();
    }

    /**
     * Expects address and decimal access code; the code is stored as deviceMode, which discovery
     * compares exactly.
     */
    private static String setBTDeviceAccessCode(String[] args) {
        if (args.length != 2) {
            throw new ArrayIndexOutOfBoundsException();
        }
        String address = args[0];
        int accessCode = Integer.parseInt(args[1]);

        debug.println(3, "setBTDeviceAccessCode:");
        debug.println(3, "\taddress: {0}",address);
        debug.println(3, "\taccessCode: 0x{0}",Integer.toHexString(accessCode));

        final BTL2CAPDevice dev = (BTL2CAPDevice) devices.get(address);
        if (dev == null) { // unregistered device!
            String msg = "Unregistered device: "+address;
            debug.warning(msg);
            throw new IllegalArgumentException(msg);
        }
        dev.deviceMode = accessCode;
        return "OK";
    }

    /**
     * Handed out by the first generation that does not use the property, then set to null so it is
     * issued only once.
     */
    private static String firstAddress = "0123456789AF";
    // Generates "random" Bluetooth address as String.
    private static synchronized String generateBTAddress() {
        String address = null;

        // if bluetooth.device.next.address defined then create device with this address 
    	String dna = System.getProperty("bluetooth.device.next.address");
    	if(dna != null && !dna.trim().equals("") && !addressesUnderUse.contains(dna.toUpperCase())) {
            addressesUnderUse.add(dna.toUpperCase());
            // If the property names the same address as firstAddress, firstAddress is dropped so
            // the address cannot be issued twice.
            if(firstAddress !=null && firstAddress.toUpperCase().equals(dna.toUpperCase())) {
            //if "bluetooth.device.next.address" address equals to firstAddress, prohibit usage of firstAddress 
            firstAddress = null;
            }
            return dna.toUpperCase();
    	}
    	
        if(firstAddress != null) {

            addressesUnderUse.add(firstAddress);
            String tmp = firstAddress.toUpperCase();
            //this address was added already to addressesUnderUse, 
            //put null to firstAddress to avoid extra addition
            firstAddress = null;
            return tmp;
        }

        // The random value is at most 0xFFFFFFFF, so at most 8 hex digits, and padding to 12
        // characters always leaves at least four leading zeros.
        final long MAX_ADDRESS = 0xFFFFFFFFL;
        do {
            // For example, num = 0x1A2B becomes "1A2B" and is padded to "000000001A2B"; the loop
            // draws again while the result is already in addressesUnderUse.
            long num = Math.round(Math.random() * MAX_ADDRESS);
            // skip the all-zero and all-ones values
            if (num != 0L && num != MAX_ADDRESS) {
                // Address length must be 12 characters, add "0" digits at the begin
                for (address = Long.toHexString(num).toUpperCase(); address.length() < 12; address = "0" + address) {
                }
            }
        } while (addressesUnderUse.contains(address));

        addressesUnderUse.add(address);
        debug.println(3, "generated address: {0}", address);

        return address;
    }

}
