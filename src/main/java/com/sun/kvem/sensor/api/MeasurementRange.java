/*
 * Holds the smallest value, the largest value and the resolution of a measurement as BigDecimals,
 * all fixed at construction.
 */
package com.sun.kvem.sensor.api;

import java.math.BigDecimal;

/**
 * This class is immutable.
 */
public class MeasurementRange {

    private final BigDecimal smallest;

    private final BigDecimal largest;

    private final BigDecimal resolution;

    /**
     * BigDecimal.valueOf works from the double's canonical string form, so 0.1 stays 0.1 rather
     * than becoming its full binary expansion.
     */
    public MeasurementRange(double smallest, double largest, double resolution) {
        this.smallest = BigDecimal.valueOf(smallest);
        this.largest = BigDecimal.valueOf(largest);
        this.resolution = BigDecimal.valueOf(resolution);
    }

    public MeasurementRange(int smallest, int largest, int resolution) {
        this.smallest = BigDecimal.valueOf(smallest);
        this.largest = BigDecimal.valueOf(largest);
        this.resolution = BigDecimal.valueOf(resolution);
    }

    /**
     * Stores the given values as they are, with no check for null or for smallest not exceeding
     * largest.
     */
    public MeasurementRange(BigDecimal smallest, BigDecimal largest, BigDecimal resolution) {
        this.smallest = smallest;
        this.largest = largest;
        this.resolution = resolution;
    }

    public BigDecimal getSmallest() {
        return smallest;
    }

    public BigDecimal getLargest() {
        return largest;
    }

    public BigDecimal getResolution() {
        return resolution;
    }
}
