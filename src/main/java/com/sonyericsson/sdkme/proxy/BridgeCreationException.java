package com.sonyericsson.sdkme.proxy;

/** Thrown when a bridge cannot be created. */
public final class BridgeCreationException extends Exception {
}
