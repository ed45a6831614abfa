/*
 * Checks that EMBitmapFont treats a character above 255 as '?', both when measuring and when
 * drawing. It builds a blank 512×8 font image with one offset per code and draws "1 €" onto a
 * small canvas.
 */
package com.sun.kvem;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;
import javax.imageio.ImageIO;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EMBitmapFontTest {

    @Test
    void aCharacterAbove255IsMeasuredAndDrawnAsAQuestionMark(@TempDir File dir) throws Exception {
        File image = new File(dir, "font.png");
        ImageIO.write(new BufferedImage(512, 8, BufferedImage.TYPE_INT_RGB), "png", image);
        Properties props = new Properties();
        props.setProperty(Device.FONT_IMAGE, image.getPath());
        for (int i = 0; i <= 256; i++) {
            // Codes 0 to 256 get offsets 0, 2, 4 … 512, so neighbouring glyphs sit 2 pixels apart
            // in the image.
            props.setProperty(Device.FONT_ASCII_PREFIX + i, String.valueOf(i * 2));
        }
        props.setProperty(Device.FONT_HEIGHT, "8");
        props.setProperty(Device.FONT_ASCENT, "6");
        props.setProperty(Device.FONT_DESCENT, "2");
        props.setProperty(Device.FONT_LEADING, "0");
        EMBitmapFont font = new EMBitmapFont(props, new JPanel());
        BufferedImage canvas = new BufferedImage(20, 8, BufferedImage.TYPE_INT_RGB);

        assertEquals(font.stringWidth("1 ?"), font.stringWidth("1 \u20ac"));
        // Three glyphs, the euro drawn as '?', give bounds 6 pixels wide.
        assertEquals(6, font.drawString(canvas.getGraphics(), "1 \u20ac", 0, 0).width);
    }
}
