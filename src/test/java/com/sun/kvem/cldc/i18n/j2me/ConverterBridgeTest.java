/*
 * Checks that decoding streams opened from several threads at once are all registered. Four
 * threads open 5000 streams each under disjoint ids; afterwards each of the 20000 ids must decode
 * 'a' and is closed, so a registration lost to a race fails.
 */
package com.sun.kvem.cldc.i18n.j2me;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConverterBridgeTest {

    @Test
    void streamsOpenedOnSeveralThreadsAtOnceAllDecode() throws Exception {
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Thread t covers ids t×5000 to t×5000+4999, e.g. thread 2 covers 10000–14999.
            int first = t * 5000;
            threads[t] = new Thread(() -> {
                for (int id = first; id < first + 5000; id++) {
                    ConverterBridge.openDecodingStream(id, "UTF-8");
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        for (int id = 0; id < threads.length * 5000; id++) {
            assertEquals('a', ConverterBridge.readCharFromStream(id, (byte) 'a'));
            ConverterBridge.closeDecodingStream(id);
        }
    }
}
