/*
 * Shows one MMS part: its content decoded as text in a scrolled area, above a hex view of the same
 * bytes, with a save button added at the bottom. The static createSaveButton is also used by
 * MMSBodyViewer. It binds a button to one part and, on click, opens a file chooser that starts at
 * the part's content location, then writes the raw content bytes to the file the user picks. A
 * failed write is reported on standard error, not in a dialog.
 */
package com.sun.kvem.netmon.gui.mms;

import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.HexViewPanel;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
import com.sun.kvem.netmon.mms.MMSPart;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MMSPartViewer extends JPanel implements MsgTreeNodeViewer {
    private JPanel top = new JPanel();
    private JLabel sizeLabel = new JLabel();
    private JLabel urlLabel = new JLabel();
    private JPanel middle = new JPanel();
    private JTextArea textArea = new JTextArea();
    private JScrollPane scrollPane = new JScrollPane(textArea);
    /**
     * Five-pixel gap between the text view and the hex view.
     */
    private Component rigidArea = Box.createRigidArea(new Dimension(0, 5));
    private HexViewPanel hexPanel = new HexViewPanel();
    private MMSPart part;

    public MMSPartViewer() {
	top.setPreferredSize(new Dimension(0, 40));
	top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
	top.add(urlLabel);
	top.add(sizeLabel);

	middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
	middle.add(Box.createRigidArea(new Dimension(0, 5)));
	middle.add(scrollPane);
	middle.add(rigidArea);
	middle.add(hexPanel);

	textArea.setEditable(false);
	// The maximal width lets BoxLayout stretch the text view across the panel, while its height
	// stays at 130 pixels.
	scrollPane.setPreferredSize(new Dimension(Integer.MAX_VALUE, 130));

	setLayout(new BorderLayout());
	add(top, BorderLayout.NORTH);
	add(middle, BorderLayout.CENTER);
    }

    public JComponent show(MsgTreeNode node) {
	this.part = (MMSPart)node;
	// The bytes are decoded with the platform default charset, and the caret is reset to 0 so the
	// view starts at the top.
	textArea.setText(new String(part.getContent()));
	textArea.setCaretPosition(0);

	// Add a save button at the bottom of this component.
	JButton saveButton = createSaveButton(part,this);

	// A new button is created on each show call, bound to the part being shown at that time.
	this.add(saveButton, BorderLayout.SOUTH);
	// Show the hexadecimal view of the message content
	hexPanel.show(part.getContent());

	return this;
    }

    public void nodeUpdated() {
    }
    
    public void setProperties(Properties props) {
    }

    /**
     * Both arguments are captured by the listener: the button always saves this part's content,
     * and parent serves only as owner of the save dialog.
     */
    static JButton createSaveButton(final MMSPart part, final Component parent) {
	JButton saveButton = new JButton(ToolkitResources.getString("SAVE"));

	saveButton.addActionListener(new ActionListener () {
		public void actionPerformed(ActionEvent ae) {
                    // The chooser starts at the part's content location; an empty path is
                    // used when the part has no content location.
                    String location = part.getContentLocation();
                    // When the part has no content location, the chooser starts from an empty
                    // path.
                    File init = new File( location != null ? location : "");
                    SmartFileChooser fc = new SmartFileChooser( init );
                    int returnVal = fc.showSaveDialog(parent);
                    // Cancelling or closing the dialog writes nothing.
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File file = fc.getSelectedFile();
                        FileOutputStream f = null;

                        try {
                            // FileOutputStream replaces the content of an existing file rather
                            // than appending to it.
                            f = new FileOutputStream(file);
                            f.write( part.getContent() );
                        }
                        catch (java.io.IOException e) {
                            // The canonical path is tried first; if that lookup also fails, the
                            // absolute path is printed instead.
                            String fileName;
                            try {
                                fileName = file.getCanonicalPath();
                            }
                            catch (IOException ioe) {
                                fileName = file.getAbsolutePath();
                            }
                            System.err.println("Failed to save to file: " + fileName);
                        }
                        finally {
                            // The stream is closed only if it was opened, and any error while
                            // closing is ignored so it cannot replace an earlier failure.
                            if (f != null) {
                                try {
                                    f.close();
                                }
                                catch (IOException e) {
                                    // ignore
                                }
                            }
                        }
		    }
		}
	    }
	    );
	return saveButton;
    }
}
