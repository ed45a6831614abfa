/*
 * Checked exception carrying a message, whose message and string forms defer to an optional nested
 * exception in field a.
 */
package org.xml.sax;

@SuppressWarnings("serial")
public class d extends Exception {

    private Exception a = null;

    public d(String message) {
        super(message);
    }


    @Override
    public final String getMessage() {
        String message = super.getMessage();

        // Uses the nested exception's message only when this one has none and a nested exception
        // is present.
        if (message == null && a != null) {
            return a.getMessage();
        }

        return message;
    }

    @Override
    public final String toString() {
        // Uses the nested exception's string form when one is held, else the default Throwable
        // form.
        if (a != null) {
            return a.toString();
        }
        return super.toString();
    }


}
