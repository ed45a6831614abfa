/*
 * Composite module that passes property loading, property saving and utility listing on to a fixed
 * array of child modules, in array order. Its configuration GUI stacks each child's GUI in its own
 * titled panel, from top to bottom, and its set, commit and validate calls go to those child GUIs
 * in the same order. callUtility looks up a method by reflection on the runtime class of this
 * module and invokes it.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.extension.DataNotValidException;
import com.sun.kvem.extension.ExtensionModule;
import com.sun.kvem.extension.ExtensionModuleConfigurationGUI;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.util.ToolkitResources;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Composite extension module that delegates to its child (sub) modules.
 */

public abstract class ExtensionModuleComposition extends ExtensionModule
{
    private static final Debug debug = Debug.create(ExtensionModuleComposition.class);

    /**
     * The order of this array sets the order of every delegated call and the top-to-bottom order
     * of the child panels.
     */
    ExtensionModule[] subModules;

    public ExtensionModuleComposition(ExtensionModuleManager extensionModuleManager,ExtensionModule[] extensionModules)
    {
        super(extensionModuleManager);
        // Cloning keeps later changes to the caller's array out of this module, but the copy is
        // shallow, so the child modules themselves are shared.
        subModules = extensionModules.clone();
    }

    public void setProperties(Properties properties)
    {
        for (int i = 0; i < subModules.length; i++)
        {
            // Every child reads from the same Properties object.
            subModules[i].setProperties(properties);
        }
    }

    public void getProperties(Properties properties)
    {
        for (int i = 0; i < subModules.length; i++)
        {
            // All children write into one Properties object, so when two children set the same
            // key, the value from the later child in the array wins.
            subModules[i].getProperties(properties);
        }
    }

    public ExtensionModuleConfigurationGUI getConfigurationGUI()
    {
        ConfigurationGUI confPanel = new ConfigurationGUI();
        // The constructor has already added the child panels, so this label is placed below them.
        JLabel label = new JLabel(ToolkitResources.getString("CHANGES_TEXT"));
        confPanel.add(label);
        return confPanel;
    }

    public Utility[] getUtilities()
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < subModules.length; i++)
        {
            Utility[] util = subModules[i].getUtilities();
            // A child that returns null or an empty array adds nothing. The result is never null
            // but can be an empty array.
            if (util!=null && util.length > 0)
            {
                for (int j = 0; j < util.length; j++)
                {
                    list.add(util[j]);
                }
            }
        }
        return (Utility[])list.toArray(new Utility[list.size()]);
    }

    /**
     * Invokes the public no-argument method with the given name on this module.
     *
     * @param methodName
     */
    public void callUtility(String methodName)
    {
        debug.println(3, "Calling utility method {0}", methodName);
        try
        {
            // Only a public method with no parameters is found, including an inherited one, so
            // subclasses can expose utilities as plain public methods.
            Method method = getClass().getMethod(methodName, new Class[]{});
            method.invoke(this, new Object[]{});
        }
        catch (Exception ex)
        {
            // Every failure is logged and then dropped, including a missing method and an
            // exception thrown by the method itself, so the caller gets no signal.
            debug.println(1, "Cannot call utility method {0}", methodName);
            debug.exception(3, ex);
        }
    }

    class ConfigurationGUI extends ExtensionModuleConfigurationGUI
    {
        private ExtensionModuleConfigurationGUI[] guis =
            new ExtensionModuleConfigurationGUI[0];

        public ConfigurationGUI()
        {
            super(ExtensionModuleComposition.this);

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            List myGUIs = new ArrayList();

            for (int i = 0; i < subModules.length; i++)
            {
                ExtensionModuleConfigurationGUI subGUI =
                    subModules[i].getConfigurationGUI();
                // A child without a GUI gets no panel and no entry in guis, so the indexes of guis
                // do not match the indexes of subModules.
                if (subGUI != null)
                {
                    myGUIs.add(subGUI);
                    String label = subModules[i].getLabel();
                    JPanel marginPanel = new JPanel();
                    marginPanel.setBorder(
                        BorderFactory.createTitledBorder(subModules[i].getLabel()));
                    marginPanel.setLayout(
                        new BoxLayout(marginPanel, BoxLayout.Y_AXIS));
                    marginPanel.add(subGUI);
                    add(marginPanel);
                }

            }
            // The empty starting array is passed so that toArray returns an array typed as
            // ExtensionModuleConfigurationGUI.
            guis = (ExtensionModuleConfigurationGUI[])myGUIs.toArray(guis);
        }

        public void setProperties(Properties properties)
        {
            for (int i = 0; i < guis.length; i++)
            {
                guis[i].setProperties(properties);
            }
        }

        public void commitProperties()
        {
            for (int i = 0; i < guis.length; i++)
            {
                guis[i].commitProperties();
            }
        }

        public void validateData() throws DataNotValidException
        {
            for (int i = 0; i < guis.length; i++)
            {
                // Validation stops at the first child GUI that throws, so the children after it
                // are not checked.
                guis[i].validateData();
            }
        }
    }
}
