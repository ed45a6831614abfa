/*
 * Loads ktoolbar.properties from the classpath once, through an eagerly created singleton, and
 * exposes two lists of extension module class names. Each comma-separated name is first set as a
 * system property with value "true", exactly as written. After that, names without a dot get the
 * modulePrefix package in front. For example "Foo, a.b.C" sets the properties Foo and a.b.C and
 * yields com.sun.kvem.extension.modules.Foo and a.b.C.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;

import java.io.IOException;
import java.util.StringTokenizer;

public class KtoolbarProperties {
    private static Debug debug = Debug.create(KtoolbarProperties.class);

    /**
     * Created when the class initializes, so the resource is read before the first getInstance
     * call.
     */
    private static KtoolbarProperties instance = new KtoolbarProperties();

    private PropertiesFile ktoolbarProperties = new PropertiesFile();

    private String[] moduleClassNames;
    private String[] moduleTabPanelClassNames;


    private static final String modulePrefix = "com.sun.kvem.extension.modules.";




    private KtoolbarProperties() {
        try {
            ktoolbarProperties.load(
                this.getClass().getResourceAsStream(
                    "/com/sun/kvem/toolbar/ktoolbar.properties"));

            moduleClassNames = getPropertyArray(ktoolbarProperties.getProperty("module.class.names"),",");
            for (int i=0;i<moduleClassNames.length;i++)
                System.setProperty(moduleClassNames[i],"true");
            for (int i=0;i<moduleClassNames.length;i++)
                if (moduleClassNames[i].indexOf('.')==-1) moduleClassNames[i] = modulePrefix+moduleClassNames[i];

            moduleTabPanelClassNames = getPropertyArray(ktoolbarProperties.getProperty("module.settings.class.names"),",");
            for (int i=0;i<moduleTabPanelClassNames.length;i++)
                System.setProperty(moduleTabPanelClassNames[i],"true");
            for (int i=0;i<moduleTabPanelClassNames.length;i++)
                if (moduleTabPanelClassNames[i].indexOf('.')==-1) moduleTabPanelClassNames[i] = modulePrefix+moduleTabPanelClassNames[i];

        } catch (IOException ex) {
            // An IOException here leaves both name arrays null, so both getters then return null.
            debug.exception(1, ex);
            Debug.warning(ex.toString());
        }
    }


    /**
     * The instance already exists from class initialization, so this returns that same object.
     */
    public static synchronized KtoolbarProperties getInstance() {
        if (instance == null) {
            instance = new KtoolbarProperties();
        }

        return instance;
    }

    /**
     *	Return extension module class names
     */
    public String[] getModuleClassNames() {
        return moduleClassNames;
    }

    public String[] getSettingsTabModuleClassNames() {
        return moduleTabPanelClassNames;
    }


    /**
     * A null property or delimiter gives an empty array; StringTokenizer skips empty tokens
     * between adjacent delimiters, and each token is trimmed.
     */
    private static String[] getPropertyArray(String property, String delimiter) {
        String[] rc = new String[0];
        if (property!=null && delimiter!=null) {
            StringTokenizer tok = new StringTokenizer(property, delimiter);

            rc = new String[tok.countTokens()];
            for (int i=0; i<rc.length; i++) 
                rc[i] = tok.nextToken().trim();
        }
        return rc;
    }

}
