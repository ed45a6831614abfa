/*
 * Overrides the per-message step of WMAClient.receive, so that a reassembled message whose
 * Content-Type header is multipart goes to MultipartMessage to collect its remaining data instead
 * of being rejected.
 */
package com.sun.kvem.midp.io.j2se.wma.client;

import com.sun.kvem.midp.io.j2se.wma.Message;
import com.sun.kvem.midp.io.j2se.wma.MultipartMessage;
import com.sun.kvem.midp.io.j2se.wma.WMAMessage;

import java.io.IOException;

/**
 * A WMA 2.0 specific wma client.
 */

public class WMA20Client extends WMAClient {
    protected WMA20Client() {
    }

    protected WMAMessage receive(Message firstFragment) throws IOException {
        String ct = firstFragment.getUnderlyingRecord().getHeader("Content-Type");
        if (ct.equals("multipart")) {
            return MultipartMessage._receiveMoreData(firstFragment);
        }
        // Any other content type is returned unchanged as the complete message.
        return firstFragment;
    }
}
