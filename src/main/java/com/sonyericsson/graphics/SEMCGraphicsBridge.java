package com.sonyericsson.graphics;

import com.sun.kvem.midp.GraphicsBridge;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Graphics bridge for the Sony Ericsson emulator.
 *
 * Note: When drawing to or reading from the screen surface, the display
 * lies at an offset within the face image, so both drawRGB() and getRGB()
 * must take this into account.
 *
 * If the current screen mode is *not* full screen, the draw point in
 * drawRGB() is offset with the display position in the face, and the
 * source point in getRGB() is offset with the same point.
 */
public class SEMCGraphicsBridge extends GraphicsBridge {

    /**
     * Draw RGB. 
     * 
     * @param surfaceId Surface (id) to draw on.
     * @param offset Offset value in array rgbData at which the first pixel is
     * read (passed to java.awt.image.BufferedImage#setRGB)
     * @param scanlength Scanlength value passed to java.awt.image.BufferedImage#setRGB
     */
    public static void drawRGB(int dx, int dy, short[]currentClip, int surfaceId,
                int[] rgbData, int offset, int scanlength, int srcClipX, int srcClipY,
                int srcClipWidth, int srcClipHeight) {

        Object scratchImage = null;
        BufferedImage image;

        if (surfaceId == 0) {
            image = screen.getFaceImage();
        } else {
            image = getImage(surfaceId);
        }

        if (image == null) {
            return;
        }

        // CLEAR CURRENT CLIP
        
        Rectangle b = null;
        short ox = 0;
        short oy = 0;

        // normal screen mode, need offset point for clip
        if (surfaceId == 0 && !fullScreen) {
            b = screen.getDisplayBoundsInFaceInPixels();
            ox = (short)b.getX();
            oy = (short)b.getY();
        }

        // no clip, set clip to image bounds
        short clipX, clipY, clipW, clipH;
        if (currentClip == null) {
            if (surfaceId == 0 && !fullScreen) {
                clipX = 0;
                clipY = 0;
                clipW = (short)b.getWidth();
                clipH = (short)b.getHeight();
            } else {
                clipX = 0;
                clipY = 0;
                clipW = (short)image.getWidth();
                clipH = (short)image.getHeight();
            }
        } else {
            clipX = currentClip[0];
            clipY = currentClip[1];
            clipW = currentClip[2];
            clipH = currentClip[3];
            // A negative clip origin is moved to 0 and the width or height shrinks by the same
            // amount, e.g. x -4 with width 20 becomes x 0 with width 16.
            if (clipX < 0) {
                clipW += clipX;
                clipX = 0;
            }
            if (clipY < 0) {
                clipH += clipY;
                clipY = 0;
            }
        }

        // CLIP RGB DATA ACCORDING TO CLEAR CURRENT CLIP

        // Clip changes
        int actOffset   = offset;
        int actScanlength = scanlength;
        int actDx       = srcClipX;
        int actDy       = srcClipY;
        int actWidth    = srcClipWidth;
        int actHeight   = srcClipHeight;

        if (srcClipX < clipX) {
            actOffset   += clipX - srcClipX;
            actWidth    -= clipX - srcClipX;
            actDx       =  clipX;
        }
        if (srcClipY < clipY) {
            // Skipping rows moves the offset by whole scanlines; starting 3 rows above the clip
            // with scanlength 100 adds 300.
            actOffset   += (clipY - srcClipY) * scanlength;
            actHeight   -= clipY - srcClipY;
            actDy       =  clipY;
        }
        if (actWidth > 0 && actHeight > 0) {
            if (actDx + actWidth > clipX + clipW) {
                actWidth = clipX + clipW - actDx;
            }
            if (actDy + actHeight > clipY + clipH) {
                actHeight = clipY + clipH - actDy;
            }

            // ADD OFFSET POINT TO DRAW POINT
            actDx += ox;
            actDy += oy;

            // CLIP TO IMAGE
            if (actDx + actWidth > image.getWidth()) {
                actWidth = image.getWidth() - actDx;
            }
            if (actDy + actHeight > image.getHeight()) {
                actHeight = image.getHeight() - actDy;
            }
            // Checked again because clipping to the image can leave nothing to draw, and setRGB
            // must not get a zero or negative size.
            if (actWidth > 0 && actHeight > 0) {
                image.setRGB(actDx, actDy, actWidth, actHeight, rgbData, actOffset, actScanlength);            
            }
        }
    }

    /**
     * Get RGB. 
     * 
     * @param surfaceId Surface (id) to read from.
     * @param scanlength Scanlength value passed to java.awt.image.BufferedImage#getRGB
     */
    public static int[] getRGB(int surfaceId, int scanlength, int srcClipX,
            int srcClipY, int srcClipWidth, int srcClipHeight) {

        Object scratchImage = null;
        BufferedImage image;

        int[] rgbData = null;

        if (surfaceId == 0) {
            image = screen.getFaceImage();

            if (!fullScreen) {
                Rectangle b = screen.getDisplayBoundsInFaceInPixels();
                // The buffer is sized from the requested height before that height is clipped to
                // the display, so it can be larger than what is filled.
                rgbData = new int[scanlength * srcClipHeight];

                // check srcClipWidth and srcClipHeight
                int actSrcClipWidth = b.width - srcClipX;
                int actSrcClipHeight = b.height - srcClipY;

                if (srcClipWidth > actSrcClipWidth) {
                    srcClipWidth = actSrcClipWidth;
                }
                if (srcClipHeight > actSrcClipHeight) {
                    srcClipHeight = actSrcClipHeight;
                }
    
                // Add offset point
                srcClipX += b.x;
                srcClipY += b.y;


            }
        } else {
            image = getImage(surfaceId);
        }

        // In full screen or for other surfaces rgbData is null, so getRGB allocates the array
        // itself.
        return image.getRGB(srcClipX, srcClipY, srcClipWidth, srcClipHeight, rgbData, 0, scanlength);        
    }

}
