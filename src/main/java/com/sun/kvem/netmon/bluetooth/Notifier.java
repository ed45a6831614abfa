package com.sun.kvem.netmon.bluetooth;

import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgTreeNode;

import java.util.Properties;

/**
 * A Bluetooth notifier message shown by netmon, whose service record can be replaced after it is
 * created.
 */
public interface Notifier extends DisplayableMsg {

    public void updateServiceRecord(ServiceRecord record);

    public void setProperties(Properties props);

    public void setGroup(long group);

    public void fireMsgUpdateEvent(MsgTreeNode source, boolean createPanel);

    /**
     * Returns the title 
     * @return title
     */
    public String getTitle();

    /**
     * Returns the service record
     * @return the service record 
     */
    public ServiceRecord getServiceRecord();

    public void setEndDateAndComplete();
}
