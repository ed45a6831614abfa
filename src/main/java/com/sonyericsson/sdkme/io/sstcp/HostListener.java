package com.sonyericsson.sdkme.io.sstcp;

public interface HostListener {

	/**
	 * The notification call when communication with the host has been
	 * established.
	 * 
	 * @param controller
	 *            controller of the link to the host
	 */
	void onHostReady(SerialSocketController controller);

}
