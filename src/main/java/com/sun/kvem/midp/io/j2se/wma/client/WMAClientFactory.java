package com.sun.kvem.midp.io.j2se.wma.client;

/**
 * WMAClientFactory is used to create a new WMA Client.  Any
 * WMA related superclasses and factory specifics are hidden from
 * the rest of the world.
 */

public class WMAClientFactory {

    /**
     * Creates a new WMAClient of the same flavor as the runtime.
     * In a WMA 2.0 implementation, this will be a WMA20Client.
     * The returned WMAClient instance has already been initialized
     * with the given phone number and client type.
     * @see WMAClient#init
     * @param phoneNumber the phone number.
     * @param clientType  the client type, one of {@link WMAClient#SEND_ONLY},
     *                    {@link WMAClient#RECEIVE_ONLY} or {@link WMAClient#SEND_AND_RECEIVE}.
     */
    public static WMAClient newWMAClient(String phoneNumber, int clientType) {
        // The client class is chosen by whether the WMA 2.0 message classes are on the classpath.
        String wmaClientClass = isWma20()
            ? "com.sun.kvem.midp.io.j2se.wma.client.WMA20Client"
            : "com.sun.kvem.midp.io.j2se.wma.client.WMAClient";

        try {
            // The protected no-arg constructors are reachable because this factory is in the same
            // package.
            WMAClient client = (WMAClient) Class.forName(wmaClientClass).newInstance();
            client.init(phoneNumber, clientType);
            return client;
        }
        catch (Exception e) {
            // Runtime failures, including the gateway IllegalArgumentException from init, pass
            // through; other failures surface as RuntimeException.
            throw (e instanceof RuntimeException)
                ? (RuntimeException) e
                : new RuntimeException(e.getMessage(), e);
        }
    }

    private static boolean isWma20() {
        try {
            // The presence of MultipartMessage marks a WMA 2.0 runtime.
            Class.forName("com.sun.kvem.midp.io.j2se.wma.MultipartMessage");
            return true;
        }
        catch (ClassNotFoundException e) {
            return false;
        }
    }
}
