package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;

import java.net.InetAddress;
import java.net.Proxy;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class Utils {

    public static ProxyDiscovery[] discoveries = null;

    public static Debug debug  =
            Debug.create(Utils.class);

    private Utils() {}

    /**
     * Validates the contains for keep alive
     * 	 connections servers. It checks only the port
     * 	 argument at the end of the arguments array.
     * @param className the name of the class (not including the package)
     * @param args      the command line arguments passed to the class
     * @return false if the command line is not correct
     */
    public static boolean validateKeepAliveArgs(String className, 
	                                            String[] args) {

        // The arguments are valid only when there is at least one and the last one parses as an
        // int; the other arguments are not checked.
        boolean invalidArgs = true;
	if(args.length > 0) {
	    try {
		Integer.parseInt(args[args.length - 1]);
		invalidArgs = false;
	    } catch(java.lang.NumberFormatException e) {
		
	    }
	}
	if(invalidArgs) {

	    String osName = System.getProperty("os.name");
	    if(osName.toLowerCase().startsWith("windows")) {
		// Put on the file extension
		className = className + ".exe";
	    }
	    System.err.println("You should use the " + className +
			       " file for execution from the command line.");
	    return false;
	}
	return true;
    }

    
    /**
     * The UID is made of 4 random bytes, 4 identity-hash bytes, 4 local address bytes (the last 4
     * for a longer address), and 4 time bytes, all as hex, followed by the CRC32 of the same
     * bytes as 8 hex characters. The hex part is 32 characters long.
     */
    public static String createUID(){
        try { 
            long time = System.currentTimeMillis();
            byte[] timeb = new byte[4];
            timeb[0] = (byte) (time & 0xFF);
            timeb[1] = (byte) ((time>>8) & 0xFF);
            timeb[2] = (byte) ((time>>16) & 0xFF);
            // In Java a long shift of 32 takes bits 32 to 39, so the time bits from 24 to 31 are
            // skipped.
            timeb[3] = (byte) ((time>>32) & 0xFF);
            InetAddress addr = InetAddress.getLocalHost();
            byte[] addrb = addr.getAddress();
            if (addrb.length > 4) {
                byte[] addr4 = new byte[4];
                System.arraycopy(addrb, addrb.length - 4, addr4, 0, 4);
                addrb = addr4;
            }
            int id = System.identityHashCode(new Object());        
            byte[] idb = new byte[4];
            idb[0] = (byte) (id & 0xFF);
            idb[1] = (byte) ((id>>8) & 0xFF);
            idb[2] = (byte) ((id>>16) & 0xFF);
            // For an int, a shift of 32 is a shift of 0, so this byte equals idb[0].
            idb[3] = (byte) ((id>>32) & 0xFF);
            
                int rand = SecureRandom.getInstance("SHA1PRNG").nextInt();
                byte[] randb = new byte[4];
                randb[0] = (byte) (rand & 0xFF);
                randb[1] = (byte) ((rand >> 8) & 0xFF);
                randb[2] = (byte) ((rand >> 16) & 0xFF);
                randb[3] = (byte) ((rand >> 32) & 0xFF);
                
                Checksum checksum = new CRC32();
                
                checksum.update(randb, 0, randb.length);
                checksum.update(idb, 0, idb.length);
                // The checksum covers randb, idb, addrb and timeb in that order, which is the same
                // order as the hex prefix; isUIDValid depends on this.
                checksum.update(addrb, 0, addrb.length);
                checksum.update(timeb, 0, timeb.length);
                
                long val = checksum.getValue();
                
                StringBuffer prefix = new StringBuffer();
		prefix.append(hexEncode(randb));
		prefix.append(hexEncode(idb));
		prefix.append(hexEncode(addrb));
		prefix.append(hexEncode(timeb));
		prefix.append(String.format("%08x", val));
                
                return prefix.toString();
            
        }catch(Exception e){
            debug.exception(3, e);
            return null;
        }
    }
    
    public static java.util.Set<Proxy> guessProxies() {
        
        // The list of discoverers is built lazily and only once; Windows also tries IE. The static
        // field has no lock and is public.
        if(discoveries == null) {
            String OSName = System.getProperty("os.name");
            if(OSName != null && OSName.toLowerCase().contains("windows")) {
                discoveries = new ProxyDiscovery[]{
                                new SystemProxyDiscovery(),
                                new IEProxyDiscovery(), 
                                new MozillaProxyDiscovery(),
                                new OperaProxyDiscovery()};
            } else {
               discoveries = new ProxyDiscovery[]{
                                new SystemProxyDiscovery(),
                                new MozillaProxyDiscovery(),
                                new OperaProxyDiscovery()};
            }
        }
        // The HashSet removes proxies that several sources report with equal values.
        Set<Proxy> proxies = new HashSet<Proxy>(); 
        if(discoveries != null) {
            for(ProxyDiscovery discovery : discoveries) {
                Proxy proxy = discovery.getProxy();
                if(proxy != null) {
                   boolean res = proxies.add(proxy);
                   if(!res) {
                       debug.println(3, "Proxy {0} already in the set.", proxy);
                   }
                }
            }
        }
        return proxies;
    }
    
    /**
     * A UID is valid when it has exactly 40 characters, 32 hex characters for 16 bytes plus 8
     * characters of CRC, padded with leading zeros to 8 characters.
     */
    public static boolean isUIDValid(String ius) {
        if(ius == null || ius.length() != 40) {
            debug.println(3, "UID is invalid (null or incorrect length) !");
            return false;
        }
        String crc = ius.substring(32);
        ius = ius.substring(0, 32);
        byte[] data = new byte[16];
        int ptr = 0;
        for(int i=0; i<31; i += 2) {
            // A character that is not a hex digit throws NumberFormatException, which reaches the
            // caller.
            data[ptr++] = 
                (byte)Integer.parseInt(ius.substring(i, i+2), 16);
        }
        Checksum cs = new CRC32();
        cs.update(data, 0, data.length);
        boolean res =  
            String.format("%08x", cs.getValue()).equalsIgnoreCase(crc);
        if(!res) {
            debug.println(3, "UID failed crc checksum!");
        }
        return res;
    }
    
    public static String hexEncode(byte[] data) {
            StringBuffer stringBuffer = new StringBuffer();
            char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', 
                          '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            for (int i=0; i<data.length; i++) {
                int temp = data[i];
                // The sign-extended int is masked before use, so negative bytes still give two
                // digits; for example, -1 becomes "ff".
                stringBuffer.append(hex[(temp & 0xf0) >> 4]);
                stringBuffer.append(hex[temp & 0xf]);
            }
            return stringBuffer.toString();
    }
    
}
