/*
 * Classifies a Bluetooth stream chunk by the scheme prefix of its connection URL, falling back to
 * a generic bluetooth type that is also the default type.
 */
package com.sun.kvem.netmon.bluetooth;

import com.sun.kvem.netmon.stream.StreamChunk;

public class BluetoothStreamChunk extends StreamChunk {

    private static final String[] MSG_TYPES = {
        "btspp", "btl2cap", "btgoep"
    };

    final static private String SOCKET_MSG_TYPE = "bluetooth";

    public BluetoothStreamChunk() {
        super();
    }

    /**
     * See {@link MsgTreeNode#getType}.
     */
    public String getType() {
        String url = getURL();
        if (url != null) {
            for (int i=0; i<MSG_TYPES.length; i++) {
                if (url.startsWith(MSG_TYPES[i])) {
                    return MSG_TYPES[i];
                }
            }
        }
        return SOCKET_MSG_TYPE;
    }

    /**
     * See {@link MsgTreeNode#getDefaultType}.
     */
    public String getDefaultType() {
        // Returned regardless of URL.
        return SOCKET_MSG_TYPE;
    }

}
