/*
 * Shows a command menu over the emulated device display and turns key presses into command events.
 * When the menu is hidden, pressing the activate key calls setVisible(true), which copies the face
 * image, resets the selection and scroll, and draws the list. While it is open, up and down move
 * menuCurrent and scrollPosition and redraw. Select, a digit key or activate hide it again, and
 * the saved copy is drawn back. Each key that closes the menu is recorded so that keyReleased
 * swallows its release. Layout sizes are computed on first use by calculateOffset and cached.
 */
package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.KeyboardManager;
import com.sun.kvem.Screen;
import com.sun.kvem.environment.Debug;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;

public class DefaultCommandMenu implements CommandMenu {

    private static final Debug debug = Debug.create(DefaultCommandMenu.class);

    protected static String MENU_SCREEN_TITLE_DEFAULT = "Menu";
    /**
     * Read once when the class loads, from the device property "menu.text.title", with "Menu" as
     * the fallback.
     */
    protected static char[] MENU_SCREEN_TITLE = Device.getProperty("menu.text.title", MENU_SCREEN_TITLE_DEFAULT).toCharArray();

    protected boolean visible;

    /**
     * Index of the first command drawn, while menuCurrent is the highlighted one; saveScreen
     * resets both to 0 each time the menu opens.
     */
    protected int scrollPosition;
    protected int menuCurrent;

    /**
     * Copy of the face taken when the menu opens and drawn back when it closes.
     */
    protected Image screenImage;
    /**
     * Zero means the layout has not been computed yet, and calculateOffset uses it as that flag.
     */
    protected int lineHeight;
    protected int lineStart;
    /**
     * Number of command rows that fit below the title and separator.
     */
    protected int listSpace;
    protected Command[] menuCommands;
    protected CommandMapping mapping;
    protected CommandMenuKeys keys;
    /**
     * Only one pending release is held; a later setIgnoreKeyRelease call replaces the earlier key.
     */
    protected boolean ignoreKeyRelease = false;
    protected int ignoredReleasedKey = 0;

    DefaultCommandMenu(CommandMapping mapping, CommandMenuKeys keys) {
        this.mapping = mapping;
        // The array is taken once here, and the menu reads this field rather than the mapping
        // afterwards.
        this.menuCommands = mapping.getMenuCommands();
        this.keys = keys;
    }

    protected void setIgnoreKeyRelease(int keyCode) {
        ignoreKeyRelease = true;
        ignoredReleasedKey = keyCode;
    }

    /**
     * Returns true when the menu consumed the key. Unhandled keys reach the mapping check at the
     * end, whether the menu is open or hidden with a key other than activate.
     */
    public boolean keyPressed(int keyCode, InputEvent event) {
        String keyLabel;
        if (isVisible()) {
            if (keyCode == keys.activate) {
                // There is no return here, so activate also reaches the mapping check below.
                setIgnoreKeyRelease(keys.activate);
                setVisible(false);
            } else if (keyCode == keys.up) {
                up();
                return true;
            } else if (keyCode == keys.down) {
                down();
                return true;
            } else if (keyCode == keys.select) {
                setIgnoreKeyRelease(keys.select);
                setVisible(false);
                // The menu is hidden and the screen restored before the chosen command's event is
                // sent.
                getCommand().sendEvent();
                return true;
            } else {
                keyLabel = KeyboardManager.getInstance().getKeyboardHandler().getKeyName(keyCode);
                try {
                    // Number keys select commands: "1" is the first, "0" the tenth
                    int number = Integer.parseInt(keyLabel);
                    // Worked example: label "3" gives index 2, and "0" gives index 9. A label that
                    // does not parse goes to the catch and falls through.
                    int selected = number == 0 ? 9 : number - 1;
                    // A digit past the end, such as "7" with five commands, does nothing here and
                    // continues to the mapping check.
                    if (selected < menuCommands.length) {
                        debug.println(3, "Selected command #{0} from the menu", selected);
                        setIgnoreKeyRelease(keyCode);
                        setVisible(false);
                        menuCommands[selected].sendEvent();
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // Ignore
                }
            }
        } else {
            if (keyCode == keys.activate) {
                setVisible(true);
                return true;
            }
        }

        // A key the mapping handles closes the menu but returns false, so the caller still
        // processes that key.
        if (mapping.isKeyMapped(keyCode)) {
            setIgnoreKeyRelease(keyCode);
            setVisible(false);
            return false;
        }
        return false;
    }

    public boolean keyReleased(int keyCode, InputEvent event) {
        // Release of activate is always consumed, both after opening and after closing the menu.
        if (keyCode == keys.activate) {
            return true;
        }
        // The flag clears after one matching release, so a later release of the same key passes
        // through.
        if (ignoreKeyRelease && keyCode == ignoredReleasedKey) {
            ignoreKeyRelease = false;
            return true;
        }
        return false;
    }

    /**
     * A held up or down key keeps moving through the open menu; other repeats are not used.
     */
    public boolean keyRepeated(int keyCode, InputEvent event) {
        if (isVisible() && (keyCode == keys.up || keyCode == keys.down)) {
            return keyPressed(keyCode, event);
        }
        return false;
    }

    public boolean keyTyped(char ch, InputEvent event) {
        return false;
    }

    public synchronized boolean isVisible() {
        return visible;
    }

    /**
     * Acts only on a real change, so repeated hides do not restore the screen twice. The face is
     * saved before drawing, so the copy never contains the menu. The CommandManager is signalled
     * after every change.
     */
    protected synchronized void setVisible(boolean v) {
        if (v != this.visible) {
            debug.println(3, (v ? "Show" : "Hide") + " menu");
            this.visible = v;
            if (visible) {
                saveScreen();
                draw();
            } else {
                restoreScreen();
            }
            CommandManager.getInstance().signal();
        }
    }

    /**
     * Relies on menuCurrent being a valid index into menuCommands.
     */
    protected Command getCommand() {
        debug.println(3, "Menu commands are {0}", (Object)menuCommands);
        debug.println(3, "Selected {0}. {1}", menuCurrent, menuCommands[menuCurrent]);
        return menuCommands[menuCurrent];
    }

    /**
     * Example: with listSpace 4 and scrollPosition 0, moving from index 3 to 4 satisfies 4 >= 0+4,
     * so scrollPosition becomes 1. On the last command nothing moves and nothing is redrawn.
     */
    protected void down() {
        debug.println(3, "Move down in menu");
        calculateOffset();
        if (menuCurrent < menuCommands.length-1) {
            menuCurrent++;
            if (menuCurrent >= scrollPosition + listSpace) {
                scrollPosition++;
            }
            draw();
        }
    }

    /**
     * Mirror of down: the list scrolls back once the selection moves above the first visible row.
     */
    protected void up() {
        debug.println(3, "Move up in menu");
        calculateOffset();
        if (menuCurrent > 0) {
            menuCurrent--;
            if (menuCurrent < scrollPosition) {
                scrollPosition--;
            }
            draw();
        }
    }

    protected void saveScreen() {
        BufferedImage face = Screen.getInstance().getFaceImage();
        // copyData(null) creates a new raster, so later drawing on the face leaves this copy
        // unchanged.
        this.screenImage = new BufferedImage(face.getColorModel(), face.copyData(null),
                face.isAlphaPremultiplied(), null);

        this.menuCurrent = 0;
        this.scrollPosition = 0;
        GraphicsBridge.setHorizontalScroll(0, 100);
    }

    protected void restoreScreen() {
        // Drawing the copy alone is not enough; updateFace over the whole face size makes it
        // visible.
        Screen.getInstance().getFaceGraphics().drawImage(this.screenImage, 0, 0, null);
        Dimension ss = Screen.getInstance().getFaceSize();
        Screen.getInstance().updateFace(0, 0, ss.width, ss.height);
    }

    protected void calculateOffset() {
        if (lineHeight == 0) {
            // Row height is ascent plus descent plus leading of the bold medium system font, the
            // font used for the title and the highlighted row.
            this.lineHeight = GraphicsBridge.getAscent(GraphicsBridge._FACE_SYSTEM, GraphicsBridge._STYLE_BOLD, GraphicsBridge._SIZE_MEDIUM) +
                GraphicsBridge.getDescent(GraphicsBridge._FACE_SYSTEM, GraphicsBridge._STYLE_BOLD, GraphicsBridge._SIZE_MEDIUM) + GraphicsBridge.getLeading(GraphicsBridge._FACE_SYSTEM, GraphicsBridge._STYLE_BOLD, GraphicsBridge._SIZE_MEDIUM);
            // Labels start 8 pixels past the width of "1", which leaves a column for the digit
            // keys.
            this.lineStart = 8 + GraphicsBridge.getCharsWidth(GraphicsBridge._FACE_SYSTEM, GraphicsBridge._STYLE_BOLD, GraphicsBridge._SIZE_MEDIUM, new char[]{'1'});
            // Example: screen height 200 and lineHeight 16 give (200-16-3)/16 = 11 rows; the 3
            // matches the separator space added in draw.
            this.listSpace = (GraphicsBridge.screenHeight - lineHeight - 3) / lineHeight;
        }
    }

    /**
     * Draw the menu and refresh the screen
     */
    public void draw() {
        // Ensures lineHeight, lineStart and listSpace are set before any layout uses them.
        calculateOffset();

        Dimension displaySize = Screen.getInstance().getDisplaySize();
        short[] viewport = {0, 0, (short)displaySize.width, (short)displaySize.height};
        int offset = 0;
        int color = 0;
        // left | top
        int anchor = 20;

        // Wipe it out
        GraphicsBridge.drawRect(0xffffff, color /* raster */, viewport /* clip */, 0,
                0 /* StartX */, 0 /* StartY */, GraphicsBridge.screenWidth /* Width */, GraphicsBridge.screenHeight /* Height */,
                true /* Filled */, 0 /* ArcWidth */, 0 /* ArcHeight */);

        // Draw the title, centered at the top
        GraphicsBridge.drawChars(0, 0, viewport /* clip */, 0, GraphicsBridge._FACE_SYSTEM,
                GraphicsBridge._STYLE_BOLD, GraphicsBridge._SIZE_MEDIUM, GraphicsBridge.screenWidth/2 /* PlaceX */, offset /* PlaceY */, 17, MENU_SCREEN_TITLE);

        // The clip loses 8 pixels on the right for everything drawn after the title.
        viewport[2] = (short)(displaySize.width - 8);
        offset += lineHeight; // text height
        GraphicsBridge.drawRect(0, color /* raster */, viewport /* clip */, 0,
                lineStart /* StartX */, offset /* StartY */, GraphicsBridge.screenWidth /* Width */, 2 /* Height */,
                true /* Filled */, 0 /* ArcWidth */, 0 /* ArcHeight */);
        // Two-pixel bar plus a one-pixel gap.
        offset += 3; // line offset;

        String clabel;
        // Rows past the bottom are still drawn, and the clip cuts them off.
        for (int commnum = scrollPosition; commnum < menuCommands.length; commnum++) {
            clabel = menuCommands[commnum].label;

            // Draw the command key
            char[] num = new char[1];
            // Digits are shown only when every command can have one, matching how keyPressed maps
            // "1" to "0" onto indexes 0 to 9.
            if (menuCommands.length <= 10) {
                num[0] = "1234567890".charAt(commnum);
                GraphicsBridge.drawChars(color/*black*/, 0 /* raster */, viewport /* clip */, 0, GraphicsBridge._FACE_SYSTEM,
                        GraphicsBridge._STYLE_BOLD, GraphicsBridge._SIZE_MEDIUM, 2, offset, anchor, num);
            }
            // The selected row is a black bar with white bold text, and the other rows are plain
            // black text.
            if (commnum == menuCurrent) {
                GraphicsBridge.drawRect(color/*black*/, 0 /* raster */, viewport /* clip */, 0,
                        lineStart, offset, GraphicsBridge.screenWidth, lineHeight, true, 0, 0);
                GraphicsBridge.drawChars(0xffffff /* white */, 0 /* raster */, viewport /* clip */, 0, GraphicsBridge._FACE_SYSTEM,
                        GraphicsBridge._STYLE_BOLD, GraphicsBridge._SIZE_MEDIUM, lineStart /* PlaceX */, offset /* PlaceY */, anchor, clabel.toCharArray());
            } else {
                GraphicsBridge.drawChars(0 /* black */, 0 /* raster */, viewport /* clip */, 0, GraphicsBridge._FACE_SYSTEM,
                        GraphicsBridge._STYLE_PLAIN, GraphicsBridge._SIZE_MEDIUM, lineStart /* PlaceX */, offset /* PlaceY */, anchor, clabel.toCharArray());
            }
            offset += lineHeight;
        }
        // Example: 20 commands with listSpace 5 give a view size of 25; scrollPosition 3 gives a
        // position of 100*3/15 = 20. When all commands fit, both values are 100.
        int viewSize = (menuCommands.length <= listSpace) ? 100 : (100 * listSpace / menuCommands.length);
        GraphicsBridge.setVerticalScroll((menuCommands.length <= listSpace) ? 100
                : (100 * scrollPosition / (menuCommands.length - listSpace)), viewSize);
        GraphicsBridge.refresh(0, 0, GraphicsBridge.screenWidth, GraphicsBridge.screenHeight);
    }
}
