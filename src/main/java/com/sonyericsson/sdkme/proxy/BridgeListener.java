package com.sonyericsson.sdkme.proxy;

/**
 * Single-method callback that receives one int signal per call.
 */
interface BridgeListener {
  void onSignal(int signal);
}
