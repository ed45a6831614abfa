package com.sonyericsson.sdkme.tools;

/**
 * Told the progress and the result of a command sent asynchronously to the proxy
 * (ProxyClient.sendCommandAsync through AsyncCommandWriter).
 */
public interface StatusListener {

    /** Progress in percent, or -1 when the transfer failed. */
    void setProgress(int percent);

    /**
     * A status text for display; TransferStatus ignores it, so a caller polling that class never
     * sees it.
     */
    void setMessage(String message);

    /** The phone's reply. */
    void setResult(XmlElement result);

    boolean isCancelled();
}
