package com.sonyericsson.sdkme.proxy;

/**
 * Listener that counts a signal as received bytes and then stops its bridge.
 */
final class YClosure2 implements BridgeListener {

	private final SstcpBridge bridge;

	YClosure2(SstcpBridge bridge){
		this.bridge = bridge;
	}

    /**
     * Records the signal on the bridge as received bytes and stops the bridge.
     *
     * @param signal the signal value
     */
	@Override
	public void onSignal(int signal) {
		// Counted before stopping so the last value is not lost.
		bridge.addReceivedBytes( signal );
		bridge.stop();
	}

}
