package com.sun.kvem.extension;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.toolbar.KtoolbarProperties;
import com.sun.kvem.util.ArrayUtils;
import com.sun.kvem.util.PathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that manages KEmulator modules. The ModuleFinder class
 * returns a list of modules that configured to run within KEmulator.
 */
public class ModuleFinder {

    /**
     * Module class names are fixed when the class loads; if KtoolbarProperties fails, ModuleFinder
     * cannot be used at all.
     */
    private static final Debug debug = Debug.create(ModuleFinder.class);

    // full qualified class names of modules that are to be loaded in KToolbar
    private static final String[] moduleClassNames
        = KtoolbarProperties.getInstance().getModuleClassNames();

    // ordered module classes
    private Class[] moduleClasses;

    // default extension module manager
    private DefaultExtensionManager defaultMgr =
        new DefaultExtensionManager();


    /**
     * Factory method for creating new ModuleFinder object which loads module
     * classes from the default kvem classpath set via
     * {@link com.sun.kvem.environment.ProfileEnvironment}.
     * @return new ModuleFinder object
     * @see com.sun.kvem.environment.ProfileEnvironment#getDefaultKvemClassPath()
     */
    public static ModuleFinder loadModuleFinder() {
        // Every call builds a new class loader and finder; there is no caching, unlike
        // ModuleSettingsFinder.
        String pathString = ProfileEnvironment.getDefaultKvemClassPath();
        ClassLoader loader = PathUtils.createClassLoader(PathUtils.parsePathElements(pathString));

        return new ModuleFinder(loader);
    }

    /**
     * Creates a new ModuleFinder object which is to be used in service of
     * module classes loading.
     * @param loader class loader needed for loading module classes
     */
    public ModuleFinder(final ClassLoader loader) {
        // load module classes
        List classes = new ArrayList();
        // A class that fails to load is logged and skipped, so the order of the rest follows the
        // configured names.
        for (int i = 0; i < moduleClassNames.length; i++) {
            try {
                Class clz = loader.loadClass(moduleClassNames[i]);
                classes.add(clz);
            } catch (Throwable e) {
                debug.exception(1, e);

                debug.println(1,
                                "Cannot load module '" + moduleClassNames[i] + "'");
            }
        }
        moduleClasses
            = (Class[]) ArrayUtils.create(classes, Class.class);
    }

    /**
     * Returns default extension module manager, which is
     * shared across all modules.
     * @return default extension module manager
     */
    public ExtensionModuleManager getDefaultManager() {
        return defaultMgr;
    }

    /**
     * Retrieves list of found modules.
     * @return ordered list of modules
     */
    public Class[] getModuleClasses() {
        // Returns a copy, so callers cannot modify the internal array.
        return moduleClasses.clone();
    }

    // array that represents signature of the module constructor
    private static final Class[] constructorSignature = {
        ExtensionModuleManager.class
    };

    /**
     * Creates a module instance with specified manager as first parameter for
     * constructing the module.
     * @param manager a module manager for the module
     * @param moduleClass module class for which instance is to be created
     * @return created (instantiated) module
     */
    public ExtensionModule createModule(
        final ExtensionModuleManager manager,
        final Class moduleClass) {
        Object[] args = new Object[] {
            manager
        };

        ExtensionModule module = null;

        try {
            // The constructor must be public and take exactly ExtensionModuleManager; otherwise
            // null is returned and a warning is logged.
            module = (ExtensionModule) moduleClass.getConstructor(
                constructorSignature).newInstance(args);
        } catch (NoSuchMethodException nsme) {
            Debug.warning("Module '" + moduleClass.getName() + "' "
                          + "is not valid. It does not have a constructor taking "
                          + "an ExtensionModuleManager parameter.");
        } catch (InstantiationException ie) {
            Debug.warning("Cannot instantiate module '"
                          + moduleClass.getName() + "'");
        } catch (IllegalAccessException iae) {
            Debug.warning("Cannot access module constructor for '"
                          + moduleClass.getName() + "'");
        } catch (Exception e) {
            Debug.warning("Error creating module '" + moduleClass.getName() + "'");
            debug.exception(1, e);
        }
        return module;
    }

    /**
     * Creates extension modules with specified ExtensionModuleManager as
     * parent manager for all created modules.
     * @param manager a manager that manages created modules
     * @return array of extension modules
     */
    public ExtensionModule[] createModules(final ExtensionModuleManager manager) {
        List mods = new ArrayList();
        // Iterates over a snapshot, so removing failed classes from moduleClasses during the loop
        // is harmless.
        Class[] allModules = getModuleClasses();
        for (int i = 0; i < allModules.length; i++) {
            Class moduleClass = allModules[i];
            ExtensionModule module = createModule(manager, moduleClass);
            if (module != null) {
                mods.add(module);
            } else {
                // remove module class from moduleClasses array
                moduleClasses = (Class[])
                    ArrayUtils.remove(moduleClasses, moduleClass);
            }
        }
        return (ExtensionModule[])
            ArrayUtils.create(mods, ExtensionModule.class);
    }
}
