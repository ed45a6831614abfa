/*
 * Checks on the Swing event thread that ExtensionPreferences loads one module per class name
 * listed by KtoolbarProperties, in the same order. It also checks that each utility a module
 * offers names a public no-argument method on the object stored in its private module field. The
 * utilities' labels are gathered so a few expected ones can be asserted.
 */
package com.sun.kvem.preferences;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.extension.ExtensionModule;
import com.sun.kvem.extension.modules.SimpleUtility;
import com.sun.kvem.extension.modules.Utility;
import com.sun.kvem.toolbar.KtoolbarProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class UtilitiesModulesTest {

    @Test
    void everyListedModuleLoadsAndItsUtilitiesNameItsMethods() throws Exception {
        ExtensionModule[][] modules = new ExtensionModule[1][];
        // The one-element array carries the modules out of the event-thread lambda, which cannot
        // assign a local variable.
        SwingUtilities.invokeAndWait(() -> modules[0] = new ExtensionPreferences(new Properties()).getModules());

        String[] listed = KtoolbarProperties.getInstance().getModuleClassNames();
        // a utility is called on the module that made it (a sub-module, for a composition)
        Field owner = SimpleUtility.class.getDeclaredField("module");
        owner.setAccessible(true);
        List<String> loaded = new ArrayList<>();
        List<String> utilities = new ArrayList<>();
        for (ExtensionModule m : modules[0]) {
            loaded.add(m.getClass().getName());
            Utility[] utils = m.getUtilities();
            for (int i = 0; utils != null && i < utils.length; i++) {
                // SimpleExtension.callUtility looks the method up by this name
                int mod = owner.get(utils[i]).getClass().getMethod(utils[i].getMethod()).getModifiers();
                assertTrue(Modifier.isPublic(mod), utils[i].getMethod());
                utilities.add(utils[i].getLabel());
            }
        }
        // Compared as lists, so both order and duplicates matter.
        assertEquals(List.of(listed), loaded);
        assertTrue(utilities.contains("Sign MIDlet"), utilities.toString());
        assertTrue(utilities.contains("i18n resources manager"), utilities.toString());
        assertTrue(utilities.contains("Open Network Monitor Session"), utilities.toString());
    }
}
