package com.sonyericsson.sdkme.proxy;

/**
 * Counts a signal as sent and flushes the socket bridge.
 */
final class AaClosure2 implements BridgeListener {

	private final SocketBridge bridge;

	AaClosure2(SocketBridge bridge){
		this.bridge = bridge;
	}

	public void onSignal(int signal) {
		bridge.addSentBytes( signal );
		bridge.flush();
	}

}
