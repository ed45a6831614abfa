/*
 * Keeps up to a fixed number of distinct address strings in a ring, skipping duplicates and, once
 * full, overwriting the oldest entry.
 */
package com.sun.j2se.io.gcf.irdaobex;

final class DeviceCache {
    private static final boolean DEBUG = false;

    private static final String cn = "DeviceCache";

    private String[] cache;

    private int size = 0;
    private int free_index = 0;

    DeviceCache(int capacity) {
        cache = new String[capacity];
    }

    // Returns the cache array itself when it is full,
    // otherwise a copy holding only the filled entries
    String[] getCachedDevices() {
        if (size == cache.length) {
            return cache;
        }
        String tmp[] = new String[size];
        System.arraycopy(cache, 0, tmp, 0, size);
        return tmp;
    }

    void addToCache(String addr) {
        if (contains(addr)) {
            return;
        }
        // With capacity 2, adding A, B, C stores C over A at index 0, leaving free_index at 1 and
        // size at 2.
        cache[free_index] =  addr;
        if (size < cache.length) {
            size++;
        }
        free_index++;
        if (free_index == cache.length) {
            free_index = 0;
        }
    }

    boolean contains(String addr) {
        // Only the first size slots are scanned, so unfilled null slots are never compared.
        for(int i=0; i<size; i++) {
            if (cache[i].equals(addr)) {
                return true;
            }
        }
        return false;
    }

}
