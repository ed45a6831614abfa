package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.EMFont;
import com.sun.kvem.EMSystemFont;
import com.sun.kvem.GammaCorrector;
import com.sun.kvem.Screen;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.midp.policy.PolicyFactory;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A simple text editor shown over the emulator screen.
 */
public class TextEditor {
    private JTextArea textArea = null;
    private JScrollPane scrollPane = null;
    /**
     * Set to the input on each edit, so discarding returns the original text.
     */
    private String returnedText = null;
    /**
     * edit waits on this until saveAndClose or forceClosing notifies it.
     */
    private Object mutex = new Object();
    /**
     * Set under mutex by saveAndClose or forceClosing; edit waits until it is true.
     */
    private boolean closed = false;
    
    private static final Debug debug = Debug.create(
        TextEditor.textEditorClass == null
        ? (TextEditor.textEditorClass = classForName("com.sun.kvem.midp.TextEditor"))
        : TextEditor.textEditorClass);
    
    /**
     * Creates an editor for the given input constraints and maximum size.
     * @param constraints input constraints
     * @param maxSize maximum text size
     */
    public TextEditor(int constraints, int maxSize) {
        // 0x10000 is the password constraint flag
        if ((constraints & 0x10000) != 0) {
            textArea = new PasswordArea();
        } else {
            textArea = new JTextArea();
        }

        textArea.setLineWrap(true);
        textArea.setDocument(new FilteredDocument(PolicyFactory.createPolicy(constraints), maxSize));
        textArea.addKeyListener(new EditorKeyListener());
        EMFont font = GraphicsBridge.getFont(GraphicsBridge._FACE_SYSTEM, GraphicsBridge._STYLE_PLAIN, GraphicsBridge._SIZE_MEDIUM);
        if(font instanceof EMSystemFont) {
            Font awtFont = ((EMSystemFont)font).getAwtFont();
            textArea.setFont(awtFont);
        }
        // Scales the font when the face is drawn larger than its native width. For example, 176
        // wide shown in 352 pixels doubles the font size.
        int fontSize = Screen.getInstance().getFaceSize().width;
        int compSize = Screen.getInstance().getFaceBoundsInComponent().width;
        if(fontSize < compSize) {
            Font tFont = textArea.getFont();
            if(tFont != null){
                tFont = tFont.deriveFont(tFont.getSize2D() * ((float)compSize/fontSize));
                textArea.setFont(tFont);
            }
        }
        scrollPane = new JScrollPane( textArea, 
                                      JScrollPane.VERTICAL_SCROLLBAR_NEVER, 
                                      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        Rectangle rec = Screen.getInstance().getFaceBoundsInComponent();
        scrollPane.setBounds(rec.x,rec.y,rec.width,rec.height);
        scrollPane.getViewport().setSize(scrollPane.getSize());
        textArea.setSize(scrollPane.getSize());
        Color scrBG = new Color(Device.getIntegerProperty("screenBGColor", Color.white.getRGB()));
        String gammaProperty=Device.getProperty("gamma", "1.0");
        // A gamma value that is not a number throws NumberFormatException.
        float f = (new Float(gammaProperty)).floatValue();
        GammaCorrector corrector = new GammaCorrector(f);
        scrBG = corrector.correct(scrBG);
        textArea.setBackground(scrBG);
        scrollPane.setBackground(scrBG);
        textArea.setBorder(BorderFactory.createLineBorder(Color.black));
    }

    /**
     * Shows the text editor and returns the modifed string. 
     * @param text input
     * @param characterPosition input
     * @param events key events to replay into the editor
     * @return modifed string 
     */
    public String edit(String text, int characterPosition, List events) {

        returnedText = text;
        synchronized (mutex) { closed = false; }
        scrollPane.setVisible(true);
        textArea.setText(text);
        try {
            // An out-of-range position is ignored and the caret stays where setText left it.
            textArea.setCaretPosition(characterPosition);
        } catch (IllegalArgumentException e){}

        Container jframe = Screen.getInstance().getComponent().getParent();
        // Index 0 places the pane first, above the screen component.
        jframe.add( scrollPane, 0);
        textArea.requestFocus();
        jframe.repaint();
        // Replayed events are only posted here and are handled later on the event thread.
        for (Iterator i = events.iterator(); i.hasNext();) {
            KeyEvent event = (KeyEvent) i.next();
            processEvent(event);           
        };

        // Blocks the caller until notified. The caller must not be the event thread, since Enter
        // and Escape are handled there.
        synchronized (mutex) {
            try {
                while (!closed) {
                    mutex.wait();
                }
            } catch (InterruptedException ie) {
                System.out.println(ie);
            }
        }

        scrollPane.setVisible(false);
        jframe.remove(scrollPane);
        jframe.requestFocus();
        return returnedText;
    }
    /**
     * System event value that tells the device VM its text input has ended; it
     * follows EventBridge's text events (SPECIAL_GETTEXT..SPECIAL_CUTTEXT).
     */
    public static final int TEXT_EDITED = 13;

    /** Text of the last edit, read by the device VM after TEXT_EDITED. */
    private static String editedText;

    /**
     * Called by the device VM when a text field asks for text input: edits the
     * text in an editor for the field's constraints and maximum size. The call
     * returns at once (the device's calls hold the bridge while key events are
     * queued), the editor runs on its own thread; when it closes the device is
     * sent TEXT_EDITED and reads the saved text, or the given text when the
     * edit was discarded, with getEditedText.
     */
    public static void editText(final String text, final int constraints,
                                final int maxSize, final int characterPosition) {
        new Thread("Text Editor") {
            public void run() {
                String edited = new TextEditor(constraints, maxSize).edit(
                        text, characterPosition, Collections.EMPTY_LIST);
                synchronized (TextEditor.class) {
                    editedText = edited;
                }
                EventBridge.injectEvent(EventBridge.UI_EVENT_SYSTEM, TEXT_EDITED, 0, 0);
            }
        }.start();
    }

    public static synchronized String getEditedText() {
        return editedText;
    }

    /**
     * Re-posts a key event with the text area as its source.
     */
    public void processEvent(KeyEvent event) {

        // A copy with the text area as source, so the queue delivers it to the editor.
        KeyEvent retypedKeyEvent = new KeyEvent( 
                textArea,
                event.getID(),
                event.getWhen(), 
                event.getModifiers(),
                event.getKeyCode(),
                event.getKeyChar());

        debug.println(3,"{0}",retypedKeyEvent);

        Toolkit.getDefaultToolkit().getSystemEventQueue().
                postEvent(retypedKeyEvent);

    }

    public int getCaretPosition(){
        return textArea.getCaretPosition();
    }

    public void setCaretPosition(int pos){
        textArea.setCaretPosition(pos);
    }

    /**
     * Force to close Text Editor 
     */
    public void forceClosing(){
        debug.println(2,"Close - discard changes");
        synchronized (mutex) {
            closed = true;
            mutex.notifyAll();
        }
        
    }

    /**
     * Save the contents of the editor and close it. 
     */
    public void saveAndClose(){
        debug.println(2,"Save content and close");
        returnedText = textArea.getText();
        synchronized (mutex) {
            closed = true;
            mutex.notifyAll();
        }
    }

    /**
     * Enter saves, Escape discards, and Tab is swallowed. Escape and Tab match as key chars 27 and
     * 9.
     */
    private class EditorKeyListener implements KeyListener {
        public void keyPressed(KeyEvent event) {
            debug.println(2, "Key {0} pressed", KeyEvent.getKeyText(event.getKeyCode()));
            if( event.getKeyChar() == '\n') {
                event.consume();
                saveAndClose();           
            } else if( event.getKeyChar() == KeyEvent.VK_ESCAPE) {
                event.consume();
                forceClosing();
            } else if( event.getKeyChar() == KeyEvent.VK_TAB) {
                event.consume();
            }
        }
        public void keyReleased(KeyEvent event) {
            debug.println(2, "Key {0} released", KeyEvent.getKeyText(event.getKeyCode()));
        }
        public void keyTyped(KeyEvent event) {
            debug.println(2, "Key {0} typed", KeyEvent.getKeyText(event.getKeyCode()));
        }
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class textEditorClass;

}
