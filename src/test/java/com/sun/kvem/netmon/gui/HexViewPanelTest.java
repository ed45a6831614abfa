package com.sun.kvem.netmon.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** The hex view of a body: offsets, hex and text columns laid out on the graph paper grid. */
class HexViewPanelTest {

    @Test
    void showsOffsetsHexAndTextSideBySide() throws Exception {
        JPanel parent = new JPanel(new BorderLayout());
        HexViewPanel hex = new HexViewPanel();
        parent.add(hex);
        byte[] body = new byte[20];
        System.arraycopy("MIDlet-Name: A\u0001".getBytes(StandardCharsets.ISO_8859_1), 0, body, 0, 15);
        hex.show(body);
        Container center = (Container) hex.getComponent(0);
        layOut(parent, hex, center);

        // grid of 10 columns with 1-pixel gaps: offsets 1 column, hex 6, text 3
        Rectangle count = center.getComponent(0).getBounds();
        Rectangle bytes = center.getComponent(1).getBounds();
        Rectangle text = center.getComponent(2).getBounds();
        double cell = (center.getWidth() - 11) / 10.0;
        assertEquals(1, count.x);
        assertEquals(count.x + count.width + 1, bytes.x);
        assertEquals(bytes.x + bytes.width + 1, text.x);
        assertEquals(6 * cell + 5, bytes.width, 1.0);
        assertEquals(3 * cell + 2, text.width, 1.0);
        assertEquals(center.getHeight() - 2, bytes.height);

        // the resize (its event is queued behind the layout) shows as many rows as fit
        SwingUtilities.invokeAndWait(() -> { });
        String[] hexLines = ((JTextArea) center.getComponent(1)).getText().split("\n");
        assertEquals("4D 49 44 6C 65 74 2D 4E 61 6D 65 3A 20 41 01 00 ", hexLines[0]);
        assertEquals("00 00 00 00 ", hexLines[1]);
        assertEquals("MIDlet-Name: A..\n....", ((JTextArea) center.getComponent(2)).getText());
        assertEquals("0:\n10:\n", ((JTextArea) center.getComponent(0)).getText());
    }

    @Test
    void bytesArrivingAfterAnEmptyBodyAreShown() throws Exception {
        JPanel parent = new JPanel(new BorderLayout());
        HexViewPanel hex = new HexViewPanel();
        parent.add(hex);
        Container center = (Container) hex.getComponent(0);
        layOut(parent, hex, center);
        SwingUtilities.invokeAndWait(() -> { });

        // a body viewer opened before the body came: shown empty, then updated as bytes arrive
        hex.show(new byte[0]);
        hex.update("OK".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("4F 4B ", ((JTextArea) center.getComponent(1)).getText());
        assertEquals("OK", ((JTextArea) center.getComponent(2)).getText());
    }

    /** Lays the panel out 512 x 200 on the event thread, where its resize listener reads the sizes. */
    private static void layOut(JPanel parent, HexViewPanel hex, Container center) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            parent.setSize(512, 200);
            parent.doLayout();
            hex.doLayout();
            center.doLayout();
        });
    }
}
