/*
 * Callback interface whose single method receives a ServiceRecord as a netmon update.
 */
package com.sun.kvem.jsr082.impl.bluetooth;

import com.sun.kvem.bluetooth.ServiceRecord;

public interface BTNetmonNotifier {
    void netmonUpdate(ServiceRecord sr);
}
