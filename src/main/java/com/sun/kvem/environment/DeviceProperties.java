/*
 * Prints one device's properties to standard output as "deviceName.key: value" lines under a "#
 * Properties for device" header. write() prints the header, then each property in a fixed order.
 * Values come from three places: the device Properties looked up at construction, the
 * ProfileEnvironment classpath and API lookups, and the domain names of the default security
 * Policy. Path lists are rewritten to use forward slashes and commas.
 */
package com.sun.kvem.environment;

import com.sun.kvem.security.Policy;

import java.io.File;
import java.util.Properties;

/**
 * Prints all the device properties for a given configuration - phone model
 *
 */
public class DeviceProperties {

    final String deviceName;
    final Properties deviceProperties;
    final ProfileEnvironment env;


    /**
     * Stores adapter configuration parameters
     */
    DeviceProperties(String deviceName, ProfileEnvironment env) {
        this.deviceName = deviceName;
        this.env = env;
        // Looked up once here; every later writeProperty and getBitDepth call reads from this
        // object rather than querying ProfileEnvironment again.
        this.deviceProperties = ProfileEnvironment.getDeviceProperties(deviceName);
    }

    private void writeHeader() {
        System.out.println("");
        System.out.println("# Properties for device " + deviceName);
    }

    private void writePropertyValue(String propertyName, String propertyValue) {
        System.out.println(deviceName + "." + propertyName + ": " + propertyValue);
    }

    private void writeProperty(String propertyName, String adapterPropertyName) {
        writeProperty(propertyName, adapterPropertyName, null);
    }

    /**
     * A missing key falls back to defaultValue; if both are null, no line is printed. So
     * screen.width is left out when absent, while screen.isColor still prints "false".
     */
    private void writeProperty(String propertyName, String adapterPropertyName, String defaultValue) {
        String propertyValue = deviceProperties.getProperty(propertyName);
        if (propertyValue == null) {
            propertyValue = defaultValue;
        }
        if (propertyValue != null) {
            writePropertyValue(adapterPropertyName, propertyValue);
        }
    }

    private int getBitDepth(String propertyName, int defaultBitDepth) {
        String propertyValue = deviceProperties.getProperty(propertyName);

        try {
            // Bit depth is log2 of the color count, truncated by the int cast; for example,
            // colorCount 1000 gives log2 of about 9.97, printed as 9.
            return (int)(Math.log(Integer.parseInt(propertyValue))/Math.log(2));
        } catch (Exception ex) {
            // A missing value or a non-numeric one makes parseInt throw, so the default is
            // returned; for example, an absent colorCount prints screen.bitDepth 8.
            return defaultBitDepth;
        }
    }

    private void writeBitDepth(String propertyName, String adapterPropertyName, int defaultBitDepth) {
        writePropertyValue(adapterPropertyName, String.valueOf(getBitDepth(propertyName, defaultBitDepth)));
    }

    private void writeBootclasspath() {
        // Both replacements turn a platform path list such as "lib\a.jar;lib\b.jar" on Windows
        // into "lib/a.jar,lib/b.jar".
        writePropertyValue("bootclasspath",
            env.getAPIClassPath(deviceName).
                replace(File.separatorChar, '/').
                replace(File.pathSeparatorChar, ','));
    }

    private void writeStubClasspath() {
        writePropertyValue("stub.classpath",
            env.getStubAPIClassPath(deviceName).
                replace(File.separatorChar, '/').
                replace(File.pathSeparatorChar, ','));
    }

    private void writeAPIs() {
        String classpath = env.getAPIs(deviceName);


        // When getAPIs returns null, only the diagnostic message is printed and no apis property
        // line appears.
        if (classpath == null) {
            System.out.println("DeviceProperties - apis is null.......");
            return;
        } else {
            System.out.println("DeviceProperties - apis is: " + classpath);
        }

        writePropertyValue("apis", classpath.
                replace(File.separatorChar, '/').
                replace(File.pathSeparatorChar, ','));
    }

    private void writeSecurityDomains() {
        String domains[] = Policy.defaultPolicy().domainNames();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < domains.length; i++) {
            sb.append(domains[i]);
            sb.append(",");
        }
        // Removes the trailing comma; with no domains the buffer stays empty and security.domains
        // is printed with an empty value.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }

        writePropertyValue("security.domains", sb.toString());
    }

    private void writeProperties() {
        writePropertyValue("description", deviceName);
        writeProperty("version.configuration", "version.configuration");
        writeProperty("version.profile", "version.profile");
        writeProperty("screen.width", "screen.width");
        writeProperty("screen.height", "screen.height");
        writeProperty("isColor", "screen.isColor", "false");
        writeProperty("touch_screen", "screen.isTouch", "false");
        writeBitDepth("colorCount", "screen.bitDepth", 8);
        writeProperty("uei.include", "uei.arguments");
        writeBootclasspath();
        writeStubClasspath();
        writeAPIs();
        writeSecurityDomains();
    }

    public void write() {
        writeHeader();
        writeProperties();
    }
}
