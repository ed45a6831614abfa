package com.sun.kvem.midp;

import com.sun.jme.emulator.events.GenericEventManagerMBean;
import com.sun.jme.emulator.events.spi.EventManagerSpiMBean;

/**
 * KVEM specific MBean for managing the bridge.
 *
 */
public interface EventBridgeMBean extends EventManagerSpiMBean, GenericEventManagerMBean {

}
