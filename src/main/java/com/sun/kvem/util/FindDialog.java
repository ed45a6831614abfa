/*
 * A search dialog with a text field, match-case and wrap checkboxes, and Find and Close buttons.
 * Find, by click or Enter in the field, passes the text and both flags to the registered
 * FinderListener. Close, by click or Escape, only hides the dialog, so the same instance can be
 * shown again with showDialog. The caller reads the search options through the getters and reports
 * a miss with showNotFoundMessageDialog. Find starts disabled, and a StateController built from
 * that button and a non-empty-text condition listens to the field's document.
 */
package com.sun.kvem.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.accessibility.AccessibleContext;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class FindDialog extends JDialog implements ActionListener, KeyListener {

    private JTextField text;
    private JCheckBox matchCase;
    private JCheckBox wrap;
    private JButton find;
    private JButton close;

    /**
     * Stays null until setFinderListener is called; while null, Find does nothing.
     */
    private FinderListener finder = null;

    static final int FIND = 0;
    static final int CANCEL = 1;

    /**
     * Action commands set on the two buttons; actionPerformed routes on these strings.
     */
    public static final String findCommand = "find";
    public static final String closeCommand = "close";



    /**
     * Constructor
     * @param frame the parent
     */
    public FindDialog(javax.swing.JFrame frame) {
        super(frame, ToolkitResources.getString("FIND_DLG.TITLE"));

        this.setLocationRelativeTo(frame);

        final Container contentPane = getContentPane();
        AccessibleContext ac = getAccessibleContext();
        ac.setAccessibleName("Find...");
        ac.setAccessibleDescription("Text Finder");

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JPanel panel1 = new JPanel();
        JLabel label = new JLabel(ToolkitResources.getString("FIND_DLG.INPUT") + " ");

        text = new JTextField(10);
        label.setLabelFor(text);
        panel1.add(label);
        panel1.add(text);
        matchCase = new JCheckBox(ToolkitResources.getString("FIND_DLG.MATCH"));
        wrap = new JCheckBox(ToolkitResources.getString("FIND_DLG.WRAP"));
        panel.add(panel1);
        panel.add(matchCase);
        panel.add(wrap);


        find = new JButton(ToolkitResources.getString("FIND_DLG.FIND_BTN"));
        find.setMnemonic(KeyEvent.VK_F);
        find.setToolTipText(ToolkitResources.getString("FIND_DLG.FIND_HELP"));
        find.setActionCommand(findCommand);
        find.addActionListener(this);
        // Starts disabled because the field is empty when the dialog is built.
        find.setEnabled(false);

        close = new JButton(ToolkitResources.getString("CLOSE"));
        close.setMnemonic(KeyEvent.VK_C);
        close.setToolTipText(ToolkitResources.getString("FIND_DLG.CLOSE_HELP"));
        close.setActionCommand(closeCommand);
        close.addActionListener(this);

        JPanel panel2 = new JPanel();
        panel2.add(find);
        panel2.add(close);

        // The condition ignores both arguments and checks only the field's length, so any
        // character, even a space, counts as text.
        StateCondition condition = new StateCondition() {
                public boolean enable(Component c,
                                     DocumentEvent e) {
                    if (text.getText().length() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
        text.getDocument().addDocumentListener(
                              new StateController(find,condition));


        // Listening on the field itself lets Enter and Escape work while the user is typing.
        text.addKeyListener(this);

        contentPane.add(panel, BorderLayout.CENTER);
        contentPane.add(panel2,BorderLayout.SOUTH);
        pack();
        this.setResizable(false);
    }

    public void showDialog() {
        // Selecting the previous search text lets new typing replace it; toFront also raises a
        // dialog that is already visible.
        this.text.selectAll();
        this.text.requestFocus();
        setVisible(true);
        this.toFront();

    }

    public void showNotFoundMessageDialog() {
        JOptionPane.showMessageDialog(this,
            ToolkitResources.getString("FIND_DLG.NOT_FOUND"),
            ToolkitResources.getString("FIND_DLG.WARNING"),
            JOptionPane.WARNING_MESSAGE);
    }

    public void requestTextFocus() {
        this.text.requestFocus();
    }

    public String getText() {
        return text.getText();
    }

    public boolean isCaseSensitive() {
        return matchCase.isSelected();
    }

    public boolean isWrap() {
        return wrap.isSelected();
    }

    public void setFinderListener(FinderListener l) {
        finder = l;
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        if(command.equals(findCommand)) {
            if (finder != null) {
                finder.find(getText(),isCaseSensitive(),isWrap());
            }
        } else if (command.equals(closeCommand)) {
            // The dialog is hidden rather than disposed, so its field values and listener survive
            // until the next showDialog.
            setVisible(false);
        }
    }

    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            // doClick goes through the button, so Enter on an empty field does nothing while Find
            // is disabled; consuming the event keeps the field from handling the key itself.
            find.doClick();
            e.consume();
        } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            close.doClick();
            e.consume();
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

}
