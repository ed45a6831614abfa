package com.sun.kvem.extension;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.toolbar.KtoolbarProperties;
import com.sun.kvem.util.ArrayUtils;
import com.sun.kvem.util.PathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that manages KEmulator modules. The ModuleSettingsFinder class
 * returns a list of modules that configured to run within KEmulator.
 */
public class ModuleSettingsFinder {

    private static final Debug debug = Debug.create(ModuleSettingsFinder.class);

    /**
     * Cached finder; loadModuleFinder is not synchronized, so concurrent first calls may each
     * create one.
     */
    private static ModuleSettingsFinder moduleSettingsFinder = null;

    // full qualified class names of modules that are to be loaded in KToolbar
    private static final String[] moduleSettingsClassNames
        = KtoolbarProperties.getInstance()
                .getSettingsTabModuleClassNames();
    
    // ordered module classes
    private Class[] moduleSettingsClasses;

    /**
     * Factory method for ModuleSettingsFinder object which loads module
     * classes from the default kvem classpath set via
     * {@link com.sun.kvem.environment.ProfileEnvironment}.
     * @return ModuleSettingsFinder object
     * @see com.sun.kvem.environment.ProfileEnvironment#getDefaultKvemClassPath()
     */
    public static ModuleSettingsFinder loadModuleFinder() {
        // The first call fixes the class loader; later changes to the default kvem classpath have
        // no effect.
        if (moduleSettingsFinder == null) {
            String pathString = ProfileEnvironment.getDefaultKvemClassPath();
            ClassLoader loader = PathUtils.createClassLoader(PathUtils.parsePathElements(pathString));
    
            moduleSettingsFinder = new ModuleSettingsFinder(loader);
            return moduleSettingsFinder;
        } else {
            return moduleSettingsFinder;
        }
        
    }

    /**
     * Creates a new ModuleSettingsFinder object which is to be used in service 
     * of module class loading.
     * @param loader class loader needed for loading module classes
     */
    public ModuleSettingsFinder(final ClassLoader loader) {
        // load module classes
        List classes = new ArrayList();
        // Failed classes are logged and skipped, so the array keeps only the loaded classes in
        // configured order.
        for (int i = 0; i < moduleSettingsClassNames.length; i++) {
            try {
                Class clz = loader.loadClass(moduleSettingsClassNames[i]);
                classes.add(clz);
            } catch (Throwable e) {
                debug.exception(1, e);

                debug.println(1,
                                "Cannot load module '" + moduleSettingsClassNames[i] + "'");
            }
        }
        moduleSettingsClasses
            = (Class[]) ArrayUtils.create(classes, Class.class);
    }

    /**
     * Retrieves list of found modules.
     * @return ordered list of modules
     */
    public Class[] getModuleSettingsClasses() {
        // Returns a copy, so callers cannot modify the cached array.
        return moduleSettingsClasses.clone();
    }

}
