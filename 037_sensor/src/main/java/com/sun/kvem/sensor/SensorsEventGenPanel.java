/*
 * Builds a Swing panel that lists the sensors of a SensorProxyServer in a three-column table (row
 * index, description, availability), shows the selected sensor's own controls in a scroll pane
 * below it, and adds a Help button. setSensorProxyServer and setHelpTopicsAction must be called
 * before start, because start builds the table model from the server and wires the button to the
 * action. Selecting a row looks up the proxy by row index and swaps its controls into the lower
 * pane; once the listener is attached, the first row is selected later on the event thread. The
 * inner table model reads the server again on each call, refreshes rows when the server reports
 * "sensorProxy" changes, and writes availability edits back through the proxy's "available" bean
 * property.
 */
package com.sun.kvem.sensor;

import com.sun.jme.toolkit.bootstrap.StringUtils;
import com.sun.kvem.ExternalEventManager;
import com.sun.kvem.beans.IndexedEmbeddedPropertyChangeEvent;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.sensor.api.GuiSensorProxy;
import com.sun.kvem.sensor.api.SensorProxy;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * This class implements the EventGenerator for Sensors
 */
public class SensorsEventGenPanel implements EventGenUI {

    /** the main panel of this Event Generator UI */
    private final JPanel gui = new JPanel();

    /**
     * Lower half of the split pane; displaySensorControls replaces its view each time a row is
     * selected.
     */
    private JScrollPane sensorControlsScrollPane = new JScrollPane();

    /** the table listing the sensors */
    private JTable sensorsTable;

    /**
     * Created in start; displaySensorControls resets its divider after each swap of controls, so
     * it is only usable once start has run.
     */
    private JSplitPane splitPane;

    /** title displayed on the view of this event generator */
    private String title;

    /** the headers of the sensors table */
    private String[] tableHeaders = new String[3];

    /**
     * Source of the table rows and of the proxy looked up on each selection; the table model
     * constructor calls it directly, so it must be set before start.
     */
    private SensorProxyServer sensorProxyServer;
    /**
     * Filled by setAPIName and null until then.
     */
    private String[] apiName;

    /** the action that will be invoked when the "HelpTopics" button is hit */
    private Action helpTopicsAction;

    /**
     * Creates a new instance of <code>SensorsEventGenPanel</code>
     */
    public SensorsEventGenPanel() {
        // Headers are read from resources once here, and getColumnName indexes this array by
        // column 0 to 2.
        tableHeaders[0] = ToolkitResources.getString("SENSORS.ID");
        tableHeaders[1] = ToolkitResources.getString("SENSORS.SENSOR_NAME");
        tableHeaders[2] = ToolkitResources.getString("SENSORS.AVAILABLE");
    }

    /**
     * Initializes the GUI
     */
    public void start() {
        gui.setLayout(new BorderLayout());

        // The model keeps the server set at this moment, so a later setSensorProxyServer call does
        // not change this table.
        sensorsTable = new JTable(new SensorsTableModel(sensorProxyServer));

        // Single selection matches the listener, which looks up exactly one proxy from
        // getSelectedRow.
        sensorsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sensorsTable.getColumnModel().getColumn(0).setPreferredWidth(50);
        sensorsTable.getColumnModel().getColumn(1).setPreferredWidth(300);
        sensorsTable.getColumnModel().getColumn(2).setPreferredWidth(100);

        // The viewport is sized from the column widths set above and the rows present at this
        // moment.
        sensorsTable.setPreferredScrollableViewportSize(sensorsTable.getPreferredSize());

        JScrollPane tableScrollPane = new JScrollPane(sensorsTable);

        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

        splitPane.add(tableScrollPane, JSplitPane.TOP);
        splitPane.add(sensorControlsScrollPane, JSplitPane.BOTTOM);

        // A 100-pixel minimum height on both halves stops the divider from collapsing either pane;
        // a width of 0 leaves horizontal sizing to the layout.
        Dimension minimumSize = new Dimension(0, 100);
        tableScrollPane.setMinimumSize(minimumSize);
        sensorControlsScrollPane.setMinimumSize(minimumSize);

        gui.add(splitPane, BorderLayout.CENTER);

        // Must run after sensorsTable exists, because it installs the selection listener on that
        // table.
        bindControllers();

        JPanel helpbuttonPanel = helpButtonPanel();
        gui.add(helpbuttonPanel, BorderLayout.SOUTH);

        // Lays out and redraws the newly added children in case the panel is already on screen.
        gui.validate();
        gui.repaint();
    }

    /*
     * helper method for creating the panel holding the Help button
     */
    private JPanel helpButtonPanel() {
        JPanel tempButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JButton helpButton = new JButton();
        ToolkitResources.setLocalizedText(helpButton, ToolkitResources.getString("SENSORS.BUTTON_HELP"));
        // helpTopicsAction is read once here, so a Help action set after start is not attached to
        // the button.
        helpButton.addActionListener(helpTopicsAction);

        tempButtonPanel.add(helpButton);
        return tempButtonPanel;
    }

    private void bindControllers() {
        sensorsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate events while the selection is still changing, so only the
                // settled selection swaps the controls.
                if (!e.getValueIsAdjusting()) {
                    // row valid only if one row is selected
                    SensorProxy sensorProxy = sensorProxyServer.getSensorProxy(sensorsTable.getSelectedRow());
                    // When the selection is cleared, getSelectedRow returns -1, and that value is
                    // what gets passed to getSensorProxy above.
                    displaySensorControls(sensorProxy);
                }
            };
        });

        // Deferred with invokeLater so the first row is selected after start returns, on the event
        // thread; the listener above then shows that row's controls.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                sensorsTable.getSelectionModel().setSelectionInterval(0, 0);
            }
        });
    }

    protected void displaySensorControls(SensorProxy sensorProxy) {
        // Swaps Swing components, so it must run on the event dispatch thread; the check only runs
        // when assertions are enabled.
        assert SwingUtilities.isEventDispatchThread();

        JComponent controls;
        // Only GuiSensorProxy implementations supply their own controls; any other proxy,
        // including null, gets a centered placeholder label.
        if (sensorProxy instanceof GuiSensorProxy) {
            controls = ((GuiSensorProxy) sensorProxy).getGuiControls();
        } else {
            controls = new JLabel("No controls", SwingConstants.CENTER);
        }

        sensorControlsScrollPane.setViewportView(controls);
        // Re-applies the preferred sizes so the divider adjusts to the preferred height of the new
        // controls.
        splitPane.resetToPreferredSizes();
    }

    /**
     * getEventData method retrieves the user's input as a string format.
     */
    public String getEventData(String eventType) {
        // not applicable here
        return null;
    }

    /**
     * getGUI returns the display of the event generator to be shown in the
     * emulator
     */
    public JPanel getGUI() {
        return gui;
    }

    /**
     * getTitle returns the title to be used as the title for this view of the
     * event generator
     */
    public String getTitle() {
        // Looks up the localized title on each call.
        return ToolkitResources.getString("SENSORS");
    }

    public void setParent(ExternalEventManager extEventMgr) {
        // do nothing
    }

    /**
     * registers this event generator with the ExternalEventManager
     */
    public void setExternalEventManager(ExternalEventManager extEventMgr) {
        extEventMgr.register(this);
    }

    /**
     * setAPIName for register with ExternalEventManager
     */
    public void setAPIName(String name) {
        // processing to get String Arrays
        List list = StringUtils.parseList(name);
        // Converts the parsed list into an array of the same size; for example, a name that parses
        // to two entries gives a two-element array.
        apiName = (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * getAPIName need to implement the interface
     */
    public String[] getAPIName() {
        return apiName;
    }

    /**
     * Sets the command action callback instance that will be used to handle the
     * Help button.
     */
    public void setHelpTopicsAction(Action helpTopicsAction) {
        this.helpTopicsAction = helpTopicsAction;
    }

    public Action getHelpTopicsAction() {
        return helpTopicsAction;
    }

    public void setSensorProxyServer(SensorProxyServer sensorProxyServer) {
        this.sensorProxyServer = sensorProxyServer;
    }

    /**
     * Non-static inner class so that getColumnName can read the outer tableHeaders; it keeps its
     * own reference to the server it was built with.
     */
    class SensorsTableModel extends AbstractTableModel {

        private final SensorProxyServer sensorProxyServer;

        private static final String AVAILABLE_PROPERTY = "available";

        public SensorsTableModel(SensorProxyServer sensorProxyServer) {
            this.sensorProxyServer = sensorProxyServer;
            // Listens only to the server's "sensorProxy" property: an indexed event refreshes that
            // row alone, and any other event refreshes the whole table.
            sensorProxyServer.addPropertyChangeListener("sensorProxy",
                    new PropertyChangeListener() {

                        public void propertyChange(PropertyChangeEvent evt) {
                            if (evt instanceof IndexedEmbeddedPropertyChangeEvent) {
                                IndexedEmbeddedPropertyChangeEvent changeEvent = (IndexedEmbeddedPropertyChangeEvent) evt;
                                int index = changeEvent.getIndex();
                                changeEvent.getEmbeddedEvent();

                                // For example, an indexed event with index 3 redraws row 3 only.
                                fireTableRowsUpdated(index, index);
                            } else {
                                fireTableDataChanged();
                            }
                        }
                    });
        }

        public int getColumnCount() {
            // Fixed at three to match tableHeaders and the cases handled in getValueAt.
            return 3;
        }

        public int getRowCount() {
            // Read from the server on every call, so the table follows the server's current proxy
            // array after a change event.
            return sensorProxyServer.getSensorProxy().length;
        }

        public String getColumnName(int column) {
            return tableHeaders[column];
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the availability column can be edited, and only for GUI proxies that allow it.
            if (columnIndex == 2) {
                SensorProxy sensorProxy = sensorProxyServer.getSensorProxy(rowIndex);

                return isAvailabilityWritable(sensorProxy);
            } else {
                return false;
            }

        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Anything other than a Boolean in column 2 is ignored; the checkbox editor chosen
            // through getColumnClass supplies a Boolean.
            if (columnIndex == 2 && aValue instanceof Boolean) {
                SensorProxy sensorProxy = sensorProxyServer.getSensorProxy(rowIndex);

                // No table event is fired here; the row is redrawn only when the server sends a
                // change event.
                trySetAvailability(sensorProxy, (Boolean) aValue);
            }
        }

        private boolean isAvailabilityWritable(SensorProxy sensorProxy) {
            if (sensorProxy instanceof GuiSensorProxy) {
                GuiSensorProxy guiSensorProxy = (GuiSensorProxy) sensorProxy;
                return guiSensorProxy.isAvailableWritable();
            } else {
                // A proxy without GUI support is never editable in this column.
                return false;
            }
        }

        private void trySetAvailability(SensorProxy sensorProxy, boolean value) {
            try {
                // The setter is found by introspection because SensorProxy declares none; the call
                // goes to whatever write method the concrete proxy class has for "available".
                BeanInfo bi = Introspector.getBeanInfo(sensorProxy.getClass());

                PropertyDescriptor[] pds = bi.getPropertyDescriptors();

                for (PropertyDescriptor descriptor : pds) {
                    // The property name must match exactly; a proxy class without an "available"
                    // property is left unchanged.
                    if (AVAILABLE_PROPERTY.equals(descriptor.getName())) {
                        // try to set value

                        try {
                            Method writeMethod = descriptor.getWriteMethod();
                            // The boolean is boxed for invoke; errors thrown by the setter are
                            // caught and dropped below, so a failed edit leaves no trace.
                            writeMethod.invoke(sensorProxy, value);

                        } catch (IllegalArgumentException ex) {
                        } catch (IllegalAccessException ex) {
                        } catch (InvocationTargetException ex) {
                        }
                    }
                }
            } catch (IntrospectionException ex) {
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Returning Boolean makes JTable render and edit column 2 as a checkbox; the other
            // columns fall back to Object.
            if (columnIndex == 2) {
                return Boolean.class;
            } else {
                return super.getColumnClass(columnIndex);
            }
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            Object result;
            // The proxy is looked up even for column 0, which only shows the row index.
            SensorProxy sensorProxy = sensorProxyServer.getSensorProxy(rowIndex);
            switch (columnIndex) {
                case 0:
                    // Shows the zero-based row position rather than a value from the sensor; for
                    // example, the third row shows 2.
                    result = rowIndex;
                    break;
                case 1:
                    result = sensorProxy.getSensorInfo().getDescription();
                    break;
                case 2:
                    // Availability is read from the Sensor bean returned by getSensorInfo.
                    result = sensorProxy.getSensorInfo().isAvailable();
                    break;
                default:
                    assert false;
                    result = null;
            }
            return result;
        }

    }
}
