/*
 * Builds a system-modal SWT dialog where the user picks a serial port and a baud rate, and stores
 * both through SdkUtil settings. open() loads the config and picks defaults from earlier saved
 * settings or from the config. It fills the port combo through updatePortList and loadPortNames,
 * which first make javax.comm rebuild its port list by reflection, and fills the baud combo from
 * the comma-separated "baud.selections" property. The load methods report which entry to preselect
 * through the selectedPortIndex and selectedBaudIndex fields, which are read right after each
 * call. Save stores the choices and closes the shell; cancel only closes it.
 */
package com.sonyericsson.sdkme.proxy;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.comm.CommPortIdentifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.common.SdkUtil;

/**
 * SettingsDialog class implements a settings dialog for SdkMe.
 */
public class SettingsDialog extends Dialog {

  /**
   * Config loaded by open(); loadBaudRates reads it, so it must be set before that call.
   */
  Properties settings = null;

  private String baudRate;
  private String comPort;
  /**
   * Read once when the dialog is built, with true as the default; nothing in this class changes
   * it, so saveSettings writes back the same value.
   */
  private boolean connectOnStartup = SdkUtil.getBooleanSetting("connect.startup", true);
  //convenience information from loading
  private int selectedPortIndex = 0;
  /**
   * Set as a side effect of loadBaudRates; if the saved rate is not in the list it keeps its
   * earlier value, 0 for a new dialog, so the first rate is shown.
   */
  private int selectedBaudIndex = 0;
  
  Display display;
  Shell parentShell;
  /**
   * When set through setInitialBounds before open(), the dialog is placed 20 pixels right of and
   * below these bounds instead of being centred.
   */
  Rectangle initialBounds = null;
  Shell shell;
  Combo baudCombo;
  Combo portCombo;
  ResourceBundle messages;

  int locationX = 300;
  int locationY = 300;
  
  /**
   * Standalone launcher: open() returns at once, so this loop dispatches events until the dialog's
   * own shell is disposed by Save or Cancel.
   */
  public static void main(String[] args) {
    Display disp = new Display();
    Shell shell = new Shell(disp);
    SettingsDialog sd = new SettingsDialog(shell);
    sd.open();
    while (!sd.shell.isDisposed()) {
      if (!disp.readAndDispatch()) {
        disp.sleep();
      }
    }
    disp.dispose();
  }

  public SettingsDialog(Shell parent) {
    this(parent, 0);
  }

  public SettingsDialog(Shell parent, int style) {
    super(parent, style);
  }

  /**
   * Disposing the shell is what ends the event loop in main.
   */
  protected final void closeDialog() {
    shell.dispose();
  }

  /**
   * Splits "baud.selections" on commas and trims each entry, recording the index of the entry
   * equal to previouslySaved. Example: "9600, 57600,115200" with saved "115200" takes 9600 and
   * 57600 in the loop and 115200 as the tail, so selectedBaudIndex becomes 2.
   */
  private final Vector loadBaudRates(String previouslySaved) {

    Vector answer = new Vector();

    String bauds = settings.getProperty("baud.selections");
    int start = 0;
    int comma = bauds.indexOf(',', start);
    while (comma != -1) {
      String aBaudRate = bauds.substring(start, comma).trim();
      answer.addElement(aBaudRate);
      if (previouslySaved != null && previouslySaved.compareTo(aBaudRate) == 0) {
        selectedBaudIndex = answer.size() - 1;
      }
      start = comma + 1;
      comma = bauds.indexOf(',', start);
    }
    // The text after the last comma, or the whole string when there is no comma, is handled here
    // because the loop only takes entries that end in a comma.
    String aBaudRate = bauds.substring(start).trim();
    answer.addElement(aBaudRate);
    if (previouslySaved != null && previouslySaved.compareTo(aBaudRate) == 0) {
      selectedBaudIndex = answer.size() - 1;
    }
    return answer;
  }

  /**
   * Collects the names of serial ports only, sorts them and sets selectedPortIndex to the position
   * of previouslySaved; if it is absent the index keeps its earlier value.
   */
  private final List loadPortNames(String previouslySaved) {
    List represented = new ArrayList();
    //get the available serial ports
    CommPortIdentifier ci;
    Enumeration portEnum = loadPortIdentifiers();
    while (portEnum.hasMoreElements()) {
      ci = (CommPortIdentifier) portEnum.nextElement();
      if (ci.getPortType() == CommPortIdentifier.PORT_SERIAL) {
        represented.add(ci.getName());
      }
    }

    //sort them for naming, COM ports by their number
    Collections.sort(represented, new Comparator() {

      // Both names starting with "COM" compare by their numeric suffix, so COM2 sorts before
      // COM10, where a plain string compare would put "COM10" first; any other pair compares as
      // strings.
      public final int compare(Object o1, Object o2) {
        int suggestedOrder = 0;
        if (o1 instanceof String && o2 instanceof String) {
          String s1 = (String) o1;
          String s2 = (String) o2;
          if (s1.startsWith("COM") && s2.startsWith("COM")) {
            int id1 = 0;
            int id2 = 0;
            try {
              id1 = Integer.parseInt(s1.substring("COM".length()));
              id2 = Integer.parseInt(s2.substring("COM".length()));
            } catch (NumberFormatException ne) {
              //ignore it
            }
            // If s1's suffix is not a number, both ids stay 0 and the names compare equal; if only
            // s2's fails, id2 stays 0, so s1's number alone decides the order.
            suggestedOrder = id1 - id2;
          } else {
            suggestedOrder = s1.compareTo(s2);
          }
        }
        return suggestedOrder;
      }
    });

    //search for the previously saved
    for (int i = 0; i < represented.size(); i++) {
      String portName = (String) represented.get(i);
      if (previouslySaved != null && previouslySaved.equals(portName)) {
        selectedPortIndex = i;
        break;
      }
    }
    return represented;
  }

  /**
   * Clears CommPortIdentifier's static masterIdList and then runs its loadDriver method on the
   * javax.comm.properties file, so that getPortIdentifiers lists ports added since the last load.
   */
  private final Enumeration loadPortIdentifiers() {
    try {
      //reset the cached port list
      Field ridList = (commClass == null ? (commClass = loadClass("javax.comm.CommPortIdentifier")) : commClass).getDeclaredField("masterIdList");
      // Both the field and the method are not public, so access checks must be turned off before
      // they are used.
      ridList.setAccessible(true);
      // Static field, so the target object is null.
      ridList.set(null, null);
      
      //reload the driver through reflection so the port list is rebuilt
      
      String propsFile = new StringBuffer().append(
              System.getProperty("javax.comm.properties")).append(
              File.separator).append(
              "javax.comm.properties").toString();
      
      // The class objects are looked up once and cached in the static commClass and stringClass
      // fields.
      Method load =
              (commClass == null ? (commClass = loadClass(
                      "javax.comm.CommPortIdentifier")) : commClass).getDeclaredMethod(
              "loadDriver", new Class[]{stringClass == null ? (stringClass = loadClass(
              "java.lang.String")) : stringClass});
      load.setAccessible(true);
      // The path is the directory given by the javax.comm.properties system property joined with a
      // file of that same name.
      load.invoke(null, new Object[]{propsFile});
    } catch (Exception e) {
      // A failure is only logged; the port list that was already loaded is still returned below.
      SdkLogger.getInstance().log("Unable to load comm driver. " + e, 0);
    }
    return CommPortIdentifier.getPortIdentifiers();
  }

  /**
   * Builds and shows the dialog without waiting for it to close. The order matters: comPort must
   * be resolved before updatePortList, because loadPortNames uses it to choose the entry to
   * preselect.
   */
  public final void open() {
    messages = SdkUtil.getInterfaceStrings();
    ResourceBundle imgs = SdkUtil.getImageNames();
    parentShell = getParent();
    display = parentShell.getDisplay();
    final Font baudBig = new Font(display, "Courier", 10, SWT.NORMAL);
    final Color black = display.getSystemColor(SWT.COLOR_BLACK);
    final Color white = display.getSystemColor(SWT.COLOR_WHITE);
    
    // System modal, so other windows cannot be used while the dialog is open.
    shell = new Shell(display, SWT.DIALOG_TRIM | SWT.SYSTEM_MODAL);
    shell.setText(messages.getString("settings.window.name"));
    shell.setImage(new Image(display, SdkUtil.getImageStream("settings.icon")));
    
    FormLayout fl = new FormLayout();
    shell.setLayout(fl);
    
    settings = SdkUtil.loadConfig();
    
    final Composite choice = new Composite(shell, SWT.NONE);
    choice.setLayout(new FormLayout());
    
    //serial port selection
    Label serialPortName = new Label(choice, SWT.NONE);
    serialPortName.setText(messages.getString("settings.serial.port.name"));
    serialPortName.setAlignment(SWT.LEFT);
    portCombo = new Combo(choice, SWT.DROP_DOWN | SWT.READ_ONLY);
    
    //default: setting from earlier, else the configured port
    comPort = SdkUtil.getSetting("setting.com.port");
    // A port saved by this dialog comes first; the "comm" config property is used only when
    // nothing was saved.
    if (comPort == null) {
      comPort = settings.getProperty("comm");
    }
    
    //get port list
    updatePortList();
    //serial port baud selection
    Label serialBaudName = new Label(choice, SWT.NONE);
    serialBaudName.setText(messages.getString("settings.serial.baud.rate"));
    
    int width = Math.max(serialBaudName.computeSize(SWT.DEFAULT, SWT.DEFAULT).x,
            serialPortName.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
    
    //default: setting from earlier, else the configured rate
    baudRate = SdkUtil.getSetting("setting.baud.rate");
    if (baudRate == null) {
      baudRate = settings.getProperty("baud");
    }
    // Final fallback when neither a saved setting nor the "baud" config property exists.
    if (baudRate == null) {
      baudRate = "115200";
    }
    
    baudCombo = new Combo(choice, SWT.DROP_DOWN | SWT.READ_ONLY);
    Vector baudRates = loadBaudRates(baudRate);
    final String[] baudRatesArray = new String[baudRates.size()];
    baudRates.toArray(baudRatesArray);
    
    Button ok = new Button(shell, SWT.PUSH);
    ok.setText(messages.getString("settings.save"));
    ok.setToolTipText(messages.getString("settings.ok.tip"));
    ok.setFocus();
    // Save writes the settings before disposing the shell, because saveSettings reads the combos
    // and needs them alive.
    ok.addListener(SWT.Selection, new Listener() {

      public final void handleEvent(Event e) {
        saveSettings();
        closeDialog();
      }
    });
    
    Button cancel = new Button(shell, SWT.PUSH);
    cancel.setText(messages.getString("settings.cancel"));
    cancel.setToolTipText(messages.getString("settings.cancel.tip"));
    cancel.addListener(SWT.Selection, new Listener() {

      public final void handleEvent(Event e) {
        closeDialog();
      }
    });
    
    //set layouts
    
    FormData fd = new FormData();
    // Each label sits 10 pixels left of its combo with the bottoms aligned; the combos are 80 by
    // 50 hints pinned to the right edge.
    fd.bottom = new FormAttachment(portCombo, 0, SWT.BOTTOM);
    fd.right = new FormAttachment(portCombo, -10, SWT.LEFT);
    serialPortName.setAlignment(SWT.RIGHT);
    serialPortName.setLayoutData(fd);
    
    fd = new FormData(80, 50);
    fd.right = new FormAttachment(100, 0);
    fd.top = new FormAttachment(0, 0);
    
    portCombo.setLayoutData(fd);
    
    fd = new FormData();
    fd.bottom = new FormAttachment(baudCombo, 0, SWT.BOTTOM);
    fd.right = new FormAttachment(baudCombo, -10, SWT.LEFT);
    serialBaudName.setAlignment(SWT.RIGHT);
    serialBaudName.setLayoutData(fd);
    
    fd = new FormData(80, 50);
    fd.right = new FormAttachment(100, 0);
    // The baud combo sits 5 pixels below the port combo.
    fd.top = new FormAttachment(portCombo, 5, SWT.BOTTOM);
    
    baudCombo.setLayoutData(fd);
    
    fd = new FormData();
    fd.right = new FormAttachment(cancel, -10, SWT.LEFT);
    fd.bottom = new FormAttachment(cancel, 0, SWT.BOTTOM);
    fd.width = 80;
    ok.setLayoutData(fd);
    fd = new FormData();
    
    // Cancel is anchored 10 pixels from the right edge and 16 from the bottom; OK sits 10 pixels
    // to its left.
    fd.right = new FormAttachment(100, -10);
    fd.bottom = new FormAttachment(100, -16);
    fd.width = 80;
    cancel.setLayoutData(fd);
    fd = new FormData();
    fd.top = new FormAttachment(0, 10);
    fd.right = new FormAttachment(cancel, 0, SWT.RIGHT);
    fd.left = new FormAttachment(0, 10);
    // The choice area fills from the top down to 20 pixels above the buttons.
    fd.bottom = new FormAttachment(cancel, -20, SWT.TOP);
    
    choice.setLayoutData(fd);
    try {
      // If the items cannot be set, the shell is disposed and the dialog is never shown.
      baudCombo.setItems(baudRatesArray);
    } catch (Exception ee1) {
      System.err.println("setItems failed.");
      shell.dispose();
      return;
    }
    baudCombo.select(selectedBaudIndex);
    
    // Packing before the location is computed gives the shell its final size.
    shell.pack();
    
    if (initialBounds != null) {
      locationX = initialBounds.x + 20;
      locationY = initialBounds.y + 20;
    } else {
      // Centres using a fixed 200-pixel size: on a 1280 by 1024 display this gives (1280 - 200) /
      // 2 = 540 and (1024 - 200) / 2 = 412.
      locationX = (display.getBounds().width - 200) / 2;
      locationY = (display.getBounds().height - 200) / 2;
    }
    shell.setLocation(locationX, locationY);
    shell.open();
  }

  /**
   * Expects the baud combo to have a selection; the port is saved only when one is selected.
   */
  protected final void saveSettings() {
    
    if (portCombo.getSelectionIndex() != -1) {
      comPort = (portCombo.getItem(portCombo.getSelectionIndex()));
      SdkUtil.setSetting("setting.com.port", comPort);
    }
    
    // A selection is always present here, because open() selects selectedBaudIndex after filling
    // the combo.
    baudRate = (baudCombo.getItem(baudCombo.getSelectionIndex()));
    SdkUtil.setSetting("setting.baud.rate", baudRate);
    
    SdkUtil.setSetting("connect.startup", Boolean.toString(connectOnStartup));
  }

  public final void setInitialBounds(Rectangle initial) {
    this.initialBounds = initial;
  }

  /**
   * Reruns the port names search and refills the port selection.
   */
  public final void updatePortList() {

    // Uses the current comPort as the entry to preselect, so it can be called again to refresh the
    // list after ports change.
    List portNames = loadPortNames(comPort);
    final String[] portNamesArray = new String[portNames.size()];
    portNames.toArray(portNamesArray);
    try {
      // On failure the whole dialog is disposed, not just the combo.
      portCombo.setItems(portNamesArray);
    } catch (Exception ee1) {
      shell.dispose();
      return;
    }
    portCombo.select(selectedPortIndex);
  }
  
  static Class commClass;
  static Class stringClass;
  
  /**
   * Turns a missing class into NoClassDefFoundError, so a failed lookup is not caught by the
   * catch-all handler in loadPortIdentifiers.
   */
  static final Class loadClass(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException classnotfoundexception) {
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }
}
