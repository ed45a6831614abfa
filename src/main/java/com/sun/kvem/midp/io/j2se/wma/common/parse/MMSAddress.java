package com.sun.kvem.midp.io.j2se.wma.common.parse;

/**
 * A parsed MMS address: <code>mms://</code> followed by a device address
 * (phone number, e-mail, IPv4 or IPv6 address, or short code) and an
 * optional <code>:application-ID</code>, or by the application ID alone
 * (<code>mms://:application-ID</code>).
 */
public class MMSAddress {

    /** The address is not well formed. */
    public static final int INVALID = -1;
    public static final int EMAIL = 0;
    public static final int PHONE_NUMBER = 1;
    public static final int IPV4 = 2;
    public static final int IPV6 = 3;
    public static final int SHORT_CODE = 4;
    /** An SMS (<code>sms://</code>) address, not an MMS address. */
    public static final int SMS = 5;
    /** No device part: the application ID alone. */
    public static final int APPLICATION_ID = 6;

    /** One of the types above. */
    public int type;
    /** The device part, or null if there is none. */
    public String address;
    /** The application ID, or null if there is none. */
    public String appId;

    private MMSAddress(int type, String address, String appId) {
        this.type = type;
        this.address = address;
        this.appId = appId;
    }

    /**
     * Parses an address.
     *
     * @return the parsed address (of type INVALID if it is not well formed),
     *         or null if the string is null or is neither an mms:// nor an
     *         sms:// address
     */
    public static MMSAddress getParsedMMSAddress(String s) {
        if (s == null) {
            return null;
        }
        if (s.startsWith("sms://")) {
            return new MMSAddress(SMS, s.substring(6), null);
        }
        if (!s.startsWith("mms://")) {
            return null;
        }
        String rest = s.substring(6);

        int type;
        String device;
        String appId = null;
        // the eight groups of an IPv6 address hold seven colons of their own
        int colon = isIPv6(rest) ? nthIndexOf(rest, ':', 8) : rest.indexOf(':');
        if (colon == -1) {
            device = rest;
        } else {
            device = rest.substring(0, colon);
            appId = rest.substring(colon + 1);
            if (appId.length() == 0) {
                appId = null;
            } else if (!isApplicationID(appId)) {
                return new MMSAddress(INVALID, null, null);
            }
        }

        if (device.length() == 0) {
            type = (appId == null) ? INVALID : APPLICATION_ID;
            device = null;
        } else if (isIPv6(rest)) {
            type = IPV6;
        } else if (device.indexOf('@') > 0 && device.indexOf('@') < device.length() - 1) {
            type = EMAIL;
        } else if (device.matches("\\+?[0-9]+")) {
            type = PHONE_NUMBER;
        } else if (device.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            type = IPV4;
        } else if (device.matches("[A-Za-z0-9]+")) {
            type = SHORT_CODE;
        } else {
            type = INVALID;
        }
        return new MMSAddress(type, device, appId);
    }

    private static boolean isApplicationID(String id) {
        return id.matches("[A-Za-z0-9._]+");
    }

    private static boolean isIPv6(String rest) {
        // Only the full eight-group form matches. An address shortened with "::" is not recognised
        // here and is split at its first colon.
        return rest.matches("[0-9A-Fa-f]{1,4}(:[0-9A-Fa-f]{1,4}){7}(:.*)?");
    }

    /**
     * Returns the index of the nth occurrence of c, or -1 if there are fewer. For
     * "1:2:3:4:5:6:7:8:app" with n 8, it is the colon before "app".
     */
    private static int nthIndexOf(String s, char c, int n) {
        int index = -1;
        for (int i = 0; i < n; i++) {
            index = s.indexOf(c, index + 1);
            if (index == -1) {
                return -1;
            }
        }
        return index;
    }
}
