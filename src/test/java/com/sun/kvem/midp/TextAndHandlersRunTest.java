package com.sun.kvem.midp;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.EmulatorRun;
import com.sun.kvem.Screen;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * A run of the default device with the device VM stand-in, in the chosen MIDlet's form: the text
 * editor (and its password area) the device asks for, the command menu of the command handler and
 * the popup choice group.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TextAndHandlersRunTest {

    // The stand-in's form rows (face y) below the title: Text, Password, MIDlet; the menu and
    // status line colors
    static final int DISPLAY_Y = 12, SELECTED = 0x000080, MENU = 14408703 & 0xFFFFFF, STATUS = 0x606060;

    EmulatorRun run;
    JComponent device;

    @BeforeAll
    void start(@TempDir File dir) throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        File jad = EmulatorRun.writeSuite(dir, "Form Suite", "First, , a.First", "Second, , a.Second");
        run = new EmulatorRun("DefaultColorPhone", new String[] {"-descriptor", jad.getPath()}, null);
        device = run.device();
        assertTrue(EmulatorRun.waitFor(() -> "Launch".equals(Screen.getInstance().getSoftButtonLabel(1))));
        key(KeyEvent.VK_ENTER);
        // the device sets the form's commands, plays the MIDlet's tone, then draws the form into
        // the face image row by row, the status line (the key, gray) last
        assertTrue(EmulatorRun.waitFor(() -> "Edit".equals(Screen.getInstance().getSoftButtonLabel(1))
                                             && statusShown()), "the MIDlet's form is shown");
    }

    @AfterAll
    void end() throws Exception {
        Frame frame = EmulatorRun.frame("DefaultColorPhone");
        if (frame != null) {
            EmulatorRun.close(frame);
        }
    }

    void key(int code) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
                device.dispatchEvent(new KeyEvent(device, id, System.currentTimeMillis(), 0, code,
                                                  KeyEvent.CHAR_UNDEFINED));
            }
        });
    }

    /** Whether the status line's text shows. */
    static boolean statusShown() {
        for (int y = DISPLAY_Y; y < 218; y++) {
            for (int x = 0; x < 180; x++) {
                if (EmulatorRun.face(x, y) == STATUS) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first face row of the focused form item. */
    static int focusedRow() {
        for (int y = DISPLAY_Y + 20; y < 220; y++) {
            if (EmulatorRun.face(90, y) == SELECTED) {
                return y;
            }
        }
        return -1;
    }

    /** White (text) pixels in the face row band starting at y. */
    static int whitePixels(int y) {
        int n = 0;
        for (int dy = 1; dy < 12; dy++) {
            for (int x = 0; x < 180; x++) {
                n += EmulatorRun.face(x, y + dy) == 0xFFFFFF ? 1 : 0;
            }
        }
        return n;
    }

    /** The text area of the editor shown over the screen, or null. */
    static JTextArea editor() {
        Container parent = Screen.getInstance().getComponent().getParent();
        for (Component c : parent.getComponents()) {
            if (c instanceof JScrollPane && c.isVisible()) {
                return (JTextArea) ((JScrollPane) c).getViewport().getView();
            }
        }
        return null;
    }

    /** Asks for the focused field's text input, types the text and saves it with Enter. */
    JTextArea edit(String text) throws Exception {
        key(KeyEvent.VK_ENTER);
        assertTrue(EmulatorRun.waitFor(() -> editor() != null), "the text editor opened");
        JTextArea area = editor();
        SwingUtilities.invokeAndWait(() -> {
            area.setText(text);
            area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                            0, KeyEvent.VK_ENTER, '\n'));
        });
        assertTrue(EmulatorRun.waitFor(() -> editor() == null), "Enter closed the editor");
        return area;
    }

    @Test
    @Order(1)
    void typedTextGoesBackToTheDevice() throws Exception {
        int row = focusedRow();
        int before = whitePixels(row);
        JTextArea area = edit("Hello there");
        assertFalse(area instanceof PasswordArea);
        // the device draws its form again each second (the sensor readings), first all white, which
        // would count as text: the row counts once it shows the focus again
        assertTrue(EmulatorRun.waitFor(() -> focusedRow() == row && whitePixels(row) > before + 20),
                   "the field shows it");
    }

    @Test
    @Order(2)
    void passwordFieldIsEditedInAPasswordArea() throws Exception {
        int text = focusedRow();
        key(KeyEvent.VK_DOWN);
        assertTrue(EmulatorRun.waitFor(() -> focusedRow() > text && statusShown()));
        int row = focusedRow();
        int before = whitePixels(row);
        JTextArea area = edit("secret");
        assertTrue(area instanceof PasswordArea);
        assertEquals("secret", area.getText());
        assertTrue(EmulatorRun.waitFor(() -> focusedRow() == row && whitePixels(row) > before + 10),
                   "echo characters shown");
    }

    static boolean menuShown() {
        for (int y = DISPLAY_Y; y < 218; y += 2) {
            if (EmulatorRun.face(170, y) == MENU) {
                return true;
            }
        }
        return false;
    }

    @Test
    @Order(3)
    void commandMenuOpensOnItsSoftButtonAndCloses() throws Exception {
        // Exit, Back and Edit on two soft buttons: the command handler makes a menu
        assertEquals("Menu", Screen.getInstance().getSoftButtonLabel(0));
        // with no window manager the frame can say (0, 0) while the window stands where
        // WindowUtils.place put it (AWT takes the configure event of the Linux pack's
        // setResizable(false) after the move): a move now puts the window where the frame says
        Frame frame = EmulatorRun.frame("DefaultColorPhone");
        SwingUtilities.invokeAndWait(() -> frame.setLocation(frame.getX() + 1, frame.getY() + 1));
        key(KeyEvent.VK_F1);
        assertTrue(EmulatorRun.waitFor(TextAndHandlersRunTest::menuShown), "the menu is drawn");
        key(KeyEvent.VK_F1);
        assertTrue(EmulatorRun.waitFor(() -> !menuShown()), "the device drew its form again");
        // the window shows the skin below the screen (skin y 280..291) where the menu was above it
        Point at = device.getLocationOnScreen();
        Robot robot = new Robot();
        assertTrue(EmulatorRun.waitFor(() -> robot.getPixelColor(at.x + 5, at.y + 285)
                .equals(robot.getPixelColor(at.x + 100, at.y + 285))), "no strip below the screen");
    }

    @Test
    @Order(4)
    void popupChoiceSelectsTheMIDlet() throws Exception {
        int title = whitePixels(DISPLAY_Y);
        key(KeyEvent.VK_DOWN);
        key(KeyEvent.VK_ENTER);
        assertTrue(EmulatorRun.waitFor(() -> "Cancel".equals(Screen.getInstance().getSoftButtonLabel(0))),
                   "the popup is shown");
        key(KeyEvent.VK_DOWN);
        key(KeyEvent.VK_ENTER);
        assertTrue(EmulatorRun.waitFor(() -> "Menu".equals(Screen.getInstance().getSoftButtonLabel(0))),
                   "the popup closed and the form's commands are back");
        // the title is the chosen MIDlet's name: "Second" instead of "First"
        assertTrue(EmulatorRun.waitFor(() -> whitePixels(DISPLAY_Y) != title));
    }
}
