package com.sun.kvem.mma;

import javax.media.Time;

/**
 * Provides a Time object whose value can be set.
 */

class SettableTime extends Time {
	SettableTime(long t) {
		super(t);
	}
	void set(long t) {	// package access.
		// Changes this Time in place, so every holder of the object sees the new value.
		nanoseconds = t;
	}
	
}
