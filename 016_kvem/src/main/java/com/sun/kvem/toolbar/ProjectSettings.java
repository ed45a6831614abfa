/*
 * Holds one shared set of project properties, read from a properties file, and uses it to choose
 * the selected platform and to build the compile classpath of API jars. load reads the file. When
 * its platform is not one ApiSettings knows, load writes defaults back from ApiSettings or
 * DeviceSettings, then passes the platform to ApiSettings. A read on an empty or reset store
 * installs defaults first. getAPIClasspath and the profile and configuration lookups combine these
 * properties with MainWindow's selected platform and DevicesPanel's selected device, so those must
 * be set before a classpath is requested.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.io.IOException;

public class ProjectSettings {

    public static final String FILENAME = "project.properties";

    public static final String MIDP10 = "MIDP1.0";
    public static final String MIDP20 = "MIDP2.0";
    public static final String CLDC10 = "CLDC1.0";
    public static final String CLDC11 = "CLDC1.1";
    public static final String WMA11 = "WMA1.1";
    public static final String WS10 = "WS1.0";
    public static final String MMAPI11 = "MMAPI1.1";

    private static Debug debug = Debug.create(ProjectSettings.class);

    /**
     * Null until load, init or a default fill runs; reset sets it back to null, and isLoaded
     * treats an empty store the same as a null one.
     */
    private PropertiesFile projectProperties;
    /**
     * Created lazily by getInstance; the constructor is private, so every caller shares this one
     * object.
     */
    private static ProjectSettings instance = null;
    /**
     * Assigned only by save, so getProjectDir returns null until the settings have been saved at
     * least once through this instance.
     */
    private File settings;

    private ProjectSettings() {
    }

    /**
     * Synchronized so two threads asking for the first time cannot each create an instance.
     */
    public synchronized static ProjectSettings getInstance() {
        if (instance == null) {
            instance = new ProjectSettings();
        }
        return instance;
    }

    /**
     * With genericProject true, the selected platform is forced to GENERIC instead of the platform
     * stored in the file.
     */
    public void load(String propFilePath, boolean genericProject) {
        File propFile = new File(propFilePath);
        try {
            projectProperties = new PropertiesFile(propFile);
            // validProperties reads through getProperty, so a file with no entries is first filled
            // with defaults and then checked against the default platform.
            if (!validProperties()) {
                setDefaults();
                try {
                    projectProperties.saveAs(propFile);
                } catch (IOException e) {
                    debug.exception(1, e);
                }
            }
            if (genericProject) {
                ApiSettings.getInstance().updateSelectedPlatform("GENERIC");
            } else {
                ApiSettings.getInstance().updateSelectedPlatform(
                        getProperty("platform"));
            }
        } catch (IOException e) {
            // A read failure falls back to defaults and tries to save them, but unlike the success
            // path it does not update the selected platform in ApiSettings.
            debug.exception(1, e);
            setDefaults();
            try {
                projectProperties.saveAs(propFile);
            } catch (IOException e1) {
                debug.exception(1, e1);
            }
        }
    }

    /**
     * Behaves like load(path, false): the stored platform is always the one passed to ApiSettings.
     */
    public void load(String propFilePath) {
        File propFile = new File(propFilePath);
        try {
            projectProperties = new PropertiesFile(propFile);
            if (!validProperties()) {
                setDefaults();
                try {
                    projectProperties.saveAs(propFile);
                } catch (IOException e) {
                    debug.exception(1, e);
                }
            }
            ApiSettings.getInstance().updateSelectedPlatform(
                    getProperty("platform"));
        } catch (IOException e) {
            debug.exception(1, e);
            setDefaults();
            try {
                projectProperties.saveAs(propFile);
            } catch (IOException e1) {
                debug.exception(1, e1);
            }
        }
    }

    public String getProjectDir() {

        // Needs both a non-empty store and an earlier save; the result is the directory holding
        // the saved file.
        if (this.isLoaded() && (settings != null)) {
            return settings.getParent();
        }
        return null;
    }

    /**
     * Writes the current store to propFilePath and remembers that file as the settings location
     * used by getProjectDir.
     */
    public void save(String propFilePath) {
        settings = new File(propFilePath);
        try {
            projectProperties.saveAs(settings);
        } catch (IOException e) {
            debug.exception(1, e);
        }
    }

    /**
     * Builds the classpath in a fixed order: enabled additional APIs, enabled optional APIs, all
     * mandatory APIs, the profile, then the configuration. Each entry is the API directory prefix
     * plus the jar name plus a path separator. Generic mode looks the lists up by the stored
     * platform in ApiSettings; otherwise it looks them up by the selected device in
     * DeviceSettings.
     */
    public String getAPIClasspath() {
        boolean generic = false;
        String platform = MainWindow.getSelectedPlatform();

        // A null platform from MainWindow is treated as generic.
        if (platform == null) {
            generic = true;
        }
        GenericSettings api;
        if (generic || "GENERIC".equals(MainWindow.getSelectedPlatform())) {
            api = ApiSettings.getInstance();
        } else {
            api = DeviceSettings.getInstance();
        }
        StringBuffer classpath = new StringBuffer();
        if (isLoaded()) {
            String[] additionalValues;
            if (generic || "GENERIC".equals(MainWindow.getSelectedPlatform())) {
                additionalValues =
                        api.getAdditionalFor(this.getProperty("platform"));
            } else {
                additionalValues =
                        api.getAdditionalFor(DevicesPanel.getSelectedDeviceName());
            }
            debug.println(2,
                    "API - additional = {0}", additionalValues);
            for (int additionalIndex = 0;
                    additionalIndex < additionalValues.length;
                    additionalIndex++) {

                // An additional API is added only when its property exists and Boolean.valueOf
                // reads it as true, which accepts "true" in any letter case and nothing else.
                if (getProperty(additionalValues[additionalIndex]) != null) {
                    if (Boolean.valueOf(
                                getProperty(additionalValues[additionalIndex]))) {
                        classpath.append(ToolkitDirs.API);
                        classpath.append(
                                api.getApiFilenameFor(additionalValues[additionalIndex]));
                        classpath.append(File.pathSeparator);
                    }
                }
            }
            String[][] optionalValues;
            if (generic || "GENERIC".equals(MainWindow.getSelectedPlatform())) {
                optionalValues =
                        api.getOptionalFor(this.getProperty("platform"));
            } else {
                optionalValues =
                        api.getOptionalFor(DevicesPanel.getSelectedDeviceName());
            }
            debug.println(2,
                    "API - optional = {0}", optionalValues);
            // Optional APIs come in groups; each member of each group that is set to true and has
            // a jar name is added, so several members of one group can end up on the path.
            for (int optionalIndex = 0;
                    optionalIndex < optionalValues.length;
                    optionalIndex++) {
                String[] value = optionalValues[optionalIndex];
                for (int valueIndex = 0;
                        valueIndex < value.length;
                        valueIndex++) {
                    if (getProperty(value[valueIndex]) != null) {
                        if (Boolean.valueOf(getProperty(value[valueIndex])) &&
                                (api.getApiFilenameFor(value[valueIndex]) != null)) {
                            classpath.append(ToolkitDirs.API);
                            classpath.append(api.getApiFilenameFor(value[valueIndex]));
                            classpath.append(File.pathSeparator);
                        }
                    }
                }
            }
            String[] mandatoryValues;
            if (generic || "GENERIC".equals(MainWindow.getSelectedPlatform())) {
                mandatoryValues =
                        api.getMandatoryFor(this.getProperty("platform"));
            } else {
                mandatoryValues =
                        api.getMandatoryFor(DevicesPanel.getSelectedDeviceName());
            }
            debug.println(2,
                    "API - mandatory = {0}", mandatoryValues);
            // Mandatory entries need no property and are always appended.
            for (int mandatoryIndex = 0;
                    mandatoryIndex < mandatoryValues.length;
                    mandatoryIndex++) {
                classpath.append(ToolkitDirs.API);
                classpath.append(api.getApiFilenameFor(mandatoryValues[mandatoryIndex]));
                classpath.append(File.pathSeparator);
            }
            // The profile is appended only when stored explicitly; unlike the configuration below,
            // no fallback is derived.
            if (getProperty("profile") != null) {
                debug.println(2, "API - profile = {0}",
                        api.getApiFilenameFor(getProperty("profile")));
                classpath.append(ToolkitDirs.API);
                classpath.append(api.getApiFilenameFor(getProperty("profile")));
                classpath.append(File.pathSeparator);
            }
            if (getProperty("configuration") != null) {
                debug.println( 2, "API - configuration = {0}",
                        api.getApiFilenameFor(getProperty("configuration")));
                classpath.append(ToolkitDirs.API);
                classpath.append(
                        api.getApiFilenameFor(getProperty("configuration")));
                classpath.append(File.pathSeparator);
            } else {
                // Without a stored configuration, getConfiguration derives one and may store it,
                // so building the classpath can change the properties.
                String config = getConfiguration();
                if (config != null) {
                    classpath.append(ToolkitDirs.API);
                    classpath.append(api.getApiFilenameFor(config));
                    classpath.append(File.pathSeparator);
                }
            }
        } else {
            // When nothing is loaded, the emulator's default API set is used instead.
            classpath = new StringBuffer(getFullClasspath());
        }
        // Drops the trailing separator, e.g. "prefixa.jar:prefixb.jar:" becomes
        // "prefixa.jar:prefixb.jar" where the separator is ':'.
        if (classpath.charAt(classpath.length() - 1) == File.pathSeparatorChar) {
            classpath.setLength(classpath.length() - 1);
        }
        String apiClasspath = classpath.toString();

        debug.println(2, "API Classpath = {0}", apiClasspath);
        return apiClasspath;
    }

    /**
     * Uses only ApiSettings' emulator default names, regardless of the loaded properties, with the
     * same prefix and separator handling.
     */
    public String getFullClasspath() {
        ApiSettings api = ApiSettings.getInstance();
        StringBuffer classpath = new StringBuffer();
        String[] names = api.getEmulatorDefault();
        for (int i = 0; i < names.length; i++) {
            classpath.append(ToolkitDirs.API);
            classpath.append(api.getApiFilenameFor(names[i]));
            classpath.append(File.pathSeparator);
        }
        if (classpath.charAt(classpath.length() - 1) == File.pathSeparatorChar) {
            classpath.setLength(classpath.length() - 1);
        }
        return classpath.toString();
    }

    /**
     * Needs a non-null store, from load, init or setDefaults, because unlike getProperty this does
     * not fill in defaults.
     */
    public void setProperty(String key, String value) {
        debug.println(2, "Set: {0}: {1}", key, value);
        projectProperties.setProperty(key, value);
    }

    public String getProperty(String key) {
        // Reading from an empty or reset store replaces it with defaults first, so a plain read
        // can change state.
        if (!isLoaded()) {
            setDefaults();
        }
        String result = projectProperties.getProperty(key);
        debug.println(4, "Get: {0}: {1}", key, result);
        return result;
    }

    public boolean isLoaded() {
        return ((projectProperties != null) &&
                (projectProperties.getProperties().size() > 0));
    }

    /**
     * Starts an empty store; any previous values are dropped.
     */
    public void init() {
        projectProperties = new PropertiesFile();
    }

    public void reset() {
        projectProperties = null;
    }

    /**
     * When no profile is stored, returns the first entry of ApiSettings' profile list that also
     * appears in the platform's mandatory list; e.g. profiles [P1, P2] and mandatory [C1, P2] give
     * P2. Returns null when none match and stores nothing.
     */
    public String getProfile() {
        String selectedProfile = this.getProperty("profile");
        if (selectedProfile == null) {
            String platform = this.getProperty("platform");
            String[] mandatoryValues = ApiSettings.getInstance().getMandatoryFor(
                    platform);
            String[] profiles = ApiSettings.getInstance().getProfiles();
            // The outer loop stops once a match is found; the inner break only ends the scan of
            // the mandatory list.
            for (int i = 0; ((selectedProfile == null) && (i < profiles.length));
                    i++) {
                for (int j = 0; j < mandatoryValues.length; j++) {
                    if (profiles[i].equals(mandatoryValues[j])) {
                        selectedProfile = profiles[i];
                        break;
                    }
                }
            }
        }
        return selectedProfile;
    }

    public String getConfiguration() {
        String selectedConfiguration = this.getProperty("configuration");
        // Same search as getProfile, run over configurations, with one further fallback below.
        if (selectedConfiguration == null) {
            String platform = this.getProperty("platform");
            String[] mandatoryValues = ApiSettings.getInstance().getMandatoryFor(
                    platform);
            String[] configurations = ApiSettings.getInstance().getConfigurations();
            for (int i = 0;
                 ((selectedConfiguration == null) && (i < configurations.length));
                 i++) {
                for (int j = 0; j < mandatoryValues.length; j++) {
                    if (configurations[i].equals(mandatoryValues[j])) {
                        selectedConfiguration = configurations[i];
                        break;
                    }
                }
            }
        }
        // Last resort: the first configuration ApiSettings lists for the platform, which is also
        // written to the store so later calls and getAPIClasspath find it directly.
        if (selectedConfiguration == null) {
            String[] configurations = ApiSettings.getInstance()
                    .getConfigurationFor(this.getProperty("platform"));
            if (configurations != null) {
                this.setProperty("configuration", configurations[0]);
                selectedConfiguration = configurations[0];
            }
        }
        return selectedConfiguration;
    }

    /**
     * Discards the current store and rebuilds it from ApiSettings when MainWindow's platform is
     * GENERIC, and from DeviceSettings otherwise, including when no platform is selected.
     */
    public void setDefaults() {
        this.init();
        GenericSettings genericSettings = null;
        if ("GENERIC".equals(MainWindow.getSelectedPlatform())) {
            genericSettings = ApiSettings.getInstance();
        } else {
            genericSettings = DeviceSettings.getInstance();
        }
        setVal(genericSettings);
    }

    /**
     * Like setDefaults, but always from ApiSettings whatever platform is selected.
     */
    public void setGenericDefaults() {
      this.init();
      setVal(ApiSettings.getInstance());
    }

    /**
     * Each default value goes to the profile key, the configuration key, or a key of its own set
     * to "true"; when several profiles appear, the last one wins. A null defaults list leaves only
     * the platform key set.
     */
    private void setVal(GenericSettings genericSettings) {
        setProperty("platform", genericSettings.getDefaultPlatform());
        String[] setValues = genericSettings.getDefaultsFor(
                genericSettings.getDefaultPlatform());
        for (int i = 0;
                (setValues != null) && (i < setValues.length);
                i++) {
            if (genericSettings.isProfile(setValues[i])) {
                setProperty("profile", setValues[i]);
            } else if (genericSettings.isConfiguration(setValues[i])) {
                setProperty("configuration", setValues[i]);
            } else {
                setProperty(setValues[i], "true");
            }
        }

    }

    /**
     * True only when the stored platform equals one of ApiSettings' platforms; a null platform
     * never matches because equals is called on the list entries.
     */
    private boolean validProperties() {
        boolean result = false;
        String platform = this.getProperty("platform");
        debug.println(2, "Validating platform: {0}", platform);
        String[] platforms = ApiSettings.getInstance().getPlatforms();
        for (int i = 0; i < platforms.length; i++) {
            if (platforms[i].equals(platform)) {
                result = true;
                break;
            }
        }
        debug.println(2, "Properties read are valid -> {0}",
                Boolean.valueOf(result));
        return result;
    }

}
