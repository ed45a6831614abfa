/*
 * Declares the playback operations MediaPlayer forwards to, covering loading from bytes or a URL
 * with an extension, start, stop and resume, time, rate and volume.
 */
package com.sun.mmedia;

public interface Player {

    void init(byte[] data, String extension) throws MediaException;

    void init(String url, String extension) throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    /**
     * MediaPlayer also hides its wrapper after calling this.
     */
    void close() throws MediaException;

    void setMediaTime(long mediaTime) throws MediaException;

    long getMediaTime() throws MediaException;

    long getDuration() throws MediaException;

    void setRate(long rate) throws com.sun.mmedia.MediaException;

    long getRate() throws com.sun.mmedia.MediaException;

    void setVolume(long volume) throws com.sun.mmedia.MediaException;

    long getVolume() throws com.sun.mmedia.MediaException;

    void resume() throws MediaException;

    boolean isStopped();
}
