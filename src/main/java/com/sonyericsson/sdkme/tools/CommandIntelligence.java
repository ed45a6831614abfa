package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.common.SdkUtil;
import com.sonyericsson.sdkme.tools.exception.CommandFailureException;
import com.sonyericsson.sdkme.tools.exception.CommandFormatException;
import com.sonyericsson.sdkme.tools.exception.PackageException;
import com.sonyericsson.sdkme.tools.exception.UsageException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * This class provides functionality for parsing user entered 
 * commands and preparing command XML to send to the device.
 *  
 * User commands are put into a List where each list item is token
 */
public class CommandIntelligence implements Serializable
{
    /**
     * The type of a String object.  Used for efficiency, allows use of 
     * reflection for quick
     * lookup.
     */
    Class stringType = "".getClass();

    /**
     * A set of methods that can handle commands.
     */
    HashSet handlers = new HashSet();

    /**
     * Singleton.
     */
    private static CommandIntelligence instance = null;

    /**
     * Source of log messages.
     */
    private static SdkLogger logger = null;

    /**
     * Private constructor for singleton pattern.  This will populate the
     * handlers HashSet with command handlers.
     *
     * @param   logger  A class that will receive debug informaiton
     */
    private CommandIntelligence(SdkLogger logger)
    {
        // The logger field is static, so this assignment replaces the logger for every caller of
        // the singleton.
        this.logger = logger;

        // populate handlers HashSet
        Class c = this.getClass();
        Method[] methods = c.getDeclaredMethods();
        Iterator methodsIter = Arrays.asList(methods).iterator();
        while (methodsIter.hasNext())
        {
            Method m = (Method)methodsIter.next();
            String mname = m.getName();

            // Any declared method whose name begins with "handle" counts as a handler, whatever
            // its visibility or parameters; overloads such as the two handleMidlets methods add
            // the same name once.
            if (mname.startsWith("handle"))
            {
                handlers.add(m.getName());
            }
        }
    }

    /**
     * Get access to the CommandIntelligence singleton.
     *
     * @param   jLogger  A class that will receive debugging information.
     */
    public static final CommandIntelligence getInstance(SdkLogger jLogger)
    {
        // This check is not synchronized, so two threads arriving together can each build an
        // instance; the last one assigned is kept.
        if (instance == null)
        {
            instance = new CommandIntelligence(jLogger);
        }
        else
        {
            // A logger passed on a later call is taken only if none was set yet. Once a logger is
            // set, it is never replaced here.
            if (logger == null)
            {
                if (jLogger != null)
                {
                    logger = jLogger;
                }
            }
        }

        return instance;
    }

    /**
     * Give a list of strings where the first string is the name
     * of the command we wish to execute and the remaining strings
     * are arguments to the command.
     * 
     *
     * @param   arguments   List of Strings where the first string is the name
     *                      of the command we wish to execute and the remaining
     *                      strings are arguments to the command.
     * @return  An XML element that represents the command to be sent to the device.
     *
     * @throws com.sonyericsson.sdkme.tools.exception.CommandFormatException if there was a problem converting
     * a command or its argements into an element tree.
     */
    public final XmlElement dispatch(List arguments) throws CommandFormatException
    {
        String handlerName;
        Method handlerMethod;
        Object returnObject;

        String command;
        String commandType;
        char firstCharacter;
        String restCommand;

        // The first token is the command name, so an empty list fails here with
        // IndexOutOfBoundsException. An empty name fails at charAt(0).
        command =(String)arguments.get(0);
        // determine the handle command so we can use the handlers HashSet
        commandType = command.toLowerCase();
        firstCharacter = Character.toUpperCase(commandType.charAt(0));
        restCommand = commandType.substring(1);
        // The name is lower-cased and then its first letter is capitalised, so "INSTALL" and
        // "install" both map to "handleInstall".
        handlerName = "handle" + firstCharacter + restCommand;

        // ensure the command is valid
        Class handleClass = this.getClass();
        // Every argument after the name becomes one String parameter. The argument count therefore
        // picks the overload: "midlets" with no arguments selects handleMidlets(), and "midlets
        // true" selects handleMidlets(String).
        Class[] paramTypes = new Class[arguments.size() - 1];

        for (int i = 0; i < paramTypes.length; i++)
        {
            paramTypes[i] = this.stringType;
        }

        try
        {
            // getMethod finds only public methods, so the private helpers below can never be
            // reached as commands even when their names match.
            handlerMethod = handleClass.getMethod(handlerName, paramTypes);
        }
        catch (NoSuchMethodException nsme)
        {
            throw new UsageException(commandType);
        }

        // execute the handle command
        String[] cl = new String[arguments.size() - 1];

        if (arguments.size() > 1)
        {
            int i = 0;
            Iterator iter = arguments.iterator();

            // This skips the command name so that only the arguments fill cl.
            iter.next();

            while (iter.hasNext())
            {
                // Each argument goes through toString, so non-String list items are accepted; a
                // null item throws NullPointerException.
                cl[i++] = iter.next().toString();
            }
        }

        try
        {
            // The String[] is passed as the varargs array, so each element binds to one String
            // parameter.
            returnObject = handlerMethod.invoke(this, cl);
        }
        catch (IllegalAccessException iae)
        {
            throw new CommandFormatException(iae.toString());
        }
        catch (InvocationTargetException ite)
        {
            Throwable e = ite.getTargetException();

            // A CommandFormatException from a handler, including its subclasses, is rethrown
            // unchanged so callers see its own message. Any other failure is wrapped.
            if (e instanceof CommandFormatException)
            {
                throw (CommandFormatException)e;
            }
            ite.printStackTrace();
            throw new CommandFormatException(ite.toString() + ": " + e.toString());
        }

        return (XmlElement)returnObject;
    }


    /**
     * Verifies that a handler exists for the given command that takes
     * as many arguments as the list holds.
     *
     * @param command   This contains the command we with to have verified.
     * @param arguments The arguments of the command.
     */
    public final void verifyCommand(String command, List arguments) throws CommandFormatException
    {
        String handlerName;
        Method handlerMethod;

        // A null command fails with CommandFailureException before any lookup takes place.
        if (command == null)
        {
            throw new CommandFailureException(null);
        }
        String commandType = command.toLowerCase();
        char firstCharacter = Character.toUpperCase(commandType.charAt(0));
        String restCommand = commandType.substring(1);
        handlerName = "handle" + firstCharacter + restCommand;
        // The fast check against the handler name set separates an unknown command
        // (CommandFailureException) from a known command with the wrong argument count
        // (UsageException).
        if (!handlers.contains(handlerName))
        {
            throw new CommandFailureException(commandType);
        }

        // ensure the command is valid
        Class handleClass = this.getClass();
        // Unlike dispatch, the arguments list here excludes the command name, so its full size is
        // the parameter count.
        Class[] paramTypes = new Class[arguments.size()];

        for (int i = 0; i < paramTypes.length; i++)
        {
            paramTypes[i] = this.stringType;
        }
        try
        {
            // The lookup is done only to test that the method exists; the result is not used.
            handlerMethod = handleClass.getMethod(handlerName, paramTypes);
        }
        catch (NoSuchMethodException nsme)
        {
            throw new UsageException(commandType);
        }
    }

    /**
     * Port command is an XML representation of the port command.
     */
    public XmlElement handleProxy(String portOut)
    {
        XmlElement pElement = new XmlElement("proxy");

        pElement.setAttribute("port", portOut);
        return pElement;
    }

    /**
     * Executes the about command.  That is, it creates an XML representation
     * of the command to fetch meta data from the device about itself and
     * the installed applications on it.
     */
    public XmlElement handleAbout()
    {
        return new XmlElement("about");
    }

    /**
     * Executes the memory command.  This sets up an XML representation
     * of the request to fetch memory information from the device.
     */
    public XmlElement handleMemory()
    {
        return new XmlElement("memory");
    }

    /**
     * Executes the storage command.  This sets up an XML representation
     * of the request to fetch storage information from the device.
     */
    public XmlElement handleStorage()
    {
        return new XmlElement("storage");
    }

    /*
     * Executes the midlets command.  Sets up the XML for a
     * request for meta data from the device.  Since the
     * details parameter is missing no details about the
     * midlets will be part of this command.
     */
    public XmlElement handleMidlets()
    {
        return new XmlElement("midlets");
    }

    /*
     * Executes the midlets command.  Sets up the XML for a
     * request for meta data from the device.  Return information
     * is determined based on the param details information.
     *
     * @param   details String representing a boolean value of true or false.
     */
    public XmlElement handleMidlets(String details)
    {
        XmlElement midletsElement = new XmlElement("midlets");

        midletsElement.setAttribute("details", details);
        return midletsElement;
    }

    /**
     * Executes the details command.  This sets up an XML representation
     * of the request to fetch specific MIDlet details information from the device.
     */
    public XmlElement handleDetails(String midlet)
    {
        XmlElement detailsElement = new XmlElement("details");

        detailsElement.setAttribute("midlet", midlet);
        return detailsElement;
    }

    /**
     * Executes the gc command.  Sets up the XML for a
     * garbage collection request to the device.
     */
    public XmlElement handleGc()
    {
        return new XmlElement("gc");
    }

    /**
     * Fills in the XML for an install command.
     * Steps:
     *  1.  Try to read properties from the parameter.
     *  2.  If that works it is treated as a jad and its MIDlet-Jar-URL
     *      value is sent to handleInstall along with the jad file.
     *  3.  Otherwise it is treated as a jar and sent to handleInstall alone.
     */
    public XmlElement handleInstall(String jadfileORurl) throws CommandFormatException
    {
        Properties p = null;
        // A resource that parses as properties is treated as a jad. A jar usually fails to parse,
        // which routes it to the jar-only path.
        InputStream fis = SdkUtil.openResource(jadfileORurl);
        boolean isJad = true;

        try
        {
            p = SdkUtil.readProperties(fis);
        }
        catch (Exception e)
        {
            isJad = false;
        }

        if (isJad)
        {
            // The jar location comes from the jad's MIDlet-Jar-URL. If that property is absent,
            // null is passed on as the jar URL.
            return handleInstall(jadfileORurl, p.getProperty("MIDlet-Jar-URL"));
        }
        return handleInstall(null, jadfileORurl);

    }

    /**
     * Fills in the XML for an install command.
     * Checks if the jadfile:
     * 1.  Can be read
     * 2.  Includes a MIDlet-Name property
     */
    public XmlElement handleInstall(String jadfile, String jarurl) throws CommandFormatException
    {
        // Extensions are checked before any content is read, so a wrongly named file fails with
        // PackageException 4 (jad) or 5 (jar).
        validateSources(jadfile, jarurl);

         // start header
        XmlElement installElement = new XmlElement("install");
        String jadMidletName = null;

        // read the file that will give us the midlet name
        if (jadfile != null)
        {
            InputStream fis = SdkUtil.openResource(jadfile);

            // This parse only proves the jad is readable properties; the properties themselves are
            // discarded and the name is read separately below.
            try
            {
                Properties p = SdkUtil.readProperties(fis);

                fis.close();
            }
            catch (Exception ioe)
            {
                PackageException pe = new PackageException(4);

                pe.setLabel(jadfile);
                throw pe;
            }

            // now try to read the midlet name portion.
            jadMidletName = getValueFromFile(jadfile, "MIDlet-Name");
            // A jad without MIDlet-Name is rejected with PackageException 0.
            if (jadMidletName == null)
            {
                // if there is no name in file then we throw an exception
                throw new PackageException(0);
            }
            // continue now that we know we have a valid jad file
            XmlElement jadElement = new XmlElement("jad");
            // The jad is opened again and sent byte for byte, so the device receives the exact
            // file bytes rather than the parsed properties.
            InputStream fis2 = SdkUtil.openResource(jadfile);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int byteRead;

            try
            {
                while ((byteRead = fis2.read()) != -1)
                {
                    baos.write((byte)byteRead);
                }
                fis2.close();
            }
            catch (IOException ioe)
            {
                throw new CommandFormatException(ioe.toString());
            }

            byte[] jadContents = baos.toByteArray();
            int jadSize = jadContents.length;

            // The size attribute is the raw byte count. For example, a 240-byte jad gives
            // size="240".
            jadElement.setAttribute("size", Integer.toString(jadSize));
            jadElement.appendData(jadContents);
            installElement.addChild(jadElement);

        }

        InputStream is = SdkUtil.openFileOrUrl(jadfile, jarurl);
        String fileSuffix = SdkUtil.getFileExtensionFromPath(jarurl);

        // This is checked on the jar URL after validateSources, so a null jarurl fails here with
        // NullPointerException.
        if (!(fileSuffix.equalsIgnoreCase("jar") || fileSuffix.equalsIgnoreCase("zip")))
        {
            PackageException pe = new PackageException(5);

            pe.setLabel(jarurl+" (invalid file extension: "+SdkUtil.getFileExtensionFromPath(jarurl)+")");
            throw pe;
        }

        JarInputStream jis = null;

        try 
        {
            // The stream is wrapped only to read the manifest. The jar is read again from a fresh
            // stream further down.
            jis = new JarInputStream(is);  // fails if not a valid .jar/.zip file
        }
        catch (Exception e)
        {
            PackageException pe = new PackageException(5);

            pe.setLabel("Error installing: "+jarurl+". Message: "+e);
            throw pe;
        }

        String jarMidletName = null;
        Manifest mf = jis.getManifest();

        // Name precedence is: the jad's MIDlet-Name first, then the manifest's, then the jar file
        // name, then the literal "MIDlet Name".
        if (mf == null)
        {
            // no manifest
            if (jadMidletName == null)
            {
                // no jad - only jar
                // take midlet name from jar filename
                if (jarurl != null)
                {
                    File f = new File(jarurl);

                    jadMidletName = f.getName();
                }
                else
                {
                    jadMidletName = "MIDlet Name";
                }
            }
            // else - jar + jad - take name to use from jad
        }
        else  // has manifest
        {
            Attributes attrs;
            Attributes.Name attrName = null;

            attrs = mf.getMainAttributes();
            attrName = new Attributes.Name("MIDlet-Name");

            jarMidletName = attrs.getValue(attrName);
            // A manifest that exists but lacks MIDlet-Name is rejected with PackageException 1,
            // even when the jad supplies a name.
            if (jarMidletName == null)
            {
                // no MIDlet-Name in manifest that should have it
                throw new PackageException(1);
            }

            log("jad midlet name: " + jadMidletName, 0);
            log("jar midlet name: " + jarMidletName, 0);

            // set MIDlet-Name that will be used
            if (jadMidletName != null)
            {
                // A name mismatch between jad and jar only logs a warning; the jad name is still
                // the one used.
                if (!jadMidletName.equals(jarMidletName.trim()))
                {
                    log("Possible mismatch between midlet name in jad and the jar name.", 3);
                }
            }
            else
            {
                // set jadMidletName for later
                jadMidletName = jarMidletName.trim();
            }
        }

        // header complete - start installing jar
        XmlElement jarElement = new XmlElement("jar");
        try
        {
            // The stream used for the manifest has already been partly consumed, so it is closed
            // and reopened to send the whole jar from byte 0.
            is.close();
        }
        catch (IOException ioe) { /* ignore */
        }
        is = SdkUtil.openFileOrUrl(jadfile, jarurl);
        ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
        int byteReadJar;
        try
        {
            while ((byteReadJar = is.read()) != -1)
            {
                baos2.write((byte)byteReadJar);
            }
            is.close();
        }
        catch (IOException ioe)
        {
            throw new CommandFormatException(ioe.toString());
        }
        byte[] jarContents = baos2.toByteArray();

        jarElement.setAttribute("size", Integer.toString(jarContents.length));
        jarElement.appendData(jarContents);
        installElement.addChild(jarElement);

        // finish header
        installElement.setAttribute("name", jadMidletName);
        return installElement;
    }

    /*
     * Executes the open command.  Sets up the XML for a
     * request to open an output back for communicating device messages.
     */
    public XmlElement handleOpen() throws CommandFormatException
    {
        return new XmlElement("open");
    }

    /*
     * Executes the remove command.  Sets up the XML for a
     * request to remove a midlet from an SDK device or emulator.
     *
     * @param   midlet  name of the midlet that is to be removed.
     */
    public XmlElement handleRemove(String midlet)
    {
        XmlElement removeElement = new XmlElement("remove");

        removeElement.setAttribute("midlet", midlet);
        return removeElement;
    }

    /*
     * Executes the rmsdelete command.  Sets up the XML for a
     * request to rmsdelete a midlet on an SDK device or emulator.
     *
     * @param   midlet  name of the midlet that rmsdelete will be called on.
     */
    public XmlElement handleRmsdelete(String midlet)
    {
        XmlElement rmsdeleteElement = new XmlElement("rmsdelete");

        rmsdeleteElement.setAttribute("midlet", midlet);
        return rmsdeleteElement;
    }

    /*
     * Executes the start command.  Sets up the XML for a
     * request to start a MIDlet on a device or emulator.
     *
     * @param   midlet  name of the midlet that is to be started.
     * @param   entry   which entry in the manifest to start.
     */
    public XmlElement handleStart(String midlet, String entry)
    {
        return handleStart(midlet, entry, null);
    }
    
    public XmlElement handleStart(String midlet, String entry, String options) {
        XmlElement startElement;

        // header
        startElement = new XmlElement("start");
        startElement.setAttribute("midlet", midlet);
        startElement.setAttribute("entry", entry);
        // Option letters are matched anywhere in the string in either case, and unknown letters
        // are ignored. For example, "dT" sets debug and trace.
        if (options != null) {
            // each option letter, in either case, sets one flag attribute
            if (options.indexOf('d') != -1 || options.indexOf('D') != -1) {
                startElement.setAttribute("debug", "true");
            }
            if (options.indexOf('o') != -1 || options.indexOf('O') != -1) {
                startElement.setAttribute("odcl", "true");
            }
            if (options.indexOf('t') != -1 || options.indexOf('T') != -1) {
                startElement.setAttribute("trace", "true");
            }
            if (options.indexOf('s') != -1 || options.indexOf('S') != -1) {
                startElement.setAttribute("sntwk", "true");
            }
            if (options.indexOf('r') != -1 || options.indexOf('R') != -1) {
                startElement.setAttribute("remove", "true");
            }
        }
        return startElement;
    }


    /**
     * This method takes in the url of a tck test and prepares 
     * a command for the device
     * 
     * @param url The url of the tck test
     *
     * @return The XmlElement representing the starttck
     */
    public XmlElement handleStarttck(String url)
    {
        XmlElement starttckElement = new XmlElement("starttck");

        starttckElement.setAttribute("url", url);
        return starttckElement;
    }

    /**
     * Executes the bearer command.  Sets up the XML for a
     * bearer request with the given type.
     *
     * @param   type String representing bearer type
     */
    public XmlElement handleBearer(String type)
    {
        XmlElement bearerElement = new XmlElement("bearer");

        bearerElement.setAttribute("type", type);
        return bearerElement;
    }
 
    /**
     * Executes the stop command.  Sets up XML for a
     * request to the device to stop the running MIDlet.
     */
    public XmlElement handleStop()
    {
        return new XmlElement("stop");
    }

    /**
     * Executes the pause command.  Sets up XML for a
     * request to the device to pause the running MIDlet.
     */
    public XmlElement handlePause()
    {
        return new XmlElement("pause");
    }

    /**
     * Executes the resume command.  Sets up XML for a
     * request to the device to resume the running MIDlet.
     */
    public XmlElement handleResume()
    {
        return new XmlElement("resume");
    }

    /**
     * Verifies that a jad source points to a .jad file and that
     * a jar source points to a .jar file.
     *
     * @param   jad The absolute path - could be file or URL 
     * @param   jar The absolute value - could be file or URL
     * 
     * @throws PackageException if either/both params are 
     *       not .jad and .jar files, respectively
     */
    private final void validateSources(String jad, String jar) throws CommandFormatException
    {
        DescriptorExtensions jadValidator;
        PackageException pe;

        if (jad != null)
        {
            jadValidator = new DescriptorExtensions();
            pe = new PackageException(4);
            pe.setLabel(jad);
            // The exception is built before the check, but it is thrown only when the extension
            // does not match.
            if (!jadValidator.matchesExtension(jad))
            {
                throw pe;
            }
        }

        ArchiveExtensions jarValidator = new ArchiveExtensions();
        if (jar != null)
        {
            if (!jarValidator.matchesExtension(jar))
            {
                pe = new PackageException(5);
                pe.setLabel(jar);
                throw pe;
            }
        }
    }

    /** 
     * Extracts a given attribute from the contents of a file. 
     * This is a String manipulation search for 'attrName:'
     * and returns a trimed value after that colon before 
     * the line feed.
     * 
     * @param   filename the file from which to get the value
     * @param   attrName the attribute name for which to get its value
     */
    private final String getValueFromFile(String filename, String attrName)
    {
        String toReturn = null;
        BufferedReader br;
        String tmpString;

        try
        {
            br = new BufferedReader(new InputStreamReader(SdkUtil.openResource(filename), "UTF-8"));
        }
        catch (UnsupportedEncodingException uee)
        {
            log("Encoding error " + uee.toString() + " using " + "UTF-8", 2);
            br = new BufferedReader(new InputStreamReader(SdkUtil.openResource(filename)));
        }
        try
        {
            while ((tmpString = br.readLine()) != null)
            {
                // Matching uses a prefix, so a key such as "MIDlet-Name-X" also matches. The last
                // matching line wins.
                if (tmpString.startsWith(attrName))
                {
                    int index = tmpString.indexOf(':');
                    // A colon at position 0 or no colon at all leaves the value unchanged.
                    if (index > 0)
                    {   // found value
                        toReturn = tmpString.substring((index + 1)).trim();
                    }
                }
            }
            // The reader is never closed on this path.
            return toReturn;
        }
        catch (IOException e)
        {
            log("getValueFromFile caused " + e, 3);
            return null;
        }
    }

    /** Utility method to output log info to logs */
    private final void log(String msg, int level)
    {
        if (logger != null)
        {
            logger.log(msg, level);
        }
    }
}
