package com.sun.mmedia;

import java.awt.image.ImageProducer;

/**
 * Adds frame images, native size, frame/time mapping and frame stepping.
 */
public interface VideoPlayer extends Player {

    ImageProducer getImageProducer();

    public int getResourceWidth();

    public int getResourceHeight();

    long mapFrameToTime(int i);

    int mapTimeToFrame(long l);

    int skip(int d) throws com.sun.mmedia.MediaException;

    int seek(int val) throws com.sun.mmedia.MediaException;
}
