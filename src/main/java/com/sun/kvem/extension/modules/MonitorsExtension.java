/*
 * Groups four monitoring modules (memory, network, profiling and tracing) under one "Monitoring"
 * entry with its own label, mnemonic and description. The composition superclass receives the
 * child modules, and every child shares the same manager.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.extension.ExtensionModule;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.util.ToolkitResources;

public class MonitorsExtension extends ExtensionModuleComposition  {
    public MonitorsExtension(ExtensionModuleManager manager) {
	// Each child is built here with the shared manager, so their constructor side effects happen
	// now; NetmonExtension, for example, registers its emulator listener on this manager.
	super(manager, new ExtensionModule[] { new MemoryExtension(manager), 
                                               new NetmonExtension(manager),
                                               new ProfileExtension(manager),
                                               new TraceExtension(manager)});
    }

    public String getName() {
	return "Monitoring";
    }

    public String getLabel() {
	return ToolkitResources.getString("MONITORS_LABEL");
    }

    public int getMnemonic() {
	return (int)ToolkitResources.getString("MONITORS_LABEL_SHORTCUT").charAt(0);
    }

    public String getDescription() {
	return "Monitoring Tools";
    }

}
