package com.sun.kvem.externalevents;

import com.sun.kvem.Screen;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.midp.io.j2se.wma.client.WMAClientBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 *
 * This class implements the interface between user code running in the VM and the emulator.
 * In particular it manages the LCD mode, the system properties, the phone number, the content ID
 * descriptors and the muglet data.
 */
public class SprintBridge {

    private static String GCDStorageFileName = "ContentDescriptors.dat";
    private static String mugletSuite = null;
    private static final String MUGLETS = "_muglets";
    // List of listeners for VM Up events
    private static Vector vmUpListeners = new Vector();
    /**
     * Becomes true after the first notifyVmIsUp and is never reset.
     */
    private static boolean vmUpFlag = false;
    
    /**
     * Switches between the main LCD and the popup LCD.
     * 
     * @param mode true means that the new running app is only for the popup LCD
     */
    public static void setLCDMode(boolean mode)
    {
        Screen.setMainScreen(mode);
    }
    
    /**
     * This method allows the check of existence of a running app on the popup LCD
     * @return true if an app has been set for the popup LCD
     */
    public static boolean hasExternalScreen()
    {
        return Screen.hasExternalScreen();
    }
    
    /**
     * This method gets the system state property whose name is given as a parameter.
     * @param prop is the required property
     * @return the value of the property
     */
    public static String getProperty(String prop)
    {
        return (String) SystemStatesProperties.getSystemStatesPropsObj().get(prop);
    }
    
    /**
     * You can set a property
     * @param key is the property's name
     * @param value is the property's value
     */
    public static void setProperty(String key, String value)
    {
        SystemStatesProperties.getSystemStatesPropsObj().put(key, value);
    }
    
    /**
     * @return the number of this phone
     */
    public static String getPhoneNumebr()
    {
        return WMAClientBridge.getPhoneNumber();
    }
    
    /**
     * This method is called by the midlet to retrieve the muglet's data
     * @param id is the id of the requested data
     * @param path is the running midlet's path
     * @return the stored data
     */
    public static String getMuglet(String id, String path)
    {
        Properties p = new Properties();
        // Takes the name of the directory holding the last path element, scanning from the end.
        // For example, "/a/b/ID/file.jar" reversed is "raj.elif/DI/b/a/". The text between its
        // first two separators is "DI", which reverses back to "ID". With fewer than two
        // separators, substring throws before the try, so the exception reaches the caller.
        StringBuffer str = new StringBuffer(path);
        str.reverse();
        int ind = str.indexOf(File.separator);
        String mId = str.substring(ind+1, str.indexOf(File.separator, ind+1));
        StringBuffer id2 = new StringBuffer(mId);
        mId = new String(id2.reverse());
        
        String midletDir = ToolkitDirs.APPDB + File.separator + mId;
        try{
            File file = new File(midletDir + File.separator + MUGLETS);
            // A missing file, a missing id or any read error all give "", never null.
            if(!file.exists())
                return "";
            FileInputStream in= new FileInputStream(file);
            p.loadFromXML(in);
            in.close();
            String ret = p.getProperty(id);
            if(ret == null)
                return "";
            return ret;
        }catch(Exception e){
            e.printStackTrace();
        }
        return "";
        
    }
    
    /**
     * This method stores the muglet's data
     * @param id is the id of the data to be stored
     * @param data is the data name
     * @param path is the path of the running midlet
     */
    public static void storeMuglet(String id, String data, String path)
    {
        Properties p = new Properties();
        // Same directory-name extraction as getMuglet.
        StringBuffer str = new StringBuffer(path);
        str.reverse();
        int ind = str.indexOf(File.separator);
        String mId = str.substring(ind+1, str.indexOf(File.separator, ind+1));
        StringBuffer id2 = new StringBuffer(mId);
        mId = new String(id2.reverse());
        String midletDir = ToolkitDirs.APPDB + mId;
        try{
            File file = new File(midletDir + File.separator + MUGLETS);
            if(file.exists()){
                FileInputStream in = new FileInputStream(file);
                p.loadFromXML(in);
                in.close();
                // The file is removed once read and written again in full below.
                file.delete();
            }
            if(!id.equals(""))
                p.put(id, data);
            else{
                // an empty id removes every entry whose value starts with data
                Vector v = new Vector();
                for(Iterator i=p.keySet().iterator(); i.hasNext();){
                    String element =(String) i.next();
                    String check = (String)p.get(element);
                    // An empty data string matches every value, so an empty id with empty data
                    // clears all entries.
                    if(check.startsWith(data)){
                        v.add(element);
                    }
                }
                // Keys are collected first and removed afterwards, because removing while
                // iterating keySet would throw ConcurrentModificationException.
                for(int i=0; i<v.size(); i++){
                    p.remove(v.get(i));
                }
            }
            file = new File(midletDir + File.separator + MUGLETS);
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            p.storeToXML(out, "");
            out.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * This method is called to retrieve one of the stored GCD
     * @param gcd is the GCD id
     * @return the matching GCD
     */
    public static String getContentIdDescriptor(String gcd)
    {
        try{
            File file = new File(ToolkitDirs.LIB + GCDStorageFileName);
            if(!file.exists())
                return "";
            FileInputStream in = new FileInputStream(file);
            Properties p = new Properties();
            p.loadFromXML(in);
            String val = (String) p.get(gcd);
            // The result is the id, a comma and the stored value; an absent id gives the text null
            // after the comma. A missing file gives "", and any read error gives null.
            return gcd + "," + val;
        }catch(Exception e){
            return null;
        }
    }
    
    public static String getScheduledMuglet()
    {
        return mugletSuite;
    }
    
    /**
     * Holds a single pending suite; a later call replaces it.
     */
    public static void setNextMugletToRun(String midlet)
    {
        mugletSuite = midlet;
    }
    
    public static void notifyVmIsUp() {
    	// Listeners are called on the first call only. Any added afterwards are never notified.
    	if( !vmUpFlag ) {
	    	for (int i = 0; i < vmUpListeners.size(); i++) {
	    		VmUpEventListener l = (VmUpEventListener) vmUpListeners.elementAt(i);
	    		l.notifyVmUpEvent();
	    	}
	    	vmUpFlag = true;
    	}
    }
    
    /**
     * Add a listener for vm up events. The listener's
     * <code>notifyVmUpEvent()</code> method is called once the VM is up.<p>
     * @param l the listener received.
     */
    public static synchronized void addExitListener(VmUpEventListener l) {
    	vmUpListeners.addElement(l);
    }
    
    /**
     * Remove a listener from the list for vm up events.<p>
     * @param l the listener to be removed
     */
    public static synchronized void removeExitListener(VmUpEventListener l) {
    	vmUpListeners.removeElement(l);
    }    
    
}
