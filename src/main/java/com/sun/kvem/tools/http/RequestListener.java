package com.sun.kvem.tools.http;

/**
 * Each notifyResponse call refers to the request reported by the most recent notifyRequest.
 */
public interface RequestListener {

	/**
	 * Notifies some interested listener about a request sent to the server
	 * @param data holds the unformated request data.
	 */
	void notifyRequest(String data);
	
	/**
	 * Notifies some interested listener about the response to the last request
	 * @param data holds the response message.
	 */
	void notifyResponse(String data);
}
