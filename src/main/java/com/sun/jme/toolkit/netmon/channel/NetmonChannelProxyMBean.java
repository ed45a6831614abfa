package com.sun.jme.toolkit.netmon.channel;

/**
 * This class serves as one of possible interfaces for controlling NetMonitor as MBean
 */
public interface NetmonChannelProxyMBean extends ChannelProxyApi {
    
}
