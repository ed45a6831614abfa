package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.common.SdkUtil;
import com.sonyericsson.sdkme.tools.exception.CommandFormatException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.InstallException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Ejava command-line tool.
 */
public class Ejava
{
    /**
     * The tool services.
     */
    private ToolAssistant assistant = null;

    /**
     * The device commands.
     */
    private DeviceService commands = null;

    /**
     * Inner class to hold options.
     */
    static class Options
    {
        /**
         * Whether xml should be formatted, or sent raw.
         */
        public boolean formatted = true;

        /**
         * Whether prompt is requested for install.
         */
        public boolean prompt = true;

        /**
         * Whether tool response error and status details should be displayed.
         */
        public boolean showDetails = true;

        /**
         * Whether debug messages should be displayed.
         */
        public boolean verbose = false;

        /**
         * Whether output is already being copied to stdout.
         */
        public boolean openRunning = false;
    }

    /**
     * The options.
     */
    private Options options;

    /**
     * The main method for the ejava tool.
     *
     * @param args Command-line arguments.
     */
    public static void main(String[] args)
    {
        Ejava ejava = new Ejava();
        ejava.run(args);
    }


    /**
     * Creates the tool with the configured log file and log level.
     */
    public Ejava()
    {
        String logFile;
        int logLevel;

        logFile = SdkUtil.loadConfig().getProperty("logfile.ejavatool");

        try
        {
            logLevel = SdkLogger.parseLevel(
                    SdkUtil.loadConfig().getProperty("ejavatool.loglevel"),
                    0);
        }
        catch (NumberFormatException e)
        {
            logLevel = 0;
        }
        this.assistant = new ToolAssistant(logFile, logLevel);
        this.commands = new DeviceService(this.assistant);
    }


    /**
     * Actual run-method, separate from main in order to get ref to object.
     * 
     * @param params command-line-params
     */
    public final void run(String[] params)
    {
        // First log the params
        assistant.log("Starting ejava with " + params.length + 
                " paramters:", 3);
        for (int i = 0; i < params.length; i++)
        {
            assistant.log("Param[" + i + "] = " + params[i], 3);
        }

        // If arguments are empty then print usage
        if (params.length <= 0)
        {
            // printUsage exits the process, so an empty argument list never reaches the parsing
            // below.
            this.printUsage();
        }
        
        // Divide the arguments into options, a command, and its arguments
        String command = null;
        List args = new Vector();
        List cmdArgs = new LinkedList();
        boolean isCommand = true;
        
        for (int i = 0; i < params.length; i++)
        {
            // Any token starting with '-' is a flag, wherever it appears. The first other token is
            // the command and the rest are its arguments. An empty-string argument throws at
            // charAt(0).
            if (params[i].charAt(0) == '-')
            {
                args.add(params[i]);
            }
            else 
            {
                if (isCommand)
                {
                    command = params[i];
                    isCommand = false;
                }
                else
                {
                    cmdArgs.add(params[i]);
                }
            }
        }
        // Options are parsed first because -?, -sdkhome and invalid flags exit before the command
        // is validated.
        this.options = this.parseOptions(args);
        
        // The assistant's execute call is used as a pre-check; any CommandFormatException exits
        // with status 1 before anything is sent. A null command is expected to fail here.
        this.validateCommand(command, cmdArgs);
                
        // The open command copies device output to stdout,
        // unless the -o flag has already started doing so.
        if (command.equalsIgnoreCase("open"))
        {
            if (this.options.openRunning)
            {
                this.exitWithMessage(assistant.getMessage("ejava.open.and.open.error"));
                return;
            }
            // Run the output stream
            this.startOutputCopy(false);
        }
        else if (command.equalsIgnoreCase("install"))
        {
            this.runInstall(cmdArgs, this.options);
        }
        else
        {
            // For the midlets command an argument of "false"
            // turns off the display of details.
            if (command.equalsIgnoreCase("midlets"))
            {
                if (!cmdArgs.isEmpty())
                {
                    String showDetails = (String)cmdArgs.get(0);

                    // Only the literal "false", in any case, turns details off; every other value
                    // keeps them on.
                    this.options.showDetails = !showDetails.equalsIgnoreCase("false");
                }
            }
            // now run the command
            this.runCommand(command, cmdArgs);
        }
    }

    private final void validateCommand(String command, List cmdArgs)
    {
        try
        {
            this.assistant.execute(command, cmdArgs);
        }
        catch (CommandFormatException cfe)
        {
            this.printMessage(cfe.getMessage(), false);
            System.exit(1);
        }
    }

    /**
     * Help printout.
     */
    private final void printHelp()
    {
        this.printMessage(assistant.getMessage("ejava.help") + "\n", false);
        this.printMessage(assistant.getMessage("ejava.validflags") + "\n", false);
        this.printMessage(assistant.getMessage("ejava.validcommands"), false);
        System.exit(0);
    }
    
    /**
     * Exit cause by invalid flag
     */
    private final void exitInvalidFlag()
    {
        this.printMessage(assistant.getMessage("ejava.invalidflag") + "\n", false);
        this.printMessage(assistant.getMessage("ejava.validflags"), false);
        System.exit(1);
    }

    /**
     * Print message and exit.
     *
     * @param message print this message before exiting
     */
    private final void exitWithMessage(String message)
    {
        System.out.println(message);
        System.out.println();
        System.exit(1);
    }
    
    /**
     * Print the SDK home path and exit.
     */
    private final void printSdkHome()
    {
        String path = SdkUtil.getSdkHome();
        if (path == null)
        {
            path = "null";
        }
        else
        {
            // This strips the trailing "OnDeviceDebug" segment and the separator before it. For
            // example, "/sdk/OnDeviceDebug" becomes "/sdk".
            int index = path.lastIndexOf("OnDeviceDebug");
            if (index > 0)
            {
                path = path.substring(0, index - 1);
            }
        }
        System.out.println(path);
        System.exit(0);
    }
    
    /**
     * Usage.
     */    
    private final void printUsage()
    {
        System.out.println(this.assistant.getMessage("ejava.usage"));
        System.exit(1);
    }
    
    /**
     * Parse options.
     * 
     * @param   args the command line arguments
     * @return  the options from the command line arguments 
     */
    private final Options parseOptions(List args)
    {
        Options options = new Options();
        // Help exits the process, so no other flag is processed when -? is present.
        if (args.contains("-?"))
        {
            while (args.remove("-?"));
            this.printHelp();
        }
        
        options.verbose = args.contains("-verbose");
        if (options.verbose)
        {
            while (args.remove("-verbose"));
            this.assistant.setLogLevel(-1);       
        }
        else
        {
            // Each recognised flag is removed in all its copies, so anything left in args
            // afterwards is unknown and ends the run at exitInvalidFlag.
            assistant.setLogFile(SdkUtil.loadConfig().getProperty("ejavatool.loglevel"));
        }

        if (args.contains("-sdkhome"))
        {
            this.printSdkHome();
        }
        
        if (args.contains("-xml"))
        {
            options.formatted = false;
            while (args.remove("-xml"));
        }
        else
        {
            options.formatted = true;
        }

        if (args.contains("-noprompt"))
        {
            options.prompt = false;
            while (args.remove("-noprompt"));
        }
        else
        {
            options.prompt = true;
        }

        // With -o, output copying starts in a background thread before the command runs, so device
        // output printed during the command is not missed.
        if (args.contains("-o"))
        {
            while (args.remove("-o"));
            options.openRunning = true;
            // Run the output stream
            this.startOutputCopy(true);
        }
        
        if (args.size() > 0)
        {
            this.exitInvalidFlag();
        }
        return options;
    }

    /**
     * Run a command.
     *
     * @param command the command
     * @param args the command arguments
     */
    private final void runCommand(String command, List args)
    {
        XmlElement result = null;
        try
        {
            result = this.commands.runCommand(command, args);
        }
        catch (CommandFormatException cfe)
        {
            this.printError(cfe.getMessage());
            System.exit(1);
        }
        catch (CommunicationException ce)
        {
            this.printError(ce.getMessage());
            System.err.println(ce.getMessage());
            System.exit(1);
        }
        
        if (this.options.formatted)
        {
            String msg = this.assistant.formatAnyResponse(result, this.options.showDetails);
            this.printMessage(msg, false);
        }
        else
        {
            // Wait here for awhile before we print the result.
            try
            {
                // In raw XML mode the result is delayed by 500 ms, which lets copied output from
                // an -o thread appear before the result.
                Thread.sleep(500);
            }
            catch (InterruptedException ie)
            {
                // Nothing to do
            }

            this.printMessage("<?xml version=\"1.0\"?>", false);
            this.printMessage(result.toString(), false);
        }        
    }

    /**
     * Run an install command.
     *
     * @param args the command arguments
     * @param options the command options
     */
    private final void runInstall(List args, Options options)
    {
        String commandId = null;
        TransferStatus status = new TransferStatus();
        try
        {
            commandId = this.commands.sendCommandWithListener(args, status);
        }
        catch (CommandFormatException cfe)
        {
            this.printError(cfe.getMessage());
            System.exit(1);
        }
        catch (InstallException ie)
        {
            this.printError(ie.getMessage());
            System.exit(1);
        }
        catch (CommunicationException ce)
        {
            this.printError(ce.getMessage());
            System.exit(1);
        }

        if (commandId != null)
        {
            this.printMessage(commandId, false);
        }
        
        // This blocks until the install transfer completes. The result is printed only when
        // prompting is on.
        XmlElement result = this.assistant.waitForInstall(status, options.prompt);
        
        if (options.prompt)
        {
            if (options.formatted)
            {
                String msg = this.assistant.formatAnyResponse(result, options.showDetails);
                this.printMessage(msg, false);
            }
            else
            {
                this.printMessage(result.toString(), false);
            }
        }
    }

    /**
     * Copies output from the device input stream to stdout until the
     * stream ends, then prints a status message.
     *
     * @param runAsBackgroundThread If this value is false then the current thread
     *                              is used for the run of the output copyingThread.
     *                              If this value is true then the output copying happens
     *                              in a new thread.
     */
    private final void startOutputCopy(boolean runAsBackgroundThread)
    {
        Runnable copyingThread = new Runnable()
        {
            InputStream inStream = null;

            public final void run()
            {
                inStream = commands.getInputStream();
                if (inStream != null)
                {
                    try
                    {
                        InputStreamReader inReader = null;
                        inReader = new InputStreamReader(inStream);

                        // Characters are decoded with the platform default charset and echoed one
                        // at a time until the stream ends.
                        int c = inReader.read();
                        while (c != -1)
                        {
                            System.out.print((char)c);
                            c = inReader.read();
                        }
                        printMessage(assistant.getMessage("common.stream.closed"), false);
                    }
                    catch (IOException ioe)
                    {
                        printMessage(assistant.getMessage("common.error.stream.read"), false);
                    }
                }
                else
                {
                    printMessage(assistant.getMessage("common.status.7"), false);
                }
            }
        };

        // Without a background thread, this call blocks the caller until the device stream closes.
        if (runAsBackgroundThread)
        {
            // Start the thread.
            Thread t = new Thread(copyingThread);
            t.start();
        }
        else
        {
            // Run the copying thread without actually launching separate thread.
            copyingThread.run();
        }        
    }

    /**
     * Prints a message.
     *
     * @param message the message
     * @param debug if the message should only be printed in verbose mode
     */
    private final void printMessage(String message, boolean debug)
    {
        // printMessage reads options, so it must not be called before parseOptions has assigned
        // them.
        if (!debug || this.options.verbose)
        {
            System.out.println(message);
        }
    }

    /**
     * Prints an error message.
     *
     * @param message the message
     */
    private final void printError(String message)
    {
        this.printMessage(message, false);
    }
}
