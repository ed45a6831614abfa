/*
 * Joins two event-manager MBean interfaces into the one EventBridge implements, adding no methods.
 */
package com.sun.kvem.cdc;

import com.sun.jme.emulator.events.GenericEventManagerMBean;
import com.sun.jme.emulator.events.spi.EventManagerSpiMBean;

public interface EventBridgeMBean extends EventManagerSpiMBean, GenericEventManagerMBean {}
