package com.sun.kvem.midp.io.j2se.wma.client;

/**
 * <b>For internal use only. Not intended for external consumption.</B>
 * <p>
 * The <code>PhoneNumberNotAvailableException</code> is thrown to
 * indicate that a phone number that is currently not available was
 * requested.  If possible, an alternate phone number is suggested
 * which is available for use.
 * <p>
 *
 */
@SuppressWarnings({"JavadocReference"})
public class PhoneNumberNotAvailableException extends Exception {

    /**
     * The requestedNumber is the phone number that was requested
     * and not available.
     */
    protected String requestedNumber;

    /**
     * suggestedNumber is a suggested alternate phone number
     * if available.  If not available, this field will be null.
     */
    protected String suggestedNumber;

    /**
     * Constructs a PhoneNumberNotAvailableException.
     *
     * @param requestedNumber a phone number which is not currently available for use.
     * @param suggestedNumber a suggested alternative phone number, if an alternative
     *          is available, null Otherwise.
     */
    protected PhoneNumberNotAvailableException(String requestedNumber, String suggestedNumber) {
        // The requested and suggested numbers are joined into the message text as they are given,
        // so a null suggestion appears in the text as the word null.
        super("The requested phone number " + requestedNumber + " is not available. The phone number " +
                suggestedNumber + "is a suggested number that is currently available.");
        // The two numbers are also kept as fields, so callers such as WMAClientBridge can read the
        // requested number without parsing the message.
        this.requestedNumber = requestedNumber;
        this.suggestedNumber = suggestedNumber;
    }

    /**
     * Returns the requested phone number passed to the constructor that is not available
     * for use.
     *
     * @return the requested phone number that is not available.
     */
    public String getRequestedNumber() {
        return requestedNumber;
    }

    /**
     * Returns a suggested alternate phone number that is available for use or null
     * if there is no such phone number available.
     *
     * @return a suggested alternative phone number, if an alternative
     *          is available, null Otherwise.
     */
    public String getSuggestedNumber() {
        // Inside this package the only caller passes the server reply minus its first three
        // characters, so this is never null there.
        return suggestedNumber;
    }
}
