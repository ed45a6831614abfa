package com.sonyericsson.sdkme.proxy;

/**
 * Single-method callback that receives the byte count of each copied chunk.
 */
interface BridgeListener {
  void onBytesCopied(int count);
}
