/*
 * Loads the settings tab classes named in the toolbar properties through a class loader built from
 * the default KVEM class path. loadModuleFinder creates one shared finder on its first call and
 * returns that same object on every later call. The public constructor can still build separate
 * finders for other loaders. Classes that fail to load are logged and left out, and
 * getModuleSettingsClasses hands out a copy of the rest.
 */
package com.sun.kvem.extension;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.toolbar.KtoolbarProperties;
import com.sun.kvem.util.ArrayUtils;
import com.sun.kvem.util.PathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the classes of the settings tabs for extension modules.
 */
public class ModuleSettingsFinder {
    private static final Debug debug = Debug.create(ModuleSettingsFinder.moduleSettingsFinderClass == null ? (ModuleSettingsFinder.moduleSettingsFinderClass = classForName("com.sun.kvem.extension.ModuleSettingsFinder")) : ModuleSettingsFinder.moduleSettingsFinderClass);
    private static ModuleSettingsFinder moduleSettingsFinder;
    private static final String[] moduleSettingsClassNames;
    private Class[] moduleSettingsClasses;
    static Class moduleSettingsFinderClass;
    static Class classClass;

    public static ModuleSettingsFinder loadModuleFinder() {
        // Only the first call builds a loader and a finder; later calls return the stored finder
        // unchanged.
        if (moduleSettingsFinder == null) {
            ClassLoader loader = PathUtils.createClassLoader(PathUtils.parsePathElements(ProfileEnvironment.getDefaultKvemClassPath()));
            moduleSettingsFinder = new ModuleSettingsFinder(loader);
            return moduleSettingsFinder;
        } else {
            return moduleSettingsFinder;
        }
    }

    public ModuleSettingsFinder(ClassLoader loader) {
        List classes = new ArrayList();

        // Failures of any kind are logged and skipped, so the array keeps the configured order
        // minus names that did not load.
        for(int i = 0; i < moduleSettingsClassNames.length; ++i) {
            try {
                Class settingsClass = loader.loadClass(moduleSettingsClassNames[i]);
                classes.add(settingsClass);
            } catch (Throwable e) {
                debug.exception(1, e);
                debug.println(1, new StringBuffer().append("Cannot load module '").append(moduleSettingsClassNames[i]).append("'").toString());
            }
        }

        this.moduleSettingsClasses = (Class[])ArrayUtils.create(classes, classClass == null ? (classClass = classForName("java.lang.Class")) : classClass);
    }

    public Class[] getModuleSettingsClasses() throws CloneNotSupportedException {
        // A copy, so callers cannot alter the stored classes; cloning an array does not actually
        // throw the declared exception.
        return (Class[])this.moduleSettingsClasses.clone();
    }

    /** Loads a class by name; a missing class is reported as NoClassDefFoundError. */
    static Class classForName(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                NoClassDefFoundError error = new NoClassDefFoundError();
                error.initCause(e);
                throw error;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Throws the given throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    static {
        // Read once, when the class is initialised and before any finder is built, and shared by
        // all instances.
        moduleSettingsClassNames = KtoolbarProperties.getInstance().getSettingsTabModuleClassNames();
    }
}
