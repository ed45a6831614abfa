/*
 * Edits a file-path preference as a text field beside a Browse button, both in one horizontal box
 * that createUI returns through insertComponent. The button's listener is an ActionReflector on
 * this object with the "browse" action command; browse opens the chooser on the field's current
 * text and writes the chosen path back on approval. createUI must run before the other methods,
 * since it creates the field and the box.
 */
package com.sun.kvem.preferences;

import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

public class FileProperty extends CaptionedProperty {
    private JTextField text;
    
    private static final int FIELD_WIDTH = 20;
    
    private JButton button;
    private Container container;
    private final JFileChooser chooser;
    
    public FileProperty(Properties preferences,
            String key,
            String caption,
            JFileChooser chooser) {
        super(preferences, key, caption);
        this.chooser = chooser;
    }
    
    public Component createUI() {
        container = Box.createHorizontalBox();
        text = new JTextField(FIELD_WIDTH);
        container.add(text);
        button = new JButton(ToolkitResources.getString("BROWSE"));
        button.setActionCommand("browse"); // NOI18N
        button.addActionListener(new ActionReflector(this));
        container.add(button);
        return insertComponent(container);
    }

    public JComponent getComponent() {
        return text;
    }
    
    public void setValue(String value) {
        text.setText(value);
    }
    
    public String getValue() {
        return text.getText();
    }
    
    /**
     * Selecting all the text lets the user replace the whole path by typing.
     */
    public void requestFocus() {
        text.requestFocus();
        text.selectAll();
    }

    public void setVisible(boolean visible) {
        container.setVisible(visible);
        super.setVisible(visible);
    }
    
    public void browse() {
        chooser.setSelectedFile(new File(text.getText()));
        // Any result other than APPROVE_OPTION, such as a cancel, leaves the field unchanged.
        int result = chooser.showDialog(container, null);
        if(result == JFileChooser.APPROVE_OPTION) {
            text.setText(chooser.getSelectedFile().toString());
        }
    }
}
