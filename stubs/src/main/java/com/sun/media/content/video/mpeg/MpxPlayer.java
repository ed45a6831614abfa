/*
 * Stand-in for JMF's native MPEG player (com.sun.media.content.video.mpeg.MpxPlayer, part of JMF's platform
 * performance packs, not of the served cross-platform jar): a JMF player for the given MPEG file on JMF's own
 * generic playback engine, which plays the data source the caller sets and renders with JMF's own renderers.
 */
package com.sun.media.content.video.mpeg;

import javax.media.renderer.VideoRenderer;

public class MpxPlayer extends com.sun.media.MediaPlayer {
    public MpxPlayer(String fileName, VideoRenderer renderer) {
    }
}
