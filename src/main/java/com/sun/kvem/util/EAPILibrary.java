package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * EAPILibrary contains the following information about a EAPI library (jar):
 * <ul>
 * <li>the name of the EAPI library (its manifest API-Name, else the name of the jar file)</li>
 * <li>if the EAPI library is used by the device by default</li>
 * <li>if the EAPI library is distributed inside of the preverified jar in the
 * EMULATOR_HOME/lib/jars/ directory</li>
 * </ul>
 */
public class EAPILibrary {

    // Manifest attribute names that may hold the API name and version,
    // tried in order

    public static String[] nameChoices = { "API-Name" };

    public static String[] versionChoices = { "API-Specification-Version",
            "API-Version" };

    private static Debug debug = Debug.create(EAPILibrary.class);

    private String filename = null; // the filename associated with this API

    private String name = ""; // the 'name' of this API

    private String version = "";// the 'version' of this API

    private boolean use = false; // if we want this EAPI lib included by default

    private boolean bundle = false; // if we want this EAPI included statically

    // in the emulator jar

    private boolean pluggable = false; // if this EAPI lib is one that is

    // listed in the config file

    public EAPILibrary(String name, String version, String filename,
            boolean use, boolean bundle, boolean pluggable) {

        File jarFile = null;

        // The jar is opened only when some metadata has to be read from the manifest.
        if (name == null || version == null) {
            jarFile = new File(filename);
        }
        if (name == null) {
            // A null name takes the manifest value, else the filename, and a null version
            // takes the manifest value, else an empty string.
            name = readAPIName(jarFile);
            if (name == null) {
                name = filename;
            }
        }
        if (version == null) {
            version = readAPIVersion(jarFile);
            if (version == null) {
                version = "";
            }
        }

        this.name = name;
        this.version = version;
        this.filename = filename;
        this.use = use;
        this.bundle = bundle;
        this.pluggable = pluggable;
    }

    /**
     * Create a copy of the EAPILibrary object.
     * 
     * @return the copy
     */
    public Object clone() {
        return new EAPILibrary(this.name, this.version, this.filename,
                this.use, this.bundle, this.pluggable);
    }

    // the filename of the associated jar file

    public String getFilename() {
        return filename;
    }

    // if the EAPI library is used
    // when running applications on an emulator

    public boolean isUsed() {
        return use;
    }

    public void setUsed(boolean use) {
        this.use = use;
    }

    // if the EAPI library should be included
    // inside of the EMULATOR_HOME/lib/jars/ preverified jar

    public boolean isBundled() {
        return bundle;
    }

    public void setBundled(boolean bundle) {
        this.bundle = bundle;
    }

    public boolean isPluggable() {
        return pluggable;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public boolean equals(Object obj) {
        if (obj instanceof EAPILibrary) {
            // Equality compares only the filename, ignoring case, and fails if this filename is
            // null; hashCode is not overridden to match.
            return this.filename.equalsIgnoreCase(((EAPILibrary) obj).filename);
        } else {
            return false;
        }
    }

    public void unpack(String jarPath, String rootPath) throws IOException {
        if (filename == null) {
            throw new IOException("Cannot unpack. Filename=null");
        }
        unpack(new File(jarPath, filename), new File(rootPath), false);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append(name).append(' ').append(version);

        return sb.toString();
    }

    /**
     * Reads the Manifest from the given Jar file.
     * 
     * @param jarFile
     *            the Jar file containing the manifest to be read
     * @return the manifest file if the manifest was successfully read, null
     *         otherwise
     */
    public static Manifest readManifest(File jarFile) {
        Manifest manifest = null;

        try {
            // The JarFile is never closed; a null result means the jar could not be read, and a
            // jar without a manifest also gives null.
            manifest = new JarFile(jarFile).getManifest();
            debug.println(3, "Reading manifest of {0}", jarFile);
        } catch (java.io.IOException e) {
            debug.exception(1, e);
        }

        return manifest;
    }

    /**
     * Reads the API-Name property from the given Jar file.
     * 
     * @param jarFile
     *            the Jar file with the name to read
     * @return value for the Name, or null if none is found
     */
    public static String readAPIName(File jarFile) {
        Manifest modMF = null;
        String value = null;

        modMF = readManifest(jarFile);
        if (modMF != null) {
            for (int i = 0; i < nameChoices.length; i++) {
                value = modMF.getMainAttributes().getValue(nameChoices[i]);
                if (null != value) {
                    // we found a property we like. stop looking
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Reads the API-Version property from the given Jar file.
     * 
     * @param jarFile
     *            the Jar file with the version to read
     * @return value for the Version, or null if none is found
     */
    public static String readAPIVersion(File jarFile) {
        Manifest modMF = null;
        String value = null;

        modMF = readManifest(jarFile);
        if (modMF != null) {
            for (int i = 0; i < versionChoices.length; i++) {
                value = modMF.getMainAttributes().getValue(versionChoices[i]);
                if (null != value) {
                    // we found a property we like. stop looking
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Unpack the contents of a jar file. The target directory must
     * already exist.
     * 
     * @param jarFile
     *            jar file to be unpacked
     * @param targetPath
     *            destination directory
     * @param includeManifest
     *            flag indicating if the META-INF contents should be
     *            unpacked or skipped
     * 
     * @exception IOException
     */
    public static void unpack(File jarFile, File targetPath, boolean includeManifest)
            throws IOException {

        // Only an existing directory is accepted; nothing is created at the top level.
        if (!targetPath.isDirectory()) {
        	throw new IOException("Cannot unpack. Target directory doesn't exist.");
        }

        debug.println(2, "Unpacking jar {0}", jarFile.getAbsolutePath());

        BufferedOutputStream bFileOutput = null;
        BufferedInputStream bInputStream = null;
        Throwable exception = null;

        /*
         * Read the JAR input stream, and write out each file into a target
         * directory
         */

        try {

            JarFile j = new JarFile(jarFile);
            String targetDir = targetPath.getCanonicalPath();
            // The trailing separator stops a sibling such as /out2 from passing the prefix test
            // for /out.
            if (!targetDir.endsWith(File.separator)) {
                targetDir = targetDir + File.separator;
            }
            Enumeration en = j.entries();
            JarEntry ze = null;
            File curDstFile = null;
            byte[] bData = null;

            // Read each entry from the jar file
            // and write it to a corresponding file.
            int bytesRead = 0;
            final int K = 1024;

            while (en.hasMoreElements()) {
                ze = (JarEntry) en.nextElement();
                bData = new byte[K * 4];

                /* Don't write out the META-INF files */

                if (ze.isDirectory()
                        || includeManifest
                        || (!ze.getName().toUpperCase().startsWith("META-INF"))) {

                    curDstFile = new File(targetPath, ze.getName());

                    // Canonicalizing resolves ".." in entry names, so entries that would escape
                    // the target directory are rejected; the second test admits an entry that
                    // resolves to the target itself.
                    String dstPath = curDstFile.getCanonicalPath();
                    if (!dstPath.startsWith(targetDir)
                            && !(dstPath + File.separator).equals(targetDir)) {
                        throw new IOException("Entry is outside of the target directory: "
                                + ze.getName());
                    }

                    if (ze.isDirectory()) {
                        curDstFile.mkdirs();
                        continue;
                    }

                    /* First, try to create the directory stucture */
                    File intermeidateDirToCreate = curDstFile.getParentFile();
                    intermeidateDirToCreate.mkdirs();
                    curDstFile.createNewFile();

                    /* Then, attempt to copy the bits to the destination file */

                    bFileOutput = new BufferedOutputStream(
                            new FileOutputStream(curDstFile));

                    bInputStream = new BufferedInputStream(j.getInputStream(ze));

                    while ((bytesRead = bInputStream.read(bData)) > 0) {
                        bFileOutput.write(bData, 0, bytesRead);
                    }

                    // Streams are closed after each entry, but the finally block closes these same
                    // references again.
                    bFileOutput.close();
                    bInputStream.close();

                }
            }

        } catch (Exception ex) {
            exception = ex;
        } finally {
            if (bFileOutput != null)
                bFileOutput.close();
            if (bInputStream != null)
                bInputStream.close();
            if (exception != null)
                throw new IOException(exception.getMessage());
        }
    }
}
