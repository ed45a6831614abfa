package com.sun.kvem.extension.modules;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.extension.DataNotValidException;
import com.sun.kvem.extension.ExtensionModule;
import com.sun.kvem.extension.ExtensionModuleConfigurationGUI;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.EditableProperty;

import java.awt.BorderLayout;
import java.awt.Container;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Extension backed by a flat Properties store. Only the keys of the editors built in the
 * constructor are read, written or shown.
 */
public abstract class SimpleExtension extends ExtensionModule {
    
    protected final Properties properties = new Properties();
    private final EditableProperty[] propertyEditors;
    
    private static final Debug debug = Debug.create(SimpleExtension.class);
    
    private final ArrayList utilityList = new ArrayList();
    
    public SimpleExtension(ExtensionModuleManager extensionModuleManager) {
        super(extensionModuleManager);
        
        // This abstract hook runs during the superclass construction chain, before the subclass's
        // own fields are initialised. An override must not depend on those fields.
        EditableProperty[] createdEditors = createPropertyEditors(properties);
        if (createdEditors == null) {
            // A null result is treated as having no editors, so later loops never see a null
            // array.
            createdEditors = new EditableProperty[0];
        }
        propertyEditors = createdEditors;
    }
    
    public void setProperties(Properties properties) {
        // Only editor keys are copied in. A key missing from the input becomes "", so old values
        // are not kept.
        for (int i = 0; i < propertyEditors.length; i++) {
            String key = propertyEditors[i].getKey();
            String propVal = properties.getProperty(key, "");
            debug.println(3, "{0}: = {1}", key, propVal);
            this.properties.setProperty(key, propVal);
        }
    }
    
    public void getProperties(Properties properties) {
        // Every editor key is written out, with "" for a key that has no value, so the output
        // always holds the full key set.
        for (int i = 0; i < propertyEditors.length; i++) {
            String key = propertyEditors[i].getKey();
            String val = this.properties.getProperty(key, "");
            properties.setProperty(key, val);
        }
    }
    
    protected void addUtility(String label, String methodName) {
        utilityList.add(new SimpleUtility(this,label,methodName));
    }
    
    protected void addUtility(String label, String methodName, String mnemonic) {
        utilityList.add(new SimpleUtility(this,label,methodName,mnemonic));
    }
    
    protected void addUtility(String label, Icon icon, String methodName) {
        utilityList.add(new SimpleUtility(this,label,icon,methodName));
    }
    
    /**
     * Adds a utility action to this extension.
     *
     * @param label the label to put in the toolbar button and the menu.
     * @param icon
     * @param methodName the method that will be called when the button is Act.
     * @param mnemonic mnemonic.
     */
    protected void addUtility(String label, Icon icon, String methodName, String mnemonic) {
        // Passing a null renderer makes SimpleUtility fall back to its shared default renderer.
        utilityList.add(new SimpleUtility(this,label,icon,methodName,mnemonic,null));
    }
    
    /**
     * Loads an icon from the toolkit's image directory.
     *
     * @param name
     */
    protected Icon getIcon(String name){
        // The name is resolved under the toolkit's lib/images directory. Nothing is checked here
        // if the file is missing.
        return new ImageIcon(ToolkitDirs.LIB+"/images/"+name);
    }
    
    /**
     * Invokes the public no-argument method with the given name on this extension.
     *
     * @param methodName
     */
    public void callUtility(String methodName) {
        debug.println(3, "Calling utility method {0}", methodName);
        try {
            // The lookup runs on the runtime subclass, so utility methods must be public and take
            // no arguments. A failure is only logged.
            Method method = getClass().getMethod(methodName, new Class[]{});
            method.invoke(this, new Object[]{});
        }
        catch (Exception ex) {
            debug.println(1,"Cannot call utility method {0}", methodName);
            debug.exception(3,ex);
        }
    }
    
    /**
     * Creates a properties editor for each property in <i>defaultProperties</i>.
     *
     * @param defaultProperties the properties for which to create the
     *	      property editors.
     */
    protected abstract EditableProperty[] createPropertyEditors(
            Properties defaultProperties);
    
    /**
     * Creates the configuration GUI for a collection of properties.
     *
     * @param extensionModuleConfigurationGUI the control that will contain the
     *	      property fields.
     * @param propertyEditors containst the properties the GUI must handle.
     */
    protected abstract void createGUI(
            Container extensionModuleConfigurationGUI,
            EditableProperty propertyEditors[]);
    
    /**
     * Validates the data in the configuration GUI. If not valid, a
     * {@link DataNotValidException} should be thrown.
     *
     * @param propertyEditors the property editors builds by
     *	      {@link createPropertyEditors}.
     */
    protected void validate(EditableProperty propertyEditors[])
            throws DataNotValidException {
        // By default, do nothing.
    }
    
    public ExtensionModuleConfigurationGUI getConfigurationGUI()
    {
        ExtensionModuleConfigurationGUI confPanel = new ConfigurationGUI();
        // Subclasses fill the panel. If they add no components, null is returned, and the
        // composite then shows no section for this module.
        createGUI(confPanel, propertyEditors);
        
        return (confPanel.getComponentCount() == 0) ? null : confPanel;
    }
    
    public Utility[] getUtilities()
    {
        // Returns null, not an empty array, when no utility was added. Callers must check for
        // null.
        if (utilityList.size() > 0)
        {
            Utility[] array = new Utility[utilityList.size()];
            int c = 0;
            for(Iterator i = utilityList.iterator(); i.hasNext();){
                // Every element was added by addUtility as a SimpleUtility, so the cast holds.
                array[c++] = (SimpleUtility)i.next();
            }
            return array;
        }
        
        return null;
    }
    
    /**
     * Return the name to appear on the border.  Default implementation returns getLabel();
     */
    protected String getBorderTitle() {
        return getLabel();
    }
    
    class ConfigurationGUI extends ExtensionModuleConfigurationGUI {
        
        public ConfigurationGUI() {
            super(SimpleExtension.this);
            setLayout(new BorderLayout());
        }
        
        public void setProperties(Properties properties) {
            // A key missing from the input shows as "" in its editor.
            for (int i = 0; i < propertyEditors.length; i++) {
                String valStr = properties.getProperty(
                        propertyEditors[i].getKey(), "");
                propertyEditors[i].setValue(valStr);
            }
        }
        
        public void commitProperties() {
            for (int i = 0; i < propertyEditors.length; i++) {
                // Each editor pushes its own value. This GUI does not copy values back into the
                // module's properties.
                propertyEditors[i].updatePreferences();
            }
        }
        
        
        public void validateData()
                throws DataNotValidException {
            
            // Gathers every invalid field's message, one per line, and reports the first invalid
            // field's component.
            int errCount = 0;
            StringBuffer strBuff = new StringBuffer();
            JComponent firstInvalidField = null;
            for (int i = 0; i < propertyEditors.length; i++) {
                if (!propertyEditors[i].isValid()) {
                    if (errCount++ == 0) {
                        firstInvalidField = propertyEditors[i].getComponent();
                    }
                    strBuff.append(propertyEditors[i].getErrorMessage());
                    strBuff.append("\n");
                }
            }
            
            if (errCount > 0) {
                throw new DataNotValidException(firstInvalidField,
                        strBuff.toString());
            }
            
            // The subclass hook runs only after every field passes its own check.
            SimpleExtension.this.validate(propertyEditors);
        }
    }
}
