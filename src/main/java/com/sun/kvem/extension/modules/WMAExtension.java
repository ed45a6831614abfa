/*
 * Adds a wireless-messaging settings page and a console utility to the toolkit's extension
 * framework, built on SimpleExtension. The constructor registers a utility entry named
 * "runConsole", and runConsole opens the message console. The framework is expected to call
 * createPropertyEditors first and then pass its result to createGUI. createGUI reads that array by
 * position, so the order of editors built in createPropertyEditors is a contract between the two
 * methods. The editors are cached in a static field, so every instance shares one set.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.preferences.NumberProperty;
import com.sun.kvem.preferences.SimplePhoneNumberProperty;
import com.sun.kvem.preferences.SliderProperty;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.wma.WMAConsole;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class WMAExtension extends SimpleExtension {

    private static final Debug debug = Debug.create(WMAExtension.class);

    /**
     * Label order matters: createGUI places labels[0] and labels[1] in the phone panel and
     * labels[2] beside the delay field, and createPropertyEditors reuses their text as editor
     * captions.
     */
    private static ResourceLabel[] labels = {
        new ResourceLabel("WMA_EXT_CLIENT_PHONE_NUMBER"),
        new ResourceLabel("WMA_EXT_SERVER_FIRST_PHONE_NUMBER"),
        new ResourceLabel("WMA_EXT_SERVER_DELIVERY_DELAY")
    };

    /**
     * The string "runConsole" names the public method below, and the shortcut comes from a
     * resource string.
     */
    public WMAExtension(ExtensionModuleManager emm) {
	super(emm);
	
	addUtility(ToolkitResources.getString("WMA_OPEN_CONSOLE"),
		   getIcon("WMAConsoleIcon.png"), "runConsole",
		   ToolkitResources.getString("WMA_CONSOLE_SHORTCUT"));
    }

    public String getName() {
	return "WMA Extension";
    }

    public String getLabel() {
	return ToolkitResources.getString("WMA_EXT_LABEL");
    }

    protected String getBorderTitle() {
	return ToolkitResources.getString("WMA_BORDER_TITLE");
    }

    /**
     * Uses the first character of the resource string; an empty string would throw
     * StringIndexOutOfBoundsException.
     */
    public int getMnemonic() {
	return ToolkitResources.getString(
	    "WMA_EXT_LABEL_SHORTCUT").charAt(0);
    }

    public String getDescription() {
	return "Send WMA messages";
    }

    /**
     * Static cache: it is built once per class, so Properties passed to later calls are ignored
     * and every instance gets the same editor objects.
     */
    private static EditableProperty[] properties = null;

    protected synchronized EditableProperty[]
	createPropertyEditors(Properties props) {

	if (properties == null) {
	    // Index order is relied on by createGUI: 0 is the client number, 1 is the first server
	    // number, 2 is the loss slider and 3 is the delay. The delay accepts up to 9 digits in the
	    // range 0 to Integer.MAX_VALUE.
	    properties = new EditableProperty[] {
		new SimplePhoneNumberProperty(props, labels[0].getText(),
					      "wma.client.phoneNumber",
					      16),
		new SimplePhoneNumberProperty(props, labels[1].getText(),
					      "wma.server.firstAssignedPhoneNumber",
					      16),
		new SliderProperty(props, 
			ToolkitResources.getString("WMA_EXT_SERVER_PCT_PACKET_LOSS"),
			"wma.server.percentFragmentLoss"),
		new NumberProperty(props, labels[2].getText(),
				   "wma.server.deliveryDelayMS",
				   9, 0, Integer.MAX_VALUE)
	    };
	}

	return properties;
    }

    protected void createGUI(Container root,
			     EditableProperty[] properties)
    {
	JPanel phoneNumPanel = new JPanel();
	TableLayout layout = new TableLayout(2);
	layout.setColumnWidth(0, TableLayout.STATIC_WIDTH);
	layout.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
	layout.setInsets(new Insets(0, 2, 0, 2));
	// Each row gets a 12-pixel bottom gap so the rows do not crowd each other.
	layout.setRowInsets(0, new Insets(0, 2, 12, 2));
	layout.setRowInsets(1, new Insets(0, 2, 12, 2));
	layout.setRowInsets(2, new Insets(0, 2, 12, 2));

	phoneNumPanel.setLayout(layout);

	phoneNumPanel.add(labels[0]);
	phoneNumPanel.add(properties[0].createUI());

	phoneNumPanel.add(labels[1]);
	phoneNumPanel.add(properties[1].createUI());

	root.add(phoneNumPanel, BorderLayout.NORTH);

	JPanel slidePanel = new JPanel();
	slidePanel.setLayout(new BoxLayout(slidePanel, BoxLayout.Y_AXIS));

	// The cast relies on the slider editor's component being a JSlider; a different component
	// would throw ClassCastException here.
	final JSlider fslider = ((JSlider) properties[2].getComponent());
        fslider.setMajorTickSpacing(20);
        fslider.setMinorTickSpacing(5);
        fslider.setLabelTable(fslider.createStandardLabels(20));
        fslider.setPaintLabels(true);
        fslider.setPaintTicks(true);
        fslider.setSnapToTicks(true);
	// Arrow keys move the slider by 5, the minor tick spacing, so a value of 40 becomes 45 on
	// right and 35 on left. JSlider keeps the value within its range.
	fslider.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent ev) {
		    switch(ev.getKeyCode()) {
		    case KeyEvent.VK_RIGHT:
		    case 227: // keypad right
			fslider.setValue(fslider.getValue() + 5);
			break;
		    case KeyEvent.VK_LEFT:
		    case 226: // keypad left
			fslider.setValue(fslider.getValue() - 5);
			break;
		    }
		}
	    });
	slidePanel.add(Box.createRigidArea(new Dimension(0, 50)));


	slidePanel.add(properties[2].createUI());

	slidePanel.add(Box.createRigidArea(new Dimension(0, 50)));

	JComponent ui = (JComponent) properties[3].createUI();
	Dimension size = ui.getPreferredSize();
	// The width is left unbounded but the height is capped at the preferred height, so the
	// vertical BoxLayout cannot stretch the field taller.
	ui.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
	JPanel delayPanel = new JPanel();
	TableLayout l = new TableLayout(2);
	l.setColumnWidth(0, TableLayout.STATIC_WIDTH);
	l.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);

	delayPanel.setLayout(l);
	delayPanel.add(labels[2]);
	delayPanel.add(ui);
	slidePanel.add(delayPanel);

	root.add(slidePanel);

	JPanel bottomPanel = new JPanel();
	bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
	bottomPanel.add(Box.createRigidArea(new Dimension(0, 150)));
	bottomPanel.add(new JLabel(ToolkitResources.getString("CHANGES_TEXT")));
	root.add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Catching Error as well as Exception means a console that fails to start is logged and shown
     * as a warning instead of reaching the caller.
     */
    public void runConsole() {
	debug.println(3, "Running the WMA Console");
        try
        {
	    WMAConsole.newWMAConsole().run();
        } catch (Exception e) {
	    debug.exception(1, e);
	    Debug.warning(e.toString());
        } catch (Error e) {
	    debug.exception(1, e);
	    Debug.warning(e.toString());
	}
    }
}
