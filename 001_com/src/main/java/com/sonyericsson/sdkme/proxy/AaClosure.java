package com.sonyericsson.sdkme.proxy;

/**
 * Counts a signal as received and stops the socket bridge.
 */
final class AaClosure implements BridgeListener {

	private final SocketBridge bridge;

	AaClosure(SocketBridge bridge){
		this.bridge = bridge;
	}

	public void onSignal(int signal) {
		bridge.addReceivedBytes( signal );
		bridge.stop();
	}

}
