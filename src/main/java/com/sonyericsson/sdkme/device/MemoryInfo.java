package com.sonyericsson.sdkme.device;

/**
 * Free and total bytes of the phone's heap or storage, from the memory and storage commands.
 */
public final class MemoryInfo {

    private final long free;

    private final long total;

    /**
     * Stores both values as given, without checking them against each other.
     */
    public MemoryInfo(long free, long total) {
        this.free = free;
        this.total = total;
    }
}
