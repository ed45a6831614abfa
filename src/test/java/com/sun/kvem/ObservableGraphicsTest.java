/*
 * Checks that drawing through a graphics created from an ObservableGraphics reaches the image
 * underneath and is reported to the observers in that image's coordinates, cut to the child's
 * clip.
 */
package com.sun.kvem;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ObservableGraphicsTest {

    /** The screen's display graphics is a child of the face graphics; areas come in face pixels. */
    @Test
    void drawingThroughAChildIsReportedInTheFaceClippedToTheChild() {
        BufferedImage face = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        ObservableGraphics g = new ObservableGraphics(face.createGraphics());
        List<Rectangle> areas = new ArrayList<>();
        g.addObserver((source, x, y, w, h) -> areas.add(new Rectangle(x, y, w, h)));

        // The child is offset by 10,20 and is 50 by 50, so its clip covers x 10 to 59 and y 20 to
        // 69 in the face.
        Graphics display = g.create(10, 20, 50, 50);
        display.setColor(Color.RED);
        display.fillRect(5, 5, 10, 10);
        display.fillRect(40, 40, 30, 30);

        // First fill: 5,5 plus the offset gives 15,25, size 10 by 10. Second fill: 40,40 gives
        // 50,60, and its 30 by 30 is cut by the clip edge at 60,70 to 10 by 10.
        assertEquals(List.of(new Rectangle(15, 25, 10, 10), new Rectangle(50, 60, 10, 10)), areas);
        assertEquals(Color.RED.getRGB(), face.getRGB(15, 25));
        // Pixel 61,61 lies past the child's clip, so the clipped fill never reached it and it
        // keeps the new image's black.
        assertEquals(Color.BLACK.getRGB(), face.getRGB(61, 61));
    }
}
