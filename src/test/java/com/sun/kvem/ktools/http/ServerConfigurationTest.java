/*
 * Checks which port each server configuration takes from the same arguments: the plain one takes
 * -port and the secure one -https_port. Without -https_port, the secure one reports
 * NO_PORT_ASSIGNED instead of falling back to -port.
 */
package com.sun.kvem.ktools.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ServerConfigurationTest {

    private static final String[] ARGS = {"-port", "8080", "-https_port", "8443"};

    @Test
    void thePlainServerTakesThePortAndTheSecureServerTheHttpsPort() {
        assertEquals(8080, ServerConfiguration.parseFromArgsArray(ARGS).getPort());
        assertEquals(8443, SecureServerConfiguration.parseFromArgsArray(ARGS).getPort());
    }

    @Test
    void theSecureServerWithoutAnHttpsPortTakesAFreePortNotThePlainOne() {
        assertEquals(ServerConfiguration.NO_PORT_ASSIGNED,
                SecureServerConfiguration.parseFromArgsArray(new String[] {"-port", "8080"}).getPort());
    }
}
