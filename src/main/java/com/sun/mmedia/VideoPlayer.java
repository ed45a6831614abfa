/*
 * Adds the frame-level and image operations that MediaPlayer reaches by casting.
 */
package com.sun.mmedia;

import java.awt.image.ImageProducer;

public interface VideoPlayer extends Player {

    ImageProducer getImageProducer();

    public int getResourceWidth();

    public int getResourceHeight();

    long mapFrameToTime(int frame);

    int mapTimeToFrame(long time);

    int skip(int frames) throws com.sun.mmedia.MediaException;

    int seek(int frame) throws com.sun.mmedia.MediaException;
}
