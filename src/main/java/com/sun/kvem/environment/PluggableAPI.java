/*
 * Reads a jar's manifest to describe a pluggable API, and accepts the jar only if its signature
 * checks match one of the supported levels. loadFromFile first calls getPluggableAPILevelForFile,
 * which requires every content entry to be signed by one X509 certificate. A Base64 SHA1withRSA
 * signature in the manifest, taken over that certificate's TBS bytes, must then verify against one
 * of the supported levels' public keys. Only when a level matches does the private constructor
 * reopen the jar and parse the main manifest attributes into final fields. The nested Version,
 * Dependency and PlatformType parsers throw IllegalArgumentException, which the attribute helpers
 * turn into IOException naming the attribute.
 */
package com.sun.kvem.environment;

import com.sun.kvem.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class PluggableAPI
{
    /**
     * Used at verbosity 3 to trace each parsed attribute and each step of the signature check.
     */
    private static Debug debug = Debug.create(PluggableAPIManager.class);

    /**
     * Pluggable API <code>Configuration</code> type.
     */
    public static final int API_TYPE_CONFIGURATION = 0;
    
    /**
     * Pluggable API <code>Profile</code> type.
     */    
    public static final int API_TYPE_PROFILE       = 1;

    /**
     * Pluggable API <code>Optional</code> type.
     */    
    public static final int API_TYPE_OPTIONAL      = 2;
    
    /**
     * Pluggable API platform type of <code>Configuration</code>
     */
    public static final int PLATFORM_TYPE_CONFIGURATION  = 0;
    
    /**
     * Pluggable API platform type of <code>Profile</code>
     */
    public static final int PLATFORM_TYPE_PROFILE        = 1;
    
    /**
     * Pluggable API platform type of <code>Mandatory</code> 
     * <code>Optional</code> API
     */
    public static final int PLATFORM_TYPE_MANDATORY      = 2;
    
    /**
     * Pluggable API platform type of <code>Optional</code>
     * <code>Optional</code> API
     */
    public static final int PLATFORM_TYPE_OPTIONAL       = 3;
    
    /**
     * Pluggable API platform type of <code>Additional</code>
     * <code>Optional</code> API
     */
    public static final int PLATFORM_TYPE_ADDITIONAL     = 4;
    
    /**
     * Pluggable API platform type of <code>Default</code>
     * <code>Optional</code> API.
     */
    public static final int PLATFORM_TYPE_DEFAULT        = 5;

    /**
     * Version dependency type that means we don't care of the version
     */
    public static final int DEPENDENCY_ANY           = 0;
    
    /**
     * Version dependency type that means we depend on a certain version
     * of the pluggable API
     */
    public static final int DEPENDENCY_EQUAL         = 1;
    
    /**
     * Version dependency type that means we depend on at least certain version
     * of the pluggable API
     */
    public static final int DEPENDENCY_GREATER_EQUAL = 2;
    
    
    /**
     * Main manifest attribute names; all but the RSA-SHA1 signature attribute are read by the
     * constructor, and that one only by the level check.
     */
    private static final String ATTR_API                       = "API";
    private static final String ATTR_API_NAME                  = "API-Name";
    private static final String ATTR_API_VERSION               = "API-Version";
    private static final String ATTR_API_SPECIFICATION_VERSION = "API-Specification-Version";
    private static final String ATTR_API_TYPE                  = "API-Type";
    private static final String ATTR_API_DEPENDENCIES          = "API-Dependencies";
    private static final String ATTR_WTK_PLUGGABLE_RSA_SHA1    = "WTK-Pluggable-RSA-SHA1";
    private static final String ATTR_WTK_PLATFORM_TYPES        = "WTK-Platform-Types";


    /** 
     * API type strings indexable by one of <code>API_TYPE_XXX</code> constants.
     */
    public static final String API_TYPE_STRINGS[] = {
        "Configuration",
        "Profile",
        "Optional",
    };

    /**
     * Pluggable API platform type strings indexable by
     * <code>PLATFORM_TYPE_XXX</code> constants.
     */
    public static final String PLATFORM_TYPE_STRINGS[] = {
        "configuration",
        "profile",
        "mandatory",
        "optional",
        "additional",
        "default",
    };

    /**
     * Set once in the constructor; version, dependencies and platformTypes stay null when their
     * optional attribute is absent, and type is an index into API_TYPE_STRINGS.
     */
    private final String id;
    private final String name;
    private final Version version;
    private final Version specificationVersion;
    private final int type;
    private final File file;
    private final List dependencies;
    private final List platformTypes;
    private final PluggableAPILevel level;


    /**
     * Pluggable API version representation
     */ 
    public static final class Version
    {
        /**
         * minor and sub default to 0 when the version string omits them.
         */
        private final int major; 
        private final int minor; 
        private final int sub;

        Version(int major, int minor, int sub) {
            this.major = major;
            this.minor = minor;
            this.sub = sub;
        }
        
        static Version parseVersion(String value) {
            String[] s = value.split("\\s*\\.\\s*");
            // major number
            int major = -1, minor = 0, sub = 0;
            // A NumberFormatException leaves major at -1, the same sentinel a negative number such
            // as "-5" would produce, so the single check below rejects both.
            try {
                major = Integer.parseInt(s[0]);
            } catch (NumberFormatException e) {
            }
            if (major < 0) {
                throw new IllegalArgumentException("Illegal major number");
            }
            // minor number
            if (s.length > 1) {
                // Reset from the default 0 to -1 so that an unparsable second part is caught by
                // the check below instead of silently becoming 0.
                minor = -1;
                try {
                    minor = Integer.parseInt(s[1]);
                } catch (NumberFormatException e) {
                }
                if (minor < 0) {
                    throw new IllegalArgumentException("Illegal minor number");
                }
                // sub number
                if (s.length > 2) {
                    // Same sentinel scheme as for minor: a present but unparsable or negative
                    // third part throws rather than defaulting to 0.
                    sub = -1;
                    try {
                        sub = Integer.parseInt(s[2]);
                    } catch (NumberFormatException e) {
                    }
                    if (sub < 0) {
                        throw new IllegalArgumentException("Illegal sub number");
                    }
                }
            }
                   
            return new Version(major, minor, sub);
        }
    
        /**
         * @return major part of the version number
         */
        public int getMajor() {
            return major;
        }
    
        /**
         * @return minor part of the version number
         */
        public int getMinor() {
            return minor;
        }
    
        /**
         * @return the sub part of the version number
         */
        public int getSub() {
            return sub;
        }

        /**
         * Always prints three parts, so a version parsed from "2" prints as "2.0.0".
         */
        public String toString() {
            return major + "." + minor + "." + sub;
        }
    }
    

    /**
     * Pluggable API dependency representation
     */ 
    public static final class Dependency
    {
        private final String id;
        private final Version version;
        private final int operation;

        Dependency(String id, Version version, int operation) {
            this.id = id;
            this.version = version;
            this.operation = operation;
        }
        
        /**
         * ">=" is tried before "=" because splitting "foo >= 1.2" on "=" would leave "foo >" as
         * the id and fail the id check. For example, "foo >= 1.2" gives foo, 1.2.0 and
         * GREATER_EQUAL; "foo = 2" gives EQUAL; and a bare "foo" gives ANY with a null version.
         */
        static Dependency parseDependency(String value) {
            // first try ">="
            String[] s = value.split("\\s*>=\\s*");
            int op;
            if (s.length == 1) {
                // next try "="
                s = value.split("\\s*=\\s*");
                // and finally default
                op = (s.length == 1) ? DEPENDENCY_ANY : DEPENDENCY_EQUAL;
            } else {
                op = DEPENDENCY_GREATER_EQUAL;
            }
            // More than one operator of the chosen kind, as in "a = 1 = 2", yields three parts and
            // is rejected.
            if (s.length > 2) {
                throw new IllegalArgumentException(
                    "Illegal number of relational operators");
            }
            
            String id = s[0];
            // Uses the same pattern the constructor applies to the API attribute: word characters,
            // dots and hyphens only.
            if (!id.matches("^[\\w\\.-]+$")) {
                throw new IllegalArgumentException(
                    "Illegal API string");
            }
            
            // Stays null for DEPENDENCY_ANY, in which case toString prints only the id.
            Version version = null;
            if (s.length > 1) {
                version = Version.parseVersion(s[1]);
            }
            
            return new Dependency(id, version, op);
        }
        
        /**
         * @return the API items ID
         */
        public String getID() {
            return id;
        }
    
        /**
         * @return the version of the dependency API
         */
        public Version getVersion() {
            return version;
        }
    
        /**
         * @return the one of <code>DEPENDENCY_XXX</code> describting
         * how the version should be compared
         */
        public int getOperation() {
            return operation;
        }

        /**
         * Produces the same "id op version" form that parseDependency accepts.
         */
        public String toString() {
            switch (operation) {
                case DEPENDENCY_EQUAL:
                    return id + " = " + version;
                case DEPENDENCY_GREATER_EQUAL:
                    return id + " >= " + version;
                default:
                    return id;
            }
        }
    }
    

    /**
     * Platform type representation.
     * E.g. <code>foo.configuration</code>
     */ 
    public static final class PlatformType
    {
        private final String platform;
        private final int type;

        PlatformType(String platform, int type) {
            this.platform = platform;
            this.type = type;
        }
        
        /**
         * Requires exactly one dot, so "foo.configuration" gives platform "foo" and type 0, while
         * "foo.bar.profile" or "foo" are rejected. The suffix is matched case-sensitively against
         * PLATFORM_TYPE_STRINGS, and the matching index becomes the type.
         */
        static PlatformType parsePlatformType(String value) {
            String[] s = value.split("\\.");
            if (s.length != 2) {
                throw new IllegalArgumentException(
                    "Illegal number of parts");
            }
            
            String platform = s[0];
            if (!platform.matches("^[\\w-]+$")) {
                throw new IllegalArgumentException(
                    "Illegal platform part");
            }
            
            int type = -1;
            for (int i = 0; i < PLATFORM_TYPE_STRINGS.length; i++) {
                if (PLATFORM_TYPE_STRINGS[i].equals(s[1])) {
                    type = i;
                    break;
                }
            }
            if (type == -1) {
                throw new IllegalArgumentException(
                    "Illegal type part");
            }
            
            return new PlatformType(platform, type);
        }
        
        /**
         * @return the platform string
         */
        public String getPlatform() {
            return platform;
        }
    
        /**
         * @return one of <code>PLATFORM_TYPE_XXX</code>
         */
        public int getType() {
            return type;
        }

        public String toString() {
            // parsePlatformType only stores indexes found in PLATFORM_TYPE_STRINGS, so the lookup
            // stays in range for parsed values.
            return platform + "." + PLATFORM_TYPE_STRINGS[type];
        }
    }
    

    /**
     * Loads <code>PluginableAPI</code> from a jar file
     * @param file <code>File</code> representing the jar file
     * @return <code>PluginableAPI</code> instance, if loaded successfully
     * @exception IOException if the Manifest of the jar file is "almost" correct
     */
    public static PluggableAPI loadFromFile(File file) throws IOException {
        // A null level means the jar is not treated as pluggable: no manifest, no signature
        // attribute, a SecurityException on opening, or no matching level key. An IOException
        // means the jar carries the signature attribute but fails a later check.
        PluggableAPILevel level = getPluggableAPILevelForFile(file);
        if (level == null) {
            return null;
        }
        
        // The constructor opens the jar a second time, because the level check has already closed
        // its handle.
        return new PluggableAPI(file, level);
    }

    public String getID() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public Version getVersion() {
        return version;
    }
    
    public Version getSpecificationVersion() {
        return specificationVersion;
    }
    
    public int getType() {
        return type;
    }
    
    public File getFile() {
        return file;
    }
    
    public List getDependencies() {
        return dependencies;
    }
    
    public List getPlatformTypes() {
        return platformTypes;
    }
    
    public PluggableAPILevel getLevel() {
        return level;
    }

    /**
     * Replaces the underlying exception with a short message that the manager prints to stderr.
     */
    private PluggableAPI(File file, PluggableAPILevel level) throws IOException {
        JarFile jarFile;
        try {
            jarFile = new JarFile(file);
        } catch(IOException e) {
            throw new IOException("Failed to open");
        }

        Manifest manifest;
        try {
            try {
                manifest = jarFile.getManifest();
            } catch(IOException e) {
                throw new IOException("Failed to read Manifest");
            }
            if (manifest == null) {
                throw new IOException("Missing Manifest");
            }
        } finally {
            // Closed in finally as soon as the manifest is read; the Manifest object stays usable
            // afterwards for reading attributes.
            jarFile.close();
            jarFile = null;
        }


        // API, API-Name, API-Type and API-Specification-Version are mandatory. The first attribute
        // that is missing or invalid throws IOException, so no partly filled instance is ever
        // returned.
        Attributes attrs = manifest.getMainAttributes();
        this.file = file;

        this.id = parseStringAttribute(attrs, ATTR_API, "^[\\w\\.-]+$", true);
        debug.println(3, "API: {0}", id);

        this.name = parseStringAttribute(attrs, ATTR_API_NAME, "^.+$", true);
        debug.println(3, "API-Name: {0}", name);

        this.type = parseTypeAttribute(attrs, ATTR_API_TYPE, true);
        // Indexing is in range here because, with mandatory set, parseTypeAttribute throws instead
        // of returning -1.
        debug.println(3, "API-Type: {0}", API_TYPE_STRINGS[type]);

        this.version = parseVersionAttribute(attrs, ATTR_API_VERSION, false);
        debug.println(3, "API-Version: {0}", version);
        this.specificationVersion = parseVersionAttribute(attrs, 
            ATTR_API_SPECIFICATION_VERSION, true);
        debug.println(3, "API-Specification-Version: {0}", specificationVersion);

        this.dependencies = parseDependencies(attrs, 
            ATTR_API_DEPENDENCIES, false);
        debug.println(3, "API-Dependencies: {0}", dependencies);
        
        this.platformTypes = parsePlatformTypes(attrs, 
            ATTR_WTK_PLATFORM_TYPES, false);
        debug.println(3, "WTK-Platform-Types: {0}", platformTypes);

        this.level = level;
        debug.println(3, "Pluggable level: {0}", this.level);
    }


    /**
     * Opens the jar with verification enabled so that reading entries checks them against the jar
     * signature files.
     */
    private static PluggableAPILevel getPluggableAPILevelForFile(File file) throws IOException {
        JarFile jarFile;
        try {
            jarFile = new JarFile(file, true);
        } catch(IOException e) {
            throw new IOException("Failed to open");
        } catch(SecurityException e) {
            return null;
        }

        // Holds the first certificate of the first content entry read; every later entry must
        // present an equal first certificate.
        X509Certificate providerCert = null; // contains the provider's certificate
        byte[] encodedSignature;
        try {
            Manifest manifest = jarFile.getManifest();
            if (manifest == null) {
                return null;
            }

            // A jar without this attribute is simply not a pluggable API, so null is returned
            // rather than an error.
            String sig = manifest.getMainAttributes().getValue(ATTR_WTK_PLUGGABLE_RSA_SHA1);
            if (sig == null) {
                return null;
            }
            debug.println(3, "Found an encoded signature");

            try {
                encodedSignature = Base64.decode(sig);
            } catch(IOException e) {
                throw new IOException("Failed to decode the signature of provider's certificate");
            }
            // A null decode result is treated the same as a decoding failure.
            if (encodedSignature == null) {
                throw new IOException("The signature of provider's certificate is invalid");
            }
            debug.println(3, "Decoded the signature");


            Enumeration certs = jarFile.entries();
            byte[] buf = new byte[4096];
            while (certs.hasMoreElements()) {
                JarEntry entry = (JarEntry)certs.nextElement();

                // Directories and META-INF entries are skipped, since the manifest and signature
                // files are not themselves covered by signer certificates.
                if (entry.isDirectory() || 
                        entry.getName().startsWith("META-INF/")) {
                    continue;
                }


                // read the stream to make sure the content matches the signatures
                InputStream in;
                // JarEntry certificates are only available after the entry has been read to the
                // end; that read makes JarFile compare digests and throw SecurityException on a
                // mismatch.
                try {
                    in = jarFile.getInputStream(entry);
                    while (true) {
                        if (in.read(buf) <= 0) {
                            break;
                        }
                    }
                } catch(SecurityException e) {
                    throw new IOException("The file signature doesn't match its content");
                }
                in.close();
                in = null;

                // An unsigned entry has no certificates, so one unsigned file in the jar rejects
                // the whole jar; only info[0], the signer's certificate, is compared.
                Certificate[] info = entry.getCertificates();
                if (info == null || 
                        info.length == 0 ||
                           !(info[0] instanceof X509Certificate)) {
                    throw new IOException("The file is signed incorrectly");
                }
                // For the first entry equals(null) is false, so providerCert gets set; any later
                // entry with a different certificate throws.
                if (!info[0].equals(providerCert)) {
                    if (providerCert == null) {
                        providerCert = (X509Certificate)info[0];
                    } else {
                        throw new IOException("The file is signed with different certificates");
                    }
                }
            }

            debug.println(3, "Content validated");

        } finally {
            jarFile.close();
            jarFile = null;
        }


        // Reaching here with no certificate means the jar has no non-directory entries outside
        // META-INF.
        if (providerCert == null) {
            // no content
            throw new IOException("No content");
        }

        // check for level matching
        try {

            // Verifies the manifest signature over the provider certificate's TBS bytes against
            // each supported level's key in list order, returning the first level that matches. If
            // the level list is empty, the loop does not run and null is returned.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            byte[] tbsCert = providerCert.getTBSCertificate();

            Iterator levels = PluggableAPILevel.getSupportedLevels().iterator();
            while (levels.hasNext()) {
                PluggableAPILevel level = (PluggableAPILevel)levels.next();
                verifier.initVerify(level.getPublicKey());
                verifier.update(tbsCert);
                // A SignatureException from verify, for example a signature of the wrong length
                // for this key, counts as a non-match so the next level is still tried.
                try {
                    if (verifier.verify(encodedSignature)) {
                        return level;
                    }
                } catch(SignatureException e) {
                    // the signature does not fit this level's key, try the next level
                }
            }


        } catch(NoSuchAlgorithmException e) {
            // These failures concern the runtime or the level keys rather than the jar, so they
            // escape as unchecked exceptions and the manager does not catch them.
            throw new RuntimeException("SHA1 with RSA not supported");
        } catch(InvalidKeyException e) {
            throw new RuntimeException("Invalid verification public key");
        } catch(SignatureException e) {
            throw new RuntimeException("Signature initialization");
        } catch(CertificateEncodingException e) {
            throw new IOException("Provider's certificate is invalid");
        }

        // no matching pluggable level was found
        return null;
    }


    /**
     * Trims the value and then requires the whole of it to match regex; for example, " My API "
     * becomes "My API" under "^.+$". A missing optional attribute gives null.
     */
    private static String parseStringAttribute(Attributes attrs, String n, String regex, boolean mandatory) 
            throws IOException {
        String v = attrs.getValue(n);
        if (v == null) {
            if (mandatory) {
                throw new IOException("Missing " + n + 
                    " attribute");
            }
            return null;
        }
        v = v.trim();
        if (!v.matches(regex)) {
            throw new IOException("Invalid " + n +
                " attribute value");
        }
        return v;
    }

    /**
     * Matches the trimmed value case-sensitively against API_TYPE_STRINGS and returns its index,
     * so "Profile" gives 1 and "profile" throws; -1 is returned only for a missing optional
     * attribute.
     */
    private static int parseTypeAttribute(Attributes attrs, String n, boolean mandatory) 
            throws IOException {
        String v = attrs.getValue(n);
        if (v == null) {
            if (mandatory) {
                throw new IOException("Missing " + n + 
                    " attribute");
            }
            return -1;
        }
        v = v.trim();
        for (int i = 0; i < API_TYPE_STRINGS.length; i++) {
            if (API_TYPE_STRINGS[i].equals(v)) {
                return i;
            }
        }
        throw new IOException("Invalid API type in " + n +
            " attribute");
    }

    /**
     * Wraps the IllegalArgumentException message from Version.parseVersion, for example "Illegal
     * minor number", into the IOException text.
     */
    private static Version parseVersionAttribute(Attributes attrs, String n, boolean mandatory) 
            throws IOException {
        String v = attrs.getValue(n);
        if (v == null) {
            if (mandatory) {
                throw new IOException("Missing " + n + 
                    " attribute");
            }
            return null;
        }
        v = v.trim();

        try {
            return Version.parseVersion(v);
        } catch(IllegalArgumentException e) {
            throw new IOException("Invalid " + n +
                " attribute value (" + e.getMessage() + ")");
        }
    }

    /**
     * Splits the trimmed value on commas with any surrounding whitespace, so "a >= 1.0, b" gives
     * two dependencies. The result is an unmodifiable list in manifest order, and null is returned
     * for a missing optional attribute.
     */
    private static List parseDependencies(Attributes attrs, 
            String n, boolean mandatory) 
            throws IOException {
        String v = attrs.getValue(n);
        if (v == null) {
            if (mandatory) {
                throw new IOException("Missing " + n + 
                    " attribute");
            }
            return null;
        }
        v = v.trim();

        // A value that is blank after trimming splits into one empty element, which fails the id
        // check and raises an IOException.
        String[] names = v.split("\\s*,\\s*");
        Dependency[] deps = new Dependency[names.length];
        int i = 0;
        try {
            for (; i < names.length; i++) {
                deps[i] = Dependency.parseDependency(names[i]);
            }
        } catch(IllegalArgumentException e) {
            // i is still the index of the failing element; it is reported counting from 1, so a
            // failure in the third entry says "3. element".
            throw new IOException("Invalid " + n +
                " attribute value. Failed to parse " + (i+1) +
                ". element (" + e.getMessage() + ")");
        }

        return Collections.unmodifiableList(Arrays.asList(deps));
    }
   
    /**
     * Works like parseDependencies but with PlatformType entries, for example "foo.profile,
     * bar.optional" giving two platform types.
     */
    private static List parsePlatformTypes(Attributes attrs, 
            String n, boolean mandatory) 
            throws IOException {
        String v = attrs.getValue(n);
        if (v == null) {
            if (mandatory) {
                throw new IOException("Missing " + n + 
                    " attribute");
            }
            return null;
        }
        v = v.trim();

        // A blank value yields a single empty element, which fails the two-part check and raises
        // an IOException.
        String[] names = v.split("\\s*,\\s*");
        PlatformType[] types = new PlatformType[names.length];
        int i = 0;
        try {
            for (; i < names.length; i++) {
                types[i] = PlatformType.parsePlatformType(names[i]);
            }
        } catch(IllegalArgumentException e) {
            throw new IOException("Invalid " + n +
                " attribute value. Failed to parse " + (i+1) +
                ". element (" + e.getMessage() + ")");
        }

        return Collections.unmodifiableList(Arrays.asList(types));
    }
}
