package com.sun.kvem.sensor;

import com.sun.kvem.beans.IndexedEmbeddedPropertyChangeEvent;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.sensor.api.GuiSensorProxy;
import com.sun.kvem.sensor.api.SensorProxy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * This implementation of the EventGenUI interface represents Sensors JSR
 * properties by means of a table. The table has the following columns:
 * 
 * (1) Sensor ID-- the (0-based) index of the sensor in the sensor list
 * currently in use.
 * 
 * (2) Sensor name -- the URL taken from the sensor's SensorInfo.
 * 
 * (3) Availability-- a boolean attribute indicating whether a given sensor is
 * currently available for measurement purposes.
 * 
 * The getEventData method has no meaning within the context of this
 * implementation, and will return null.
 */
public class SensorsEventGenPanel
implements EventGenUI {

	/**
	 * The field initializers have already run before this body, so the table model built below
	 * uses the sensorProxyServer created there.
	 */
	public SensorsEventGenPanel() {
		setSensorProxyServer(sensorProxyServer);
		setTitle("Sensors");

		// default values for header strings
		setTableHeader1("Id");
		// The headers are set before the table is built, because the table reads its column names
		// from tableHeaders through getColumnName.
		setTableHeader2("Sensor name");
		setTableHeader3("Available");

		// init the tool panel
		gui.setLayout(new BorderLayout());

		// create the table
		sensorsTable = new JTable(new SensorsTableModel(sensorProxyServer));
		// The selection listener shows controls for getSelectedRow() only, so only one sensor can
		// be selected at a time.
		sensorsTable
				.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Columns 0 to 2 are the three columns reported by SensorsTableModel.getColumnCount().
		sensorsTable.getColumnModel().getColumn(0).setPreferredWidth(50);
		sensorsTable.getColumnModel().getColumn(1).setPreferredWidth(200);
		sensorsTable.getColumnModel().getColumn(2).setPreferredWidth(100);

		// The viewport takes the table's full preferred size, so the top pane starts out showing
		// every row.
		sensorsTable.setPreferredScrollableViewportSize(sensorsTable
				.getPreferredSize());

		// add sensors table
		JScrollPane scrollPane = new JScrollPane(sensorsTable);

		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		splitPane.add(scrollPane, JSplitPane.TOP);
		splitPane.add(sensorControlsScrollPane, JSplitPane.BOTTOM);

		// Prevent from removing entirely either of the sub-components
		// of the split panel
		Dimension minSize = new Dimension(0, 100);
		scrollPane.setMinimumSize(minSize);
		sensorControlsScrollPane.setMinimumSize(minSize);

		gui.add(splitPane, BorderLayout.CENTER);

		// This runs after the split pane is assembled, because the listener fills
		// sensorControlsScrollPane and resets splitPane.
		bindControllers();

		gui.validate();
		gui.repaint();
	}

	/**
	 * Binds the table selection to the sensor controls area and selects the
	 * first sensor.
	 */
	private void bindControllers() {
		sensorsTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					/**
					 * Listen for selection events from the sensor table and
					 * display GUI controls for the current sensor.
					 */
					public void valueChanged(ListSelectionEvent e) {
						// Intermediate events during a drag are skipped, so the controls change
						// only once the selection has settled.
						if (!e.getValueIsAdjusting()) {
							SensorProxy sensorProxy = sensorProxyServer
									.getSensorProxy(sensorsTable
											.getSelectedRow());
							displaySensorControls(sensorProxy);
						}
					}
				});

		/*
		 * Display initial sensor controls. Use asynchronous invocation later
		 * because of the contraint of the order of component's intialization.
		 */
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Selecting row 0 fires valueChanged, which shows the first sensor's controls. It
				// runs later on the EDT, after the panel is fully built.
				sensorsTable.getSelectionModel().setSelectionInterval(0, 0);
			}
		});
	}

	/**
	 * Displays GUI controls for the specified <em>sensor</em> in the sensor
	 * controls area.
	 * 
	 * @param sensor
	 *            either GUI sensor, or any other sensor
	 */
	protected void displaySensorControls(SensorProxy sensor) {
		// This swaps Swing components, so it must run on the EDT. Both callers, the selection
		// listener and invokeLater, do so.
		assert (SwingUtilities.isEventDispatchThread());
		JComponent guiControls;
		if (sensor instanceof GuiSensorProxy) {
			guiControls = ((GuiSensorProxy) sensor).getGuiControls();
		} else {
			// Sensors that are not GUI proxies, and null (instanceof is false for null), get a
			// placeholder label.
			guiControls = new JLabel("No controls", JLabel.CENTER);
		}
		sensorControlsScrollPane.setViewportView(guiControls);
		// This moves the divider again to fit the preferred size of the new controls.
		splitPane.resetToPreferredSizes();
	}

	class SensorsTableModel extends AbstractTableModel {
		private static final String AVAILABLE_PROPERTY = "available";

		private final SensorProxyServer sensorProxyServer;

		public SensorsTableModel(SensorProxyServer sensorProxyServer) {
			this.sensorProxyServer = sensorProxyServer;

			// Listen to proxy registration events to update table
			sensorProxyServer.addPropertyChangeListener("sensorProxy",
					new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							// An indexed event names a single proxy, so only that row is redrawn.
							// Any other event reloads the whole table, because the row count may
							// have changed.
							if (evt instanceof IndexedEmbeddedPropertyChangeEvent) {
								IndexedEmbeddedPropertyChangeEvent eventIndexed = (IndexedEmbeddedPropertyChangeEvent) evt;
								int index = eventIndexed.getIndex();
								eventIndexed.getEmbeddedEvent();
								fireTableRowsUpdated(index, index);
							} else {
								fireTableDataChanged();
							}
						}
					});
		}

		public int getColumnCount() {
			// This must stay in step with tableHeaders (length 3) and with the switch in
			// getValueAt.
			return 3;
		}

		public int getRowCount() {
			SensorProxy[] sensorProxies = sensorProxyServer.getSensorProxy();
			return sensorProxies.length;
		}

		public String getColumnName(int column) {
			return tableHeaders[column];
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the availability column can be edited, and only for proxies that report
			// isAvailableWritable().
			if (columnIndex == 2) {
				SensorProxy sensor = sensorProxyServer
						.getSensorProxy(rowIndex);
				return isAvailabilityWritable(sensor);
			} else {
				return false;
			}
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == 2 && aValue instanceof Boolean) {
				SensorProxy sensor = sensorProxyServer
						.getSensorProxy(rowIndex);
				boolean available = ((Boolean) aValue).booleanValue();
				trySetAvailability(sensor, available);
			}
		}

		/**
		 * Non-GUI proxies and null are never writable.
		 */
		private boolean isAvailabilityWritable(SensorProxy sensor) {
			if (sensor instanceof GuiSensorProxy) {
				return ((GuiSensorProxy) sensor).isAvailableWritable();
			}
			return false;
		}

		/**
		 * This writes the "available" bean property through whatever write method introspection
		 * finds on the proxy class. Introspection and invocation failures are swallowed, and
		 * availability is then left unchanged.
		 */
		private void trySetAvailability(SensorProxy sensor, boolean available) {
			try {
				Class sensorProxyClass = sensor.getClass();
				BeanInfo beanInfo = Introspector.getBeanInfo(sensorProxyClass);
				PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
				for (int i = 0; i < pds.length; ++i) {
					PropertyDescriptor pd = pds[i];
					if (AVAILABLE_PROPERTY.equals(pd.getName())) {
						try {
							pd.getWriteMethod().invoke(sensor,
									new Object[] { Boolean.valueOf(available) });
						} catch (IllegalArgumentException e) {
							// Ignore
						} catch (IllegalAccessException e) {
							// Ignore
						} catch (InvocationTargetException e) {
							// Ignore
						}
					}
				}
			} catch (IntrospectionException e) {
				// Ignore
			}
		}

		public Class<?> getColumnClass(int columnIndex) {
			// With Boolean as the column class, JTable renders and edits column 2 as a checkbox.
			// The other columns fall back to Object and are shown with toString.
			if (columnIndex == 2) {
				return Boolean.class;
			} else {
				return super.getColumnClass(columnIndex);
			}
		}

		public Object getValueAt(int row, int col) {
			Object value;
			SensorProxy sensorProxy = sensorProxyServer.getSensorProxy(row);
			switch (col) {
			case 0:
				// The Id is the 0-based row index itself, not a value stored in the proxy.
				value = Integer.valueOf(row);
				break;
			case 1:
				value = sensorProxy.getSensorInfo().getURL();
				break;
			case 2:
				// The value is autoboxed to Boolean, matching getColumnClass for column 2.
				value = sensorProxy.getSensorInfo().isAvailable();
				break;
			default:
				// invalid headers column
				value = null;
				assert (false);
			}
			return value;
		}
	}

	public String getEventData(String title) {
		return null;
	}

	public JPanel getGUI() {
		return gui;
	}

	public String getTitle() {
		return title;
	}

	public void setParent(JFrame f) {
		parent = f;
	}

	public void setSensorProxyServer(SensorProxyServer sensorProxyServer) {
		this.sensorProxyServer = sensorProxyServer;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTableHeader1(String header) {
		tableHeaders[0] = header;
	}

	public void setTableHeader2(String header) {
		tableHeaders[1] = header;
	}

	public void setTableHeader3(String header) {
		tableHeaders[2] = header;
	}

	// private instance data

	private JFrame parent;

	private final JPanel gui = new JPanel();

	private JScrollPane sensorControlsScrollPane = new JScrollPane();

	private JTable sensorsTable;
	private JSplitPane splitPane;

	private String title;

	// table header's strings
	private String[] tableHeaders = new String[3];

	private SensorProxyServer sensorProxyServer = new SensorProxyServer();

}
