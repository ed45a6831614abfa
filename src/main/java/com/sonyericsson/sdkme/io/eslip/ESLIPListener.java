package com.sonyericsson.sdkme.io.eslip;

/**
 * Told by an ESLIPConnection when the port's signals or an IO error show that the phone is gone.
 */
public interface ESLIPListener {

    /**
     * Takes no arguments, so the listener learns only that the link is lost, not why.
     */
    void onConnectionLost();
}
