/*
 * Turns an existing toolkit project directory into a NetBeans mobile project. The constructor
 * writes a fixed build.xml into the project root, then finds or creates the nbproject subdirectory
 * and writes project.xml, genfiles.properties and project.properties into it, in that order. Each
 * step throws IOException, so a failure leaves earlier files in place. project.properties starts
 * from the NBproject.properties template in the config directory. Its platform keys come from the
 * ProjectSettings and ApiSettings singletons, its manifest keys from the passed PropertiesFile and
 * BuildSettings, and its jad settings from whatever the project's bin directory holds.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

/**
 * Class that creates new Netbeans project structure in already exists directory .
 */
public class NBProjectBuilder{
    public static final String NBPROJECT_DIR_NAME = "nbproject";
    public static final String BUILDXML_FILE_NAME = "build.xml";
    public static final String GENFILES_FILE_NAME = "genfiles.properties";
    public static final String BUILDIMPL_FILE_NAME = "build-impl.xml";
    public static final String PROJECTPRP_FILE_NAME = "project.properties";
    public static final String PROJECTXML_FILE_NAME = "project.xml";
    public static final String WTK_PROPERTIES_FILE = "project.properties";
    /**
     * Prefix given to each API file name in the generated boot classpath; the ${platform.home}
     * reference is left unexpanded in the output.
     */
    public static final String apiLocation = "${platform.home}/lib/";
    public final static String NEW_LINE = "\n";
    /**
     * Positions in the two-element array returned by jadParser.
     */
    private static final int MANIFEST_MIDLET_INDEX = 0;
    private static final int MANIFEST_OTHER_INDEX = 1;
    /**
     * Positions in the two-element array returned by getApisandPath.
     */
    private static final int APIS_INDEX = 0;
    private static final int PATH_INDEX = 1;
    
    /**
     * Project settings consulted by jadParser for manifest field values.
     */
    private PropertiesFile properties;
    private String defaultDevice;
    /** Creates a new instance of NBProjectBuilder
     *@param projectDir the project directory.
     *@param ant_version project name. The name of project will be used
     * for naming of 'dist' files.
     *@param configDir directory with the NBproject.properties template.
     *@param newDevice device name.
     *@param props project settings with midlet info.
     */
    public NBProjectBuilder(File projectDir, String ant_version ,
            File configDir, String newDevice, PropertiesFile props) throws IOException, Exception{
        // The directory must exist and contain at least one entry; an empty directory is rejected
        // before anything is written.
        if(!projectDir.isDirectory()){
            throw new IOException(projectDir.getName() + " is not directory");
        }
        File[] projDirFiles = projectDir.listFiles();
        if(projDirFiles.length <= 0){
            throw new IOException(projectDir.getName() + " is empty");
        }
        defaultDevice = newDevice;
        properties = props;
        // build.xml is written before nbproject is located, so it exists even if a later step
        // throws.
        if(!createBuildXmlFile(projectDir)){
            throw new IOException("Can not create build.xml");
        }
        boolean nb_presents = false;
        File nb_dir = null;
        // The file list was taken before build.xml was written, so it reflects the directory's
        // original contents.
        for(int i = 0; i < projDirFiles.length; i++){
            if((projDirFiles[i].getName().equals(NBPROJECT_DIR_NAME))
            && projDirFiles[i].isDirectory()){
                nb_dir = projDirFiles[i];
                nb_presents = true;
            }
        }
        // A plain file named nbproject does not count; mkdir is then attempted and fails because
        // the name is taken.
        if(!nb_presents){
            nb_dir = new File(projectDir + File.separator + NBPROJECT_DIR_NAME);
            if(!nb_dir.mkdir()) {
                throw new IOException("Can not create nbproject dirctory");
            }
        }
        if(!createProjectXmlFile(nb_dir, ant_version)){
            throw new IOException("Can not create project.xml");
        }
        if(!creategenfilesPrp(nb_dir)){
            throw new IOException("Can not create genfiles.properties");
        }
        // ant_version is used as the project name both in project.xml and in the
        // project.properties keys.
        if(!createProjectPrp(projectDir, nb_dir, configDir, ant_version)){
            throw new IOException("Can not create project.properties");
        }
    }
    
    
    private boolean createBuildXmlFile(File projectDir) throws IOException{
        
        // The import points at nbproject/build-impl.xml, which this class does not write into
        // nbproject.
        final String xmlString =
                "<project name=\"\" default=\"jar\" basedir=\".\">\n" +
                "<description>Builds, tests, and runs the project .</description>\n" +
                "<import file=\"nbproject/build-impl.xml\"/>\n"+
                "</project>";
        File xmlFile = new File(projectDir + File.separator + BUILDXML_FILE_NAME);
        FileOutputStream fis = new FileOutputStream(xmlFile);
        PrintStream psb = new PrintStream(fis, false);
        psb.print(xmlString);
        psb.close();
        fis.close();
        return true;
    }
    
    private boolean createProjectXmlFile(File nb_dir, String ant_version) throws IOException{
        
        // The project name is inserted without escaping, so it must not contain XML special
        // characters.
        String xmlString =
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<project xmlns=\"http://www.netbeans.org/ns/project/1\">\n" +
                "<type>org.netbeans.modules.kjava.j2meproject</type>\n" +
                "<configuration>\n" +
                "<data xmlns=\"http://www.netbeans.org/ns/j2me-project\">\n" +
                "<name>" + ant_version + "</name>\n" +
                "<minimum-ant-version>1.6</minimum-ant-version>\n" +
                "</data>\n" +
                "</configuration>\n" +
                "</project>";
        
        File xmlFile = new File(nb_dir + File.separator + PROJECTXML_FILE_NAME);
        FileOutputStream fis = new FileOutputStream(xmlFile);
        PrintStream psb = new PrintStream(fis, false);
        psb.print(xmlString);
        psb.close();
        fis.close();
        return true;
    }
    
    private boolean creategenfilesPrp(File nb_dir) throws IOException{
        
        // Fixed checksum entries written unchanged for every project.
        String prpString =
                "build.xml.data.CRC32=37988ec2\n" +
                "build.xml.script.CRC32=7593e195\n" +
                "build.xml.stylesheet.CRC32=790018fc\n" +
                "nbproject/build-impl.xml.data.CRC32=37988ec2\n" +
                "nbproject/build-impl.xml.script.CRC32=0bc2b3ae\n" +
                "nbproject/build-impl.xml.stylesheet.CRC32=9331ded4";
        
        File prpFile = new File(nb_dir + File.separator + GENFILES_FILE_NAME);
        FileOutputStream fis = new FileOutputStream(prpFile);
        PrintStream psb = new PrintStream(fis, false);
        psb.print(prpString);
        psb.close();
        fis.close();
        return true;
    }
    private boolean createBuildImplXmlFile(File projectDir, File configDir) throws IOException{
        
        File fse = new File(configDir + File.separator + BUILDIMPL_FILE_NAME);
        File fst = new File(projectDir + File.separator + BUILDIMPL_FILE_NAME);
        FileReader fReader = new FileReader(fse);
        FileWriter fWriter = new FileWriter(fst);
        int len;
        while((len = fReader.read()) != -1){
            fWriter.write(len);
        }
        fReader.close();
        fWriter.close();
        return true;
    }
    
    private boolean createProjectPrp(File projectDir, File nb_dir,
            File configDir, String projectName) throws IOException,Exception{
        
        // The template's keys are kept unless overwritten below; the result is stored as
        // nbproject/project.properties.
        File prpFse = new File(configDir + File.separator + "NBproject.properties");
        FileInputStream ins = new FileInputStream(prpFse);
        Properties prpFse1 = new Properties();
        prpFse1.load(ins);
        File prpFst = new File(nb_dir + File.separator + PROJECTPRP_FILE_NAME);
        FileOutputStream outs = new FileOutputStream(prpFst);
        boolean isRes = false;
        File[] projDirfiles = projectDir.listFiles();
        for(int i = 0; i < projDirfiles.length; i++){
            // The res directory is matched without regard to case.
            if((projDirfiles[i].getName().equalsIgnoreCase("res")) && projDirfiles[i].isDirectory()){
                isRes = true;
            }
        }
        boolean isJad = false;
        boolean isJar = false;
        String jadName = null;
        String jarName = null;
        for(int i = 0; i < projDirfiles.length; i++){
            // Each name in bin ending in "jad" or "jar" is recorded; when there are several, the
            // last one in listing order wins.
            if((projDirfiles[i].getName().equalsIgnoreCase("bin"))&& projDirfiles[i].isDirectory()){
                String[] binFiles = projDirfiles[i].list();
                for(int j = 0; j < binFiles.length; j++){
                    if(binFiles[j].endsWith("jad")){
                        isJad = true;
                        jadName = binFiles[j];
                    }
                    if(binFiles[j].endsWith("jar")){
                        isJar = true;
                        jarName = binFiles[j];
                    }
                }
            }
        }
        prpFse1.setProperty("platform.active", ToolkitResources.getString("PLATFORM_ACTIVE"));
        prpFse1.setProperty("platform.active.description", ToolkitResources.getString("PLATFORM_ACTIVE_DES"));
        // Configuration and profile names are converted to NetBeans form, for example "CLDC1.1"
        // becomes "CLDC-1.1".
        prpFse1.setProperty("platform.configuration", getNbApiName(ProjectSettings.getInstance().getConfiguration()));
        prpFse1.setProperty("platform.profile", getNbApiName(ProjectSettings.getInstance().getProfile()));
        prpFse1.setProperty("platform.device", defaultDevice);
        String[] apisAnduri = getApisandPath();
        prpFse1.setProperty("platform.apis", apisAnduri[APIS_INDEX]);
        prpFse1.setProperty("platform.bootclasspath", apisAnduri[PATH_INDEX]);
        prpFse1.setProperty("src.dir", "src");
        if(isRes){
            // When a res directory exists, it is added to the classpath as a file reference ahead
            // of the MIDP components library.
            prpFse1.setProperty("file.reference." + projectName + "-res", "res");
            prpFse1.setProperty("libs.classpath","${file.reference."+ projectName +"-res};" +
                    "${libs.NetBeans MIDP Components.classpath}");
        } else {
            prpFse1.setProperty("libs.classpath",
                    "${libs.NetBeans MIDP Components.classpath}");
        }
        if(isJad){
           
            prpFse1.setProperty("dist.jad",jadName);
            // The manifest keys come from jadParser, which reads this jad file only when the build
            // settings cannot be used.
            String[] manifest = jadParser(new File(
                    projectDir.getPath()+File.separatorChar+"bin"+File.separatorChar+jadName));
            prpFse1.setProperty("manifest.midlets",manifest[MANIFEST_MIDLET_INDEX]);
            prpFse1.setProperty("manifest.others",manifest[MANIFEST_OTHER_INDEX]);
            // The jar name is derived from the jad name by replacing its last character, so
            // "app.jad" gives "app.jar".
            prpFse1.setProperty("dist.jar", jadName.substring(0, jadName.length()-1) + "r");
        }
        prpFse1.setProperty("name", projectName);
        prpFse1.store(outs,"");
        ins.close();
        outs.close();
        return true;
    }
    
    /**
     * Returns two strings of "name: value" lines: index 0 holds the MIDlet entries, index 1 holds
     * the required, optional, user-defined and muglet fields. Each field is written only when the
     * project settings hold a non-null value for it.
     */
    private String[] jadParser(File jad) throws FileNotFoundException, IOException, Exception{
        String[] fields = new String[2];
        StringBuffer sb_midlet = new StringBuffer();
        StringBuffer sb_other = new StringBuffer();
        boolean is_defaultSettings = false;
        try{
        //get default settings
        String[] midlet_defaults = BuildSettings.getInstance().getMidletFields();
        for(int i = 0; i < midlet_defaults.length; i++){
            sb_midlet.append(midlet_defaults[i] + ": " + properties.getProperty(midlet_defaults[i]) + NEW_LINE);
        }
    }catch(NullPointerException ex){
        // A NullPointerException while reading the MIDlet fields switches to taking the MIDlet
        // entries from the jad file instead.
        is_defaultSettings = true;
    }
        //parse existsing jad if settings are not passsed
        if(is_defaultSettings && jad != null){
            FileInputStream jadStream = new FileInputStream(jad);
            Properties prp = new Properties();
            prp.load(jadStream);
            jadStream.close();
            int k = 0;
            String midlet = null;
            // Reads MIDlet-1, MIDlet-2 and so on, stopping at the first missing number; with
            // MIDlet-1, MIDlet-2 and MIDlet-4 present, MIDlet-4 is never reached.
            do{
                k++;
                midlet = prp.getProperty("MIDlet-" + k, null);
                if(midlet != null){
                    sb_midlet.append("MIDlet-" + k + ": " + midlet + NEW_LINE);
                }
            }while(midlet != null);
        }
        //required fields
        String[] requiredFields = BuildSettings.getInstance().getRequiredFields();
        for(int i = 0; i < requiredFields.length; i++){
            String settings = null;
            if((settings = properties.getProperty(requiredFields[i])) != null){
                sb_other.append(requiredFields[i] + ": " + settings + NEW_LINE);
            }
        }
        //optional and user defined fields
        String[] optAnduserFields = BuildSettings.getInstance().getOptionalAndUserFields();
        for(int i = 0; i < optAnduserFields.length; i++){
            String settings = null;
            if((settings = properties.getProperty(optAnduserFields[i])) != null){
                sb_other.append(optAnduserFields[i] + ": " + settings + NEW_LINE);
            }
        }
        String[] muglet = BuildSettings.getInstance().getMugletFields();
        for(int i = 0; i < muglet.length; i++){
            String settings = null;
            if((settings = properties.getProperty(muglet[i])) != null){
                sb_other.append(muglet[i] + ": " + settings + NEW_LINE);
            }
        }
        fields[MANIFEST_MIDLET_INDEX] = sb_midlet.toString();
        fields[MANIFEST_OTHER_INDEX] = sb_other.toString();
        return fields;
    }
    
   
    /**
     * Builds the platform.apis and platform.bootclasspath values from the emulator's default APIs.
     * With defaults CLDC1.1 and MIDP2.0 the API list is "CLDC-1.1,MIDP-2.0", and each path entry
     * is apiLocation plus that API's file name, separated by ": ".
     */
    private String[] getApisandPath(){
        String[] result = new String[2];
        StringBuffer sbApis = new StringBuffer();
        StringBuffer sbPath = new StringBuffer();
        String uri = apiLocation;
        String[] defApis = ApiSettings.getInstance().getEmulatorDefault();
        for(int i = 0; i < defApis.length; i++){
            sbApis.append(getNbApiName(defApis[i]) +",");
            sbPath.append(uri + ApiSettings.getInstance().getApiFilenameFor(defApis[i])+": ");
        }
        // Strips the trailing comma and the trailing ": " left by the loop. Both checks read
        // characters near the end of the buffer, so the loop must have added at least one API.
        if(sbApis.charAt(sbApis.length()-1) == ',')sbApis.setLength(sbApis.length()-1);
        if(sbPath.charAt(sbPath.length()-2) == ':')sbPath.setLength(sbPath.length()-2);
        result[APIS_INDEX] = sbApis.toString();
        result[PATH_INDEX] = sbPath.toString();
        return result;
    }
    
    /**
     * Maps toolkit API names to NetBeans names by inserting a hyphen and a version, for example
     * "MMAPI" to "MMAPI-1.1" and "JSR082" to "JSR82-1.0". JSR226 and JSR229 get no version suffix.
     */
    private String getNbApiName(String from){
        if(from.equals("MIDP1.0")){
            return "MIDP-1.0";
        } else if(from.equals("MIDP2.0")){
            return "MIDP-2.0";
        } if(from.equals("CLDC1.0")){
            return "CLDC-1.0";
        } else if(from.equals("CLDC1.1")){
            return "CLDC-1.1";
        } else if(from.equals("WMA1.1")){
            return "WMA-1.1";
        } else if(from.equals("WMA2.0")){
            return "WMA-2.0";
        } else if(from.equals("MMAPI")){
            return "MMAPI-1.1";
        } else if(from.equals("J2ME-WS")){
            return "J2ME-WS-1.0";
        } else if(from.equals("J2ME-XMLRPC")){
            return "J2ME-XMLRPC-1.0";
        } else if(from.equals("JSR75")){
            return "JSR75-1.0";
        } else if(from.equals("JSR082")){
            return "JSR82-1.0";
        } else if(from.equals("JSR184")){
            return "JSR184-1.0";
        } else if(from.equals("JSR179")){
            return "JSR179-1.0";
        } else if(from.equals("SATSA-APDU")){
            return "SATSA-APDU-1.0";
        } else if(from.equals("SATSA-JCRMI")){
            return "SATSA-JCRMI-1.0";
        } else if(from.equals("SATSA-PKI")){
            return "SATSA-PKI-1.0";
        } else if(from.equals("SATSA-CRYPTO")){
            return "SATSA-CRYPTO-1.0";
        } else if(from.equals("JSR211")){
            return "JSR211-1.0";
        } else if(from.equals("JSR234")){
            return "JSR234-1.0";
        } else if(from.equals("JSR226")){
            return "JSR226";
        } else if(from.equals("JSR238")){
            return "JSR238-1.0";
        } else if(from.equals("JSR229")){
            return "JSR229";
        } else if(from.equals("JSR180")){
            return "JSR180-1.0.1";
        } else if(from.equals("JSR172")){
            return "JSR172-1.0";
        } else if(from.equals("JSR177")){
            return "JSR177-1.0";
        }
        
        // Any name not listed above is returned unchanged.
        return from;
    }
}
