/*
 * Loads the extension module classes named in the toolbar properties and builds a module object
 * from each one. The constructor loads every configured name through the given class loader and
 * keeps only the classes that load, in configured order. createModules calls each class's public
 * constructor that takes an ExtensionModuleManager and returns the modules it could build. It also
 * drops any class that failed from the stored array, so later calls to getModuleClasses and
 * createModules no longer see that class. Each finder owns one DefaultExtensionManager, which
 * callers can pass in as the manager.
 */
package com.sun.kvem.extension;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.toolbar.KtoolbarProperties;
import com.sun.kvem.util.ArrayUtils;
import com.sun.kvem.util.PathUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates {@link com.sun.kvem.extension.ExtensionModule} instances.
 */
public class ModuleFinder {
    /**
     * Static fields and blocks run in textual order, so this is set before the static block at the
     * end runs.
     */
    private static final Debug debug = Debug.create(ModuleFinder.moduleFinderClass == null ? (ModuleFinder.moduleFinderClass = classForName("com.sun.kvem.extension.ModuleFinder")) : ModuleFinder.moduleFinderClass);
    /** List of module classes specified in toolbar properties. */
    private static final String[] moduleClassNames;
    /** List of module classes found. */
    private Class[] moduleClasses;
    /** Default event manager for extension modules. */
    private DefaultExtensionManager defaultMgr;
    private static final Class[] constructorSignature;
    static Class moduleFinderClass;
    static Class classClass;
    static Class extensionModuleManagerClass;
    static Class extensionModuleClass;

    /** Creates a finder that loads modules from the default KVEM class path. */
    public static ModuleFinder loadModuleFinder() {
        // Each call builds a new class loader and a new finder, whereas ModuleSettingsFinder keeps
        // a single shared one.
        ClassLoader loader = PathUtils.createClassLoader(PathUtils.parsePathElements(ProfileEnvironment.getDefaultKvemClassPath()));
        return new ModuleFinder(loader);
    }

    public ModuleFinder(ClassLoader loader) {
        this.defaultMgr = new DefaultExtensionManager();
        List classes = new ArrayList();

        // Any Throwable, linkage errors included, is logged and that name is skipped, so one bad
        // entry does not stop the others.
        for(int i = 0; i < moduleClassNames.length; ++i) {
            try {
                Class moduleClass = loader.loadClass(moduleClassNames[i]);
                classes.add(moduleClass);
            } catch (Throwable e) {
                debug.exception(1, e);
                debug.println(1, new StringBuffer().append("Cannot load module '").append(moduleClassNames[i]).append("'").toString());
            }
        }

        this.moduleClasses = (Class[])ArrayUtils.create(classes, classClass == null ? (classClass = classForName("java.lang.Class")) : classClass);
    }

    public ExtensionModuleManager getDefaultManager() {
        return this.defaultMgr;
    }

    public Class[] getModuleClasses() {
        try {
            // Returns a copy, so callers can neither change the stored array nor see removals that
            // createModules makes later.
            return (Class[])this.moduleClasses.clone();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public ExtensionModule createModule(ExtensionModuleManager manager, Class moduleClass) {
        Object[] arguments = new Object[]{manager};
        ExtensionModule module = null;

        try {
            // Only a public constructor whose one parameter is ExtensionModuleManager matches
            // constructorSignature.
            Constructor constructor = moduleClass.getConstructor(constructorSignature);
            // A constructor that throws, or a class that is not an ExtensionModule, ends in the
            // last catch; every failure leaves module null.
            module = (ExtensionModule)constructor.newInstance(arguments);
        } catch (NoSuchMethodException e) {
            String prefix = new StringBuffer().append("Module '").append(moduleClass.getName()).append("' ").toString();
            String message = prefix + "is not valid. It does not have a constructor taking " + "an ExtensionModuleManager parameter.";
            Debug.warning(message);
        } catch (InstantiationException e) {
            String message = new StringBuffer().append("Cannot instantiate module '").append(moduleClass.getName()).toString();
            message += "'";
            Debug.warning(message);
        } catch (IllegalAccessException e) {
            String message = new StringBuffer().append("Cannot access module constructor for '").append(moduleClass.getName()).toString();
            message += "'";
            Debug.warning(message);
        } catch (Exception e) {
            Debug.warning(new StringBuffer().append("Error creating module '").append(moduleClass.getName()).append("'").toString());
            debug.exception(1, e);
        }

        // Null means the module could not be built and a warning was passed to Debug.warning.
        return module;
    }

    public ExtensionModule[] createModules(ExtensionModuleManager manager) {
        List modules = new ArrayList();
        // The loop walks a copy, so removing a failed class from moduleClasses below does not
        // disturb the iteration.
        Class[] classes = this.getModuleClasses();

        for(int i = 0; i < classes.length; ++i) {
            Class moduleClass = classes[i];
            ExtensionModule module = this.createModule(manager, moduleClass);
            if (module != null) {
                modules.add(module);
            } else {
                // A failed class is not retried later: with classes A, B and C where B fails, the
                // result holds A and C, and the stored array becomes A, C.
                this.moduleClasses = (Class[])ArrayUtils.remove(this.moduleClasses, moduleClass);
            }
        }

        return (ExtensionModule[])ArrayUtils.create(modules, extensionModuleClass == null ? (extensionModuleClass = classForName("com.sun.kvem.extension.ExtensionModule")) : extensionModuleClass);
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
        // The names are read once, when the class is initialised, and are shared by every finder.
        moduleClassNames = KtoolbarProperties.getInstance().getModuleClassNames();
        // The single-parameter list that createModule hands to getConstructor.
        constructorSignature = new Class[]{extensionModuleManagerClass == null ? (extensionModuleManagerClass = classForName("com.sun.kvem.extension.ExtensionModuleManager")) : extensionModuleManagerClass};
    }
}
