package com.sonyericsson.sdkme.proxy;

/**
 * Listener that counts a signal as sent bytes and flushes its bridge.
 */
final class YClosure implements BridgeListener {

	private final SstcpBridge bridge;

	YClosure(SstcpBridge bridge){
		this.bridge = bridge;
	}

    /**
     * Records the signal on the bridge as sent bytes and flushes the bridge.
     *
     * @param signal the signal value
     */
	@Override
	public void onSignal(int signal) {
		// Counts first, then flushes, so the count is recorded even if the flush blocks.
		bridge.addSentBytes( signal );
		bridge.flush();
	}

}
