/*
 * Keeps an in-memory registry of emulated IrDA OBEX devices and their service connections in
 * static maps shared by all emulators, and answers text commands against it. processCommand splits
 * a request buffer into lines, takes the first as the command name and the rest as arguments, and
 * dispatchCommand routes them to one of five handlers. The handler's String result goes back
 * ISO-8859-1 encoded. registerIrDADevice gives an emulator a fresh random hex address keyed by its
 * internal address, and the service commands add, drop and look up connections on the device held
 * under an address. destroyClient removes both the mapping and that device, and only one
 * controller may be constructed.
 */
package com.sun.kvem.comcon.jsr082;

import com.sun.kvem.comcon.share.Controller;
import com.sun.kvem.comcon.share.Utils;
import com.sun.kvem.environment.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is used to provide IrDA OBEX connection information
 * for emulator and external IrDA devices.
 * <br>
 * <p/>
 * The information about all registered IrDA OBEX connections for all
 * emulators is stored in the IRDAOBEXController.
 * <br>
 * <p/>
 * An address here is a hex string of at least 2 digits.
 * <br>
 * <p/>
 * An "internal address" here is an address used internally
 * by emulators to estabilish connections.
 * <br>
 * This address is remapped to a generated IrDA address.
 * <br>
 * <p/>
 * IRDAOBEXController.registerIrDADevice() is called to remap
 * the unspecified address ("unspecified") to a unique generated IrDA address
 * (the values 0 and 0xffffffff are never generated).
 */
public final class IRDAOBEXController implements Controller {

    private static Debug debug = Debug.create(IRDAOBEXController.class);

    /**
     * Set by the constructor under the class lock and never cleared, so a second construction
     * fails for the life of the class.
     */
    private static boolean isAlreadyCreated = false;

    /*
     * HashMap(IRDA_address, IRDAOBEXDevice)
     */
    private static final HashMap devices = new HashMap();

    /*
     * HashMap(internal_address, IRDA_address)
     */
    private static final HashMap internal2irda = new HashMap();

    /**
     * Every address returned by generateIrDAAddress; entries are never removed, so destroyClient
     * does not make an address available again.
     */
    private static final ArrayList generatedAddresses = new ArrayList();

    /**
     * This class stores the information about
     * one IrDA device registered connections.
     */
    static class IRDAOBEXDevice {

        /**
         * Key under which this device is stored in devices.
         */
        String address;

        //used to quickly discard irrelevant device
        int hintbits;

        /**
         * portStorage, hintbitsStorage and iasStorage are parallel lists: index i in each
         * describes the same connection, so every add and remove must touch all three at the same
         * index.
         */
        ArrayList portStorage = new ArrayList();
        ArrayList hintbitsStorage = new ArrayList();

        //list of lists of IAS names, one list per connection
        ArrayList iasStorage = new ArrayList();

        IRDAOBEXDevice(String address) {
            this.address = address;
            // Base value every device starts from; removeConnection resets to the same value
            // before OR-ing the stored masks back in.
            hintbits = 0x200;

            debug.println(3, "created: {0}", this);
        }

        public String toString() {
            StringBuffer sb = new StringBuffer("IRDAOBEXDevice");
            sb.append("(").append(address).append(")");
            sb.append("[").append(Integer.toString(hintbits, 16)).append("]");
            sb.append(": connNum=").append(Integer.toString(portStorage.size()));
            return sb.toString();
        }

        /**
         * Registers a connection and merges its hintbits into the device hintbits.
         */
        void addConnection(int hintbits, String ias, int port) {
            debug.println(3, "addConnection: {0}", this);
            debug.println(3, "\thintbits: {0}", Integer.toHexString(hintbits));
            debug.println(3, "\tias: {0}", ias);
            debug.println(3, "\tport: {0}", Integer.toHexString(port));

            // Clears bit 7 of each of the four bytes before storing, e.g. 0x80 becomes 0 and
            // 0x0104 stays 0x0104; getConnection masks requests the same way.
            hintbits = hintbits & 0x7F7F7F7F;

            portStorage.add(new Integer(port));
            hintbitsStorage.add(new Integer(hintbits));

            // Each comma-separated name is stored decoded, so a query matches it whether it was
            // sent escaped or plain; empty names such as the middle one in "a,,b" are kept but
            // never match, since compareIAS skips empty query names.
            String[] iasStrs = ias.split(",");
            ArrayList iasVector = new ArrayList();
            for (int i = 0; i < iasStrs.length; i++) {
                iasVector.add(transformIAS(iasStrs[i]));
            }
            iasStorage.add(iasVector);

            // OR-ing makes the device advertise the union of all its connections, e.g. base 0x200
            // plus 0x104 gives 0x304.
            this.hintbits |= hintbits;
        }

        void removeConnection(int port) {
            debug.println(3, "removeConnection: {0}", this);
            debug.println(3, "\tport: {0}", Integer.toHexString(port));

            // Integer.equals compares values, so a new Integer finds the stored entry; with
            // duplicate ports only the first one is removed.
            int position = portStorage.indexOf(new Integer(port));
            if (position == -1) {
                debug.println(1, "unregistered: {0}", port);
                return;
            }
            portStorage.remove(position);
            iasStorage.remove(position);
            hintbitsStorage.remove(position);

            // Bits cannot be taken back out of an OR, so the device value is rebuilt from the base
            // and the connections that remain.
            hintbits = 0x200;
            for (int i = 0; i < hintbitsStorage.size(); i++) {
                hintbits |= ((Integer) hintbitsStorage.get(i)).intValue();
            }
        }

        /**
         * Returns a comma-separated string of matching port-addresses.
         */
        String getConnection(int hintbits, String ias) {
            debug.println(3, "getConnection: {0}", this);
            debug.println(3, "\thintbits: {0}", Integer.toHexString(hintbits));
            debug.println(3, "\tias: {0}", ias);

            // Matches when every requested bit, after the same mask, is already set on the device:
            // with device bits 0x304 a request of 0x104 passes, while 0x001 fails and returns an
            // empty string.
            boolean hintbits_matched = (hintbits & 0x7F7F7F7F & (~this.hintbits)) == 0;
            debug.println(3, "\thintbits matched=" + hintbits_matched);
            if (!hintbits_matched) {
                return "";
            }

            StringBuffer sb = new StringBuffer();
            String[] iasStrs = ias.split(",");

            for (int i = 0; i < iasStrs.length; i++) {
                // Requested names are decoded the same way as stored ones, so both sides compare
                // in one form.
                iasStrs[i] = transformIAS(iasStrs[i]);
            }

            // A connection qualifies when any requested name appears in its own list; its port is
            // written in decimal, e.g. ports 5 and 9 give "5,9".
            for (int i = 0; i < iasStorage.size(); i++) {
                boolean ias_matched = compareIAS(iasStrs, (ArrayList) iasStorage.get(i));
                if (ias_matched) {
                    sb.append(portStorage.get(i).toString()).append(',');
                }
            }

            // Drops the trailing comma; with no match the result stays empty.
            if (sb.length() != 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }

        /**
         * unregisterIrDAService uses this to drop a device once its last connection is gone.
         */
        boolean hasConnections() {
            return iasStorage.size() != 0;
        }

        private boolean compareIAS(String[] test, ArrayList reference) {
            debug.println(4, "compareIAS");

            for (int i = 0; i < test.length; i++) {
                // Empty query names are skipped, so a query made only of empty names never
                // matches.
                if (test[i].length() != 0) {
                    boolean containsIAS = reference.contains(test[i]);

                    debug.println(4, "\ttest: {0}", test[i]);
                    debug.println(4, "\tres : " + containsIAS);

                    if (containsIAS) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Decodes "%xx" escapes in an IAS name, so that escaped and plain
         * names can be compared.
         */
        private String transformIAS(String ias) {
            try {
                // Works byte by byte in ISO-8859-1, where each character in that range is a single
                // byte.
                byte bytes[] = ias.getBytes("ISO-8859-1");
                int patternNum = 0;
                for (int i = 0; i < bytes.length; i++) {
                    if (bytes[i] == '%') {
                        patternNum++;
                    }
                }
                if (patternNum == 0) {
                    return ias;
                }

                // Each "%xx" escape turns three bytes into one, hence two fewer bytes per '%':
                // "a%41b" has 5 bytes and one '%', giving 3 bytes 'a', 0x41, 'b', i.e. "aAb".
                byte res[] = new byte[bytes.length - patternNum * 2];
                for (int i = 0, k = 0; k < res.length; k++) {
                    if (bytes[i] == '%') {
                        // The first digit goes into the upper four bits and the second is OR-ed
                        // into the lower four.
                        res[k] = (byte) (parseHexByte(bytes[i + 1]) << 4);
                        res[k] |= parseHexByte(bytes[i + 2]);
                        i += 3;
                        continue;
                    }
                    res[k] = bytes[i];
                    i += 1;
                }
                return new String(res, "ISO-8859-1");
            } catch (Throwable t) {
                debug.warning("Unexpected error: " + t);
                t.printStackTrace();
            }
            return "";
        }

        private byte parseHexByte(byte b) {
            if (b >= '0' && b <= '9') {
                return (byte) (b - '0');
            }
            if (b >= 'A' && b <= 'F') {
                return (byte) (b - 'A' + 0xa);
            }
            if (b >= 'a' && b <= 'f') {
                return (byte) (b - 'a' + 0xa);
            }
            // A non-hex digit logs a warning and counts as 0, so "%4G" decodes to 0x40.
            debug.warning("Unexpected byte in parseHexByte: " + b);
            return 0;
        }

    } //end of class IRDAOBEXDevice


    /**
     * All registry state is static and shared, so construction is limited to one instance; the
     * check and the set run under the class lock so two threads cannot both pass.
     */
    public IRDAOBEXController() {
        synchronized (IRDAOBEXController.class) {
            if (isAlreadyCreated) {
                throw new IllegalStateException("Already created.");
            }
            isAlreadyCreated = true;
        }
    } //end of constructor

    /**
     * Instance lock serializes commands and destroyClient over the shared maps; each line of the
     * buffer is one token, with the command first.
     */
    public synchronized byte[] processCommand(String internal_address, byte[] bytes) {

        debug.println(3, "process IrDA specific command for address: {0}", internal_address);

        // Parse command and arguments
        int pos = 0;
        ArrayList args = new ArrayList();
        while (pos < bytes.length) {
            String arg = null;
            try {
                arg = Utils.readLine(bytes, pos);
            } catch (IOException e) {
                // This should never happen, since we are reading from a buffer
            }
            // Skips the line plus one terminator byte, so the next read starts on the following
            // line.
            pos += arg.length() + 1;
            args.add(arg);
        }

        // The remaining tokens become the handler's arguments in their original order.
        String command = (String) args.remove(0);
        String[] commargs = new String[args.size()];
        args.toArray(commargs);

        // Stays null when the handler rejects its input, so the caller gets null instead of an
        // exception.
        String resultStr = null;
        try {
            resultStr = dispatchCommand(internal_address, command, commargs);
        } catch (IllegalArgumentException e) {
            // a broken command does not break emulation
            debug.exception(3, e);
        }

        byte[] res = null;
        if (resultStr != null) {
            try {
                res = resultStr.getBytes("ISO-8859-1");
            } catch (IOException e) {
                // This should not happen, since ISO-8859-1 encoding
                // should be always supported.
            }
        }

        return res;
    } //end of processCommand()

    /**
     * Takes an emulator's internal address, removes its mapping to the generated address and drops
     * the device registered under that address together with all its connections.
     */
    public synchronized void destroyClient(String internal_address, boolean verbose) {

        String irda_address = (String) internal2irda.remove(internal_address);
        debug.println(3, "destroyClient:");
        debug.println(3, "\tinternal_address: {0}", internal_address);
        debug.println(3, "\taddress: {0}", irda_address);
        if (irda_address == null) {
            //prevent destroying client twice
            return;
        }
        devices.remove(irda_address);
    } //end of destroyClient()

    /**
     * Dispatches all IrDA OBEX service commands.
     */
    private String dispatchCommand(String internal_address, String command, String[] args) {
        debug.println(3, "processCommand: {0}", command);

        debug.println(3, "\targs.length={0}", args.length);
        for (int i = 0; i < args.length; i++) {
            debug.println(3, "\targs[{0}]= " + args[i], i);
        }

        // Handlers signal a wrong argument count by throwing ArrayIndexOutOfBoundsException; that,
        // a null argument and an unparsable number all become IllegalArgumentException carrying a
        // dump of the arguments, which processCommand logs.
        try {
            String res = null;

            if (command.equals("getIrDADevicesAddresses")) {
                res = getIrDADevicesAddresses(args);
            } else if (command.equals("getIrDAConnection")) {
                res = getIrDAConnection(args);
            } else if (command.equals("registerIrDAService")) {
                res = registerIrDAService(args);
            } else if (command.equals("unregisterIrDAService")) {
                res = unregisterIrDAService(args);
            } else if (command.equals("registerIrDADevice")) {
                res = registerIrDADevice(internal_address, args);
            } else {
                debug.println(3, "Wrong command: {0}", command);
                throw new IllegalArgumentException("Wrong command: " + command);
            }

            return res;
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            debug.println(3, "Wrong args for command: {0}", command);
            StringBuffer sb = new StringBuffer("args.length=" + args.length);
            for (int i = 0; i < args.length; i++) {
                sb.append("; args[").append(i).append("]=").append(args[i]);
            }
            throw new IllegalArgumentException("Wrong args for " + command + ": " + sb.toString());
        } catch (NullPointerException npe) {
            debug.println(3, "Wrong args for command: {0}", command);
            StringBuffer sb = new StringBuffer("args.length=" + args.length);
            for (int i = 0; i < args.length; i++) {
                sb.append("; args[").append(i).append("]=").append(args[i]);
            }
            throw new IllegalArgumentException("Wrong args for " + command + ": " + sb.toString());
        } catch (NumberFormatException nfe) {
            debug.println(3, "Wrong args for command: {0}", command);
            StringBuffer sb = new StringBuffer("args.length=" + args.length);
            for (int i = 0; i < args.length; i++) {
                sb.append("; args[").append(i).append("]=").append(args[i]);
            }
            throw new IllegalArgumentException("Wrong args for " + command + ": " + sb.toString());
        }
    }

    /**
     * Maps the internal address of an emulator, whose address is
     * "unspecified", to a newly generated IrDA address.
     */
    private static String registerIrDADevice(String internal_address, String[] args) {
        // Needs exactly one argument, and it must be "unspecified".
        if (args.length != 1) {
            throw new ArrayIndexOutOfBoundsException();
        }

        if (!args[0].equals("unspecified")) {
            // A plain IllegalArgumentException matches none of dispatchCommand's catches, so it
            // reaches processCommand unchanged.
            throw new IllegalArgumentException();
        }

        String irda_address = generateIrDAAddress();
        // A second registration for the same internal address replaces the mapping, while the
        // earlier generated address stays in generatedAddresses.
        internal2irda.put(internal_address, irda_address);
        return irda_address;
    }

    private static String registerIrDAService(String[] args) {

        // Arguments are address, hintbits, comma-separated IAS names and port; hintbits and port
        // are parsed as decimal.
        if (args.length != 4) {
            throw new ArrayIndexOutOfBoundsException();
        }

        String address = args[0];
        int hintbits = Integer.parseInt(args[1]);
        String ias = args[2];
        int port = Integer.parseInt(args[3]);

        debug.println(3, "registerIrDAService:");
        debug.println(3, "\taddress: {0}", address);
        debug.println(3, "\thintbits: {0}", Integer.toHexString(hintbits));
        debug.println(3, "\tias: {0}", ias);
        debug.println(3, "\tport: {0}", Integer.toHexString(port));

        // The device is created with the first service registered under an address, so the address
        // need not come from registerIrDADevice.
        IRDAOBEXDevice device = (IRDAOBEXDevice) devices.get(address);
        if (device == null) {
            device = new IRDAOBEXDevice(address);
            debug.println(3, "new device: {0}", address);
            devices.put(address, device);
        } else {
            debug.println(3, "registered: {0}", address);
        }
        device.addConnection(hintbits, ias, port);

        return "OK";
    }

    private static String unregisterIrDAService(String[] args) {

        // Arguments are address and decimal port.
        if (args.length != 2) {
            throw new ArrayIndexOutOfBoundsException();
        }

        String address = args[0];
        int port = Integer.parseInt(args[1]);

        debug.println(3, "unregisterIrDAService:");
        debug.println(3, "\taddress: {0}", address);
        debug.println(3, "\tport: {0}", Integer.toHexString(port));

        IRDAOBEXDevice device = (IRDAOBEXDevice) devices.get(address);
        if (device == null) {
            debug.println(1, "unregistered: {0}", address);
            // An unknown address gets "HUH?"; an unknown port on a known device still gets "OK".
            return "HUH?";
        } else {
            device.removeConnection(port);
            // Dropping the emptied device means it no longer appears in getIrDADevicesAddresses.
            if (!device.hasConnections()) {
                devices.remove(address);
            }
        }

        return "OK";
    }

    /**
     * Returns a comma-separated list of the addresses of all registered
     * devices except the requesting one.
     */
    private static String getIrDADevicesAddresses(String[] args) {
        if (args.length != 1) {
            throw new ArrayIndexOutOfBoundsException();
        }
        String requester_address = args[0];

        StringBuffer sb = new StringBuffer();
        // The order follows HashMap iteration and is not fixed.
        IRDAOBEXDevice[] values = new IRDAOBEXDevice[devices.size()];
        devices.values().toArray(values);
        debug.println(3, "getIrDADevicesAddresses:");
        debug.println(3, "\tdevices.size()={0}", devices.size());
        for (int i = 0; i < values.length; i++) {
            // The requester is left out, so with devices "1a" and "2b" a request from "1a" yields
            // "2b".
            if (values[i].address.equals(requester_address)) {
                continue;
            }
            if (sb.length() != 0) {
                sb.append(',');
            }
            sb.append(values[i].address);
        }

        debug.println(3, "\tres={0}", sb);
        return sb.toString();
    }

    /**
     * Returns a connection description
     * between the requesting device and a requested device.
     */
    private static String getIrDAConnection(String[] args) {
        // Arguments are target address, decimal hintbits and comma-separated IAS names; an unknown
        // target gives an empty string, the same as no match.
        if (args.length != 3) {
            throw new ArrayIndexOutOfBoundsException();
        }

        String address = args[0];
        int hintbits = Integer.parseInt(args[1]);
        String ias = args[2];

        IRDAOBEXDevice device = (IRDAOBEXDevice) devices.get(address);
        if (device == null) {
            debug.println(1, "unregistered: {0}", address);
            return "";
        }
        return device.getConnection(hintbits, ias);
    }

    /************************************** utility methods **************************************/

    private static synchronized String generateIrDAAddress() {

        long max = 0xffffffffL;
        String result = null;
        long value;

        // Draws again while the hex string is already in generatedAddresses, so a listed value is
        // not returned a second time.
        do {
            // Scales a random double onto 0..max and rounds it to the nearest long.
            value = Math.round(Math.random() * max);
            if (value == 0 || value == max) {
                continue;
            }

            //hex representation, padded to at least 2 digits
            result = Long.toHexString(value);
            // Pads to at least two hex digits, e.g. 0xa becomes "0a".
            while (result.length() < 2) {
                result = "0" + result;
            }
        } while (generatedAddresses.contains(result));

        generatedAddresses.add(result);
        debug.println(3, "generated address: {0}", result);
        return result;
    } //end of generateIrDAAddress()

} //end of IRDAOBEXController
