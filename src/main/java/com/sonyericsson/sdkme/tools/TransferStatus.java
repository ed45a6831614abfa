package com.sonyericsson.sdkme.tools;

/**
 * A StatusListener that keeps the progress and result for a caller polling them, as
 * ToolAssistant.waitForInstall does.
 */
public final class TransferStatus implements StatusListener {

    /**
     * Volatile, so a polling thread sees the values written by the sender's thread. A failed
     * transfer's -1 is stored as -1.0.
     */
    private volatile double progress = 0.0;

    private volatile XmlElement result = null;

    public final void setProgress(int percent) {
        progress = percent;
    }

    public final double getProgress() {
        return progress;
    }

    public final void setMessage(String message) {
    }

    public final void setResult(XmlElement result) {
        this.result = result;
    }

    public final XmlElement getResult() {
        return result;
    }

    public final boolean isCancelled() {
        return false;
    }
}
