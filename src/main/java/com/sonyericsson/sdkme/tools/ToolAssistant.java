/*
 * Turns user command arguments into verified or dispatched requests through a shared
 * CommandIntelligence, and turns XML replies into localized text. Failures from verification and
 * dispatch arrive as UsageException, CommandFailureException or PackageException and are rethrown
 * as CommandFormatException, whose message is built from resource-bundle strings chosen by the
 * exception's numeric code. The configuration Properties and the message ResourceBundle are each
 * loaded on first use and then cached in fields. formatAnyResponse chooses a formatter from the
 * reply element's name, and waitForInstall polls a TransferStatus until the install yields a
 * result or fails.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.ErrorMessages;
import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.common.SdkUtil;
import com.sonyericsson.sdkme.tools.exception.CommandFailureException;
import com.sonyericsson.sdkme.tools.exception.CommandFormatException;
import com.sonyericsson.sdkme.tools.exception.PackageException;
import com.sonyericsson.sdkme.tools.exception.UsageException;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Every user-facing string goes through getMessage, so a missing bundle key yields null rather
 * than an exception, and callers then either fall back to another key or print "null".
 */
public class ToolAssistant implements Serializable {

    /**
     * Reference to logging support.
     */
    SdkLogger logger;

    /**
     * Copy of SDK configuration file.
     */
    Properties properties = null;

    /**
     * Reference to command/response support.
     */
    CommandIntelligence commands = null;

    /**
     * Reference to the messages appropriate for the system language.
     */
    ResourceBundle resources = null;

    /**
     * Constructor.
     */
    public ToolAssistant(String logFile, int logLevel) {

        // Determine maximum log size.
        int maximumLogSize = 0;
        // maximumLogSize stays 0 if parsing fails; a missing "logs.maxfilesize" also lands there,
        // because Integer.parseInt(null) throws NumberFormatException.
        try {
            Properties props = SdkUtil.loadConfig();
            String propValue = props.getProperty("logs.maxfilesize");
            maximumLogSize = Integer.parseInt(propValue);
        } catch (NumberFormatException nfe) { /* Default is set. */ }

        // With no log file the logger writes to System.err at level 0, and the logLevel argument
        // is not used.
        if (logFile == null) {
            logger = new SdkLogger(System.err, 0);
        } else {
            // The argument 3 is passed with the level and size limit to the file logger as given;
            // its meaning is defined by SdkLogger.
            logger = new SdkLogger(logFile, logLevel, 3,
                                   maximumLogSize);
        }

        // Create command/response tool.
        commands = CommandIntelligence.getInstance(logger);
    }

    /**
     * Constructor.
     */
    public ToolAssistant(SdkLogger log) {
        // The caller's logger is shared as-is, so threshold changes made here also affect other
        // holders of the same SdkLogger.
        logger = log;

        // Create command/response tool.
        commands = CommandIntelligence.getInstance(logger);
    }

    /**
     * Verify a command and its arguments.
     */
    public final void execute(String commandName, List userArgs) throws CommandFormatException {
        // Only verifies the command; nothing is dispatched here, and a normal return means the
        // command and arguments were accepted.
        try {
            commands.verifyCommand(commandName, userArgs);
        } catch (CommandFailureException cfe) {
            // Prefers the failure's own text and falls back to the generic "ejava.nocommand"
            // message when it has none.
            String message = cfe.getText();
            if (message == null) {
                message = getMessage("ejava.nocommand");
            }

            // The final message is the "common.status.1" string, then ": ", then the detail text.
            throw new CommandFormatException(getMessage("common.status.1") +
                                             ": " + message);
        } catch (UsageException ue) {
            // The position field is used as an error code: 1 means an invalid stream, 2 an invalid
            // install file, and any other value means a generic usage error for the named command.
            int errorCode = ue.getPosition();
            if (errorCode == 1) {
                String errorMessage = getMessage(
                    "common.error.stream.invalidstream") + "\n";
                errorMessage += getMessage("ejava.usage.prefix") + ": ";
                errorMessage += getMessage("ejava.usage.open");
                throw new CommandFormatException(errorMessage);

            } else if (errorCode == 2) {
                // For code 2 the offending value from getExtra() is appended after the "invalid
                // file" message.
                String errorMessage = getMessage(
                    "common.error.install.invalidfile") + ": ";
                errorMessage += ue.getExtra();
                throw new CommandFormatException(errorMessage);
            }
            // Default case, report the usage for this command.
            else {
                // The usage text is looked up per command, for example a value of "install" gives
                // the key "ejava.usage.install"; a missing key returns null and falls back to
                // "ejava.usage.default".
                String usageKey = "ejava.usage." + ue.getValue();
                String usageErrorMessage = getMessage(usageKey);
                if (usageErrorMessage == null)
                    usageErrorMessage = getMessage("ejava.usage.default");

                throw new CommandFormatException(getMessage("ejava.usage.prefix") +
                                                 ": " + usageErrorMessage);
            }
        }
    }

    /**
     * Execute a command, returning the response as an object.
     */
    public final XmlElement executeForResponse(List userArgs)
    throws CommandFormatException {
        try {
            // Returns the dispatched reply element directly; all three exception kinds below
            // become CommandFormatException with a localized message.
            return commands.dispatch(userArgs);
        } catch (UsageException ue) {
            // Same code mapping as in execute: 1 is an invalid stream, 2 an invalid file, and
            // anything else uses the per-command usage text.
            int errorCode = ue.getPosition();
            if (errorCode == 1) {
                String errorMessage = getMessage(
                    "common.error.stream.invalidstream") + "\n";
                errorMessage += getMessage("ejava.usage.prefix") + ": ";
                errorMessage += getMessage("ejava.usage.open");
                throw new CommandFormatException(errorMessage);

            } else if (errorCode == 2) {
                String errorMessage = getMessage(
                    "common.error.install.invalidfile") + ": ";
                errorMessage += ue.getExtra();
                throw new CommandFormatException(errorMessage);

            }
            // Default case, report the usage for this command.
            else {
                String usageKey = "ejava.usage." + ue.getValue();
                String usageErrorMessage = getMessage(usageKey);
                if (usageErrorMessage == null)
                    usageErrorMessage = getMessage("ejava.usage.default");

                throw new CommandFormatException(getMessage("ejava.usage.prefix") +
                                                 ": " + usageErrorMessage);
            }
        } catch (PackageException pe) {
            // Package codes 0 to 5 each select a fixed message key; codes 4 and 5 also append the
            // offending label from the exception.
            int errorCode = pe.getCode();
            if (errorCode == 0) {
                String errorMessage = getMessage("common.error.jad.noname");
                throw new CommandFormatException(errorMessage);

            } else if (errorCode == 1) {
                String errorMessage = getMessage("common.error.jar.noname");
                throw new CommandFormatException(errorMessage);

            } else if (errorCode == 2) {
                String errorMessage = getMessage("common.error.jad.jarmismatch");
                throw new CommandFormatException(errorMessage);

            } else if (errorCode == 3) {
                String errorMessage = getMessage("common.error.jar.nomanifest");
                throw new CommandFormatException(errorMessage);

            } else if (errorCode == 4) {
                String errorMessage = getMessage("common.error.jad.invalid") + ": ";
                errorMessage += pe.getLabel();
                throw new CommandFormatException(errorMessage);

            } else if (errorCode == 5) {
                String errorMessage = getMessage("common.error.jar.invalid") + ": ";
                errorMessage += pe.getLabel();
                throw new CommandFormatException(errorMessage);
            }
        }
        // Reached only when a PackageException carries a code outside 0 to 5, so the caller
        // receives null instead of an exception.
        return null;

    }

    /**
     * Write a message to the log.
     */
    public final synchronized void log(String message, int level) {
        // Synchronized on this assistant, so concurrent log calls through the same instance are
        // serialized.
        logger.log(message, level);
    }

    /**
     * Change the logging threshold.
     */
    public final void setLogLevel(int newLevel) {
        logger.setThreshold(newLevel);
    }

    /**
     * Change the logging threshold by name.
     */
    public final void setLogFile(String token) {
        // Changes the logger's threshold by a named level, not the log file: the token goes
        // straight to setThresholdByName.
        logger.setThresholdByName(token);
    }

    /**
     * Get the logger.
     */
    public final SdkLogger getLogger() {
        return logger;
    }

    /**
     * Retrieve the SDK configuration values.
     */
    public final Properties getProperties() {
        // The configuration is loaded once and cached in the field, so later edits to the file are
        // not seen by this instance.
        if (properties != null)
            return properties;
        properties = SdkUtil.loadConfig();

        return properties;
    }

    /**
     * Get the configuration value for a specific key.
     */
    public final String getProperty(String key) {
        return getProperties().getProperty(key);
    }

    /**
     * Retrieve the appropriate message strings for the user's locale.
     */
    public final ResourceBundle getResources() {
        if (resources != null)
            return resources;
        // Cached after the first call, just like the properties, so the locale's strings are fixed
        // once loaded.
        resources = SdkUtil.getInterfaceStrings();

        return resources;
    }

    /**
     * Retrieve the specific message identified by 'key'.
     */
    public final String getMessage(String key) {
        // A missing key is reported as null instead of MissingResourceException, which lets
        // callers test for null and substitute a default key.
        try {
            return getResources().getString(key);
        } catch (MissingResourceException mre) {
            return null;
        }
    }

    /**
     * Format the about response: phone, profile and configuration.
     */
    public String formatAbout(XmlElement elem) {
        StringBuffer result = new StringBuffer();

        // Produces three lines, phone, profile and configuration, each as "<label>: <value>" and
        // ending in a newline.
        AboutInfo info = SdkUtil.parseAboutInfo(elem);
        result.append(getMessage("common.about.phone"));
        result.append(": ");
        result.append(info.getPhone());
        result.append("\n");

        result.append(getMessage("common.about.profile"));
        result.append(": ");
        result.append(info.getProfile());
        result.append("\n");

        result.append(getMessage("common.about.config"));
        result.append(": ");
        result.append(info.getConfig());
        result.append("\n");

        return result.toString();
    }

    /**
     * Extract and format the free heap memory and total
     * heap memory elements from the memory element.
     */
    public String formatMemory(XmlElement elem) {
        StringBuffer result = new StringBuffer();

        // Only children named "free" or "total", in any letter case, produce a line; other
        // children are skipped, and an element with none gives an empty string.
        Iterator it = elem.childIterator();
        while (it.hasNext()) {
            XmlElement child = (XmlElement)it.next();
            if (child.getName().equalsIgnoreCase("free")) {
                result.append(getMessage("common.memory.free"));
                result.append(": ");
                result.append(child.getAttribute("bytes"));
                result.append("\n");
            } else if (child.getName().equalsIgnoreCase("total")) {
                result.append(getMessage("common.memory.total"));
                result.append(": ");
                result.append(child.getAttribute("bytes"));
                result.append("\n");
            }
        }

        return result.toString();
    }

    /**
     * Format information about a MIDlet: name and id, plus version, vendor,
     * RMS and entry points when verbose.
     */
    public final String formatMidletInfo(MidletEntry entry, boolean verbose) {
        StringBuffer result = new StringBuffer();

        String name = null;
        String classname = null;
        String id = null;
        String location = null;
        String status = null;

        // Verbose output is a multi-line block ending with a blank line; otherwise only "name (id:
        // x)" is produced, with no trailing newline.
        if (verbose == true) {
            result.append(getMessage("common.midlet.name"));
            result.append(": ");
            result.append(entry.getName());
            result.append(" (");
            result.append(getMessage("common.midlet.id"));
            result.append(": ");
            result.append(entry.getId());
            result.append(")\n");

            // The version line prints entry.getLocation() and the vendor line prints
            // entry.getLabel(), the same pairing the tree tooltip uses.
            result.append(getMessage("common.midlet.version"));
            result.append(": ");
            result.append(entry.getLocation());
            result.append("\n");

            result.append(getMessage("common.midlet.vendor"));
            result.append(": ");
            result.append(entry.getLabel());
            result.append("\n");

            result.append(getMessage("common.midlet.rms"));
            result.append(": ");
            result.append(entry.getStatus());
            result.append("\n");

            // Each entry point is listed on its own tab-indented line as "<entry label>: name -
            // class name".
            Iterator entrycount = entry.entryIterator();
            while (entrycount.hasNext()) {
                com.sonyericsson.sdkme.common.MidletEntry midletEntry = (com.sonyericsson.sdkme.common.MidletEntry)entrycount.next();
                result.append("\t");
                result.append(getMessage("common.midlet.entry"));
                result.append(": ");
                result.append(midletEntry.getName());
                result.append(" - ");
                result.append(midletEntry.getClassName());
                result.append("\n");
            }
            result.append("\n");
        } else {
            // Display only MIDlet names.
            result.append(entry.getName());
            // Example non-verbose result: a MIDlet named Game with id 3 gives "Game (<id label>:
            // 3)".
            result.append(" (");
            result.append(getMessage("common.midlet.id"));
            result.append(": ");
            result.append(entry.getId());
            result.append(")");
        }

        return result.toString();
    }

    /**
     * Extract and format information for a single MIDlet.
     */
    public String formatMidlet(XmlElement elem) {
        return formatMidletResponse(elem, false);
    }

    /**
     * Extract MIDlet information from the XML element.
     */
    public final String formatMidletResponse(XmlElement elem, boolean verbose) {
        // Single-MIDlet replies are parsed into an entry and then share formatting with the list
        // path.
        MidletEntry entry = SdkUtil.parseMidlet(elem);
        return formatMidletInfo(entry, verbose);
    }

    /**
     * Extract and format information for MIDlets, enclosed in a midlets element.
     */
    public String formatMidlets(XmlElement elem) {
        return (formatMidletList(elem, false));
    }

    /**
     * Extract MIDlet information from a list of MIDlets.
     */
    public final String formatMidletList(XmlElement elem, boolean verbose) {
        StringBuffer result = new StringBuffer();

        // An empty list returns the "ejava.midlets.empty" message on its own; it is null if that
        // key is missing.
        List midlets = SdkUtil.parseMidlets(elem);

        // What if there are no registered MIDlets?
        if (midlets.size() < 1)
            return getMessage("ejava.midlets.empty");

        Iterator it = midlets.iterator();
        while (it.hasNext()) {
            MidletEntry entry = (MidletEntry)it.next();
            // A newline follows each entry, so non-verbose entries end up one per line, and
            // verbose blocks, which already end in a newline, are separated by a blank line.
            result.append(formatMidletInfo(entry, verbose));
            result.append("\n");
        }

        return result.toString();
    }

    /**
     * Extract and format an arbitrary response.
     */
    public String formatResponse(XmlElement elem) {
        return formatAnyResponse(elem, false);
    }

    /**
     * Format an arbitrary response, providing finer grained information if the
     * verbose parameter is true.
     */
    public final String formatAnyResponse(XmlElement elem, boolean verbose) {
        String result = null;
        // The element name is lower-cased here, and every comparison below also ignores case, so
        // "MIDLETS" and "midlets" reach the same formatter.
        String key = elem.getName().toLowerCase();

        if ("midlet".equalsIgnoreCase(key)) {
            result = formatMidletResponse(elem, verbose);
        } else if ("midlets".equalsIgnoreCase(key)) {
            result = formatMidletList(elem, verbose);
        } else if ("about".equalsIgnoreCase(key)) {
            result = formatAbout(elem);
        } else if ("memory".equalsIgnoreCase(key)) {
            result = formatMemory(elem);
        } else if ("status".equalsIgnoreCase(key)) {
            result = formatStatus(elem);
        } else if ("storage".equalsIgnoreCase(key)) {
            result = formatStorage(elem);
        } else if ("threads".equalsIgnoreCase(key)) {
            result = formatThreads(elem);
        } else {
            // Unknown element names are logged at level 3, with the raw XML, and the element's
            // toString() is returned unchanged in place of formatted text.
            log("No " + (verbose ? "[detailed] " : "") +
                "formatter found for response " + "\"" + key + "\"", 3);
            log("Raw response is:", 3);
            log(elem.toString(), 3);
            // Return the raw response.
            return elem.toString();
        }

        return result;
    }

    /**
     * Format the status response.
     */
    public String formatStatus(XmlElement elem) {
        // Retrieve the code and look for a formatting string.
        String code = elem.getAttribute("code");
        // The status code selects the key, for example code "1" gives "common.status.1"; a code
        // with no string falls back to "common.status.unknown".
        String message = getMessage("common.status." + code);
        if (message == null)
            message = getMessage("common.status.unknown");

        // Check for info being present and append it to the message.
        String errorDetail = elem.getAttribute("info");
        // The info attribute is first passed through ErrorMessages.appendErrorDetails, and the
        // result is appended after " -  " only when it is non-null and non-empty.
        errorDetail = ErrorMessages.appendErrorDetails(errorDetail);
        if (errorDetail != null && errorDetail.length() > 0)
            message = message + " -  " + errorDetail;

        return message;
    }

    /**
     * Extract and format the free storage space and
     * total storage space elements from the storage element.
     */
    public String formatStorage(XmlElement elem) {
        StringBuffer result = new StringBuffer();

        // Mirrors formatMemory with storage labels: only "free" and "total" children are printed,
        // each with its "bytes" attribute.
        Iterator it = elem.childIterator();
        while (it.hasNext()) {
            XmlElement child = (XmlElement)it.next();
            // Check for passed in values in bytes.
            if (child.getName().equalsIgnoreCase("free")) {
                result.append(getMessage("common.storage.free"));
                result.append(": ");
                result.append(child.getAttribute("bytes"));
                result.append("\n");
            } else if (child.getName().equalsIgnoreCase("total")) {
                result.append(getMessage("common.storage.total"));
                result.append(": ");
                result.append(child.getAttribute("bytes"));
                result.append("\n");
            }
        }

        return result.toString();
    }

    /**
     * Get info about all the Threads.
     */
    public String formatThreads(XmlElement elem) {
        StringBuffer result = new StringBuffer();
        // The header line is always written, so an element with no "thread" children still yields
        // the label followed by ":\n".
        result.append(getMessage("common.threads.name")).append(":\n");

        Iterator it = elem.childIterator();
        while (it.hasNext()) {
            XmlElement child = (XmlElement)it.next();
            // Each thread is printed as "<name>, <state label>: <state>", and children with other
            // names are ignored.
            if (child.getName().equalsIgnoreCase("thread")) {
                result.append(child.getAttribute("name"));
                result.append(", " + getMessage("common.threads.state") + ": ");
                result.append(child.getAttribute("state"));
                result.append("\n");
            }
        }

        return result.toString();
    }


    /**
     * Wait for an installation to complete. The callback info allows the calling interface to display
     * progress information if the user wants it.
     */
    public final XmlElement waitForInstall(TransferStatus callbackInfo, boolean displayProgress) {
        // Stays true while no error or interrupt has occurred; after the loop it tells success
        // apart from failure.
        boolean stillWaiting = true;

        // Install progress.
        if (displayProgress) {
            String message = getMessage("ejava.install.percentdone");
            System.out.println(message + ": ");
        }

        double pctComplete = 0.00;
        // A percent formatter multiplies by 100, so progress is divided by 100 first: a progress
        // of 42.0 becomes 0.42 and prints as "42%".
        NumberFormat formatter = NumberFormat.getPercentInstance();

        // Polls until the transfer produces a result or an error or interrupt clears stillWaiting;
        // each pass sleeps 100 ms.
        while (callbackInfo.getResult() == null && stillWaiting == true) {
            // Check for errors.
            double progress = callbackInfo.getProgress();
            // A progress of -1.0 is the failure signal and ends the wait with stillWaiting false.
            if (progress == -1.0) {
                stillWaiting = false;
            }
            // Show the progress as a percentage.
            else if (progress < 100.0) {
                pctComplete = progress;
                if (displayProgress) {
                    // The carriage return moves to the start of the console line, so each new
                    // percentage overwrites the previous one instead of adding a line.
                    System.out.print("\r");  // Back up the console.
                    System.out.print(formatter.format((pctComplete / 100.0)));
                }
            }
            // Otherwise the install is finishing.
            else {
                // Progress of 100 or more means the transfer is complete but no result exists yet,
                // so the "finishing" text is shown until it does.
                if (displayProgress) {
                    System.out.print("\r");  // Back up the console.
                    System.out.print(getMessage("ejava.install.finishing"));
                }
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException iex) {
                log("Interrupted waiting for install progress.", 3);
                if (displayProgress)
                    System.err.println("interrupted waiting for install progress");
                // An interrupt ends the wait exactly as an error report does, so the outcome is
                // reported as unsuccessful.
                stillWaiting = false;
            }
        }

        // Report the outcome.
        String message = null;
        // stillWaiting is still true only if the loop ended because a result arrived.
        if (stillWaiting) {
            message = getMessage("ejava.install.done");
        } else {
            message = getMessage("Sorry.");
        }
        log(message, 3);
        if (displayProgress) {
            System.out.println(message);
            System.out.println();
        }

        // May be null when waiting stopped on an error or interrupt before any result was set.
        return callbackInfo.getResult();
    }

}
