package com.sonyericsson.sdkme.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

/**
 * Logger whose most recently created instance is shared through getInstance. The file logger
 * rotates to a new timestamped file once maxSize is reached.
 */
public final class SdkLogger implements Serializable {

    private int maxSize = 0;               // maximum logger file size in bytes (0 = no limit)
    private int backupCount = 3;          // number of log files to keep

    private String logFileName = "log.log";
    private File logFile;
    private PrintStream output;
    private int threshold;

    private static SdkLogger instance = null;

    public final static SdkLogger getInstance() {
        if (instance != null) {
            return instance;
        }

        // If sdkhome is not set, log to System.err instead of a file.
        Properties prop = System.getProperties();
        String sdkHome = prop.getProperty("sdkhome");

        // Without sdkhome, the logger writes to System.err. It still registers itself as the
        // shared instance through its constructor.
        if (sdkHome == null) {
            return new SdkLogger(System.err, 0);
        } else {
            sdkHome = System.getProperties().getProperty("sdkhome",
                    "C:\\tmp_java");
            // initialize puts sdkHome in front of the file name, so the path becomes sdkHome +
            // "/default.log".
            return new SdkLogger("/default.log", 0, 3,
                    10000000);
        }
    }

    // Instantiate a logger with log filename (a timestamp is added), a
    // threshold, the number of log files to keep and the max file size
    // in bytes (0 = no limit).
    public SdkLogger(String logfileName, int takeThreshold, int bCount,
            int maxSize) {
        this.initialize(logfileName, takeThreshold, bCount, maxSize);
    }

    // Instantiate a logger logging to the provided PrintStream, usually
    // console.  File will be null if PrintStream provided.
    public SdkLogger(PrintStream takeOutput, int takeThreshold) {
        this.threshold = takeThreshold;
        this.output = takeOutput;
        this.logFile = null;
        instance = this;
    }

    // Log the given string, paying attention to the assigned threshold
    // level: messages with a level at or above the threshold are written.
    public final synchronized void log(String stuffToLog, int logThreshold) {
        // Writes while there is no file, no limit, or the file is still under maxSize. Otherwise
        // the logger rotates and retries.
        if (this.logFile == null || this.logFile.length() < this.maxSize
                || this.maxSize == 0) {
            // get timestamp, add brackets
            Date now = new Date();
            String timeStamp = "[" + now.toString() + "]\t";

            String line = timeStamp + stuffToLog;

            if (logThreshold >= this.threshold) {
                this.output.println(line);
                this.output.flush();
            }

            // always echo to console if we're using the debug level (-1)
            if (this.threshold == -1) {
                System.err.println(line);
            }
        }

        // Resize case
        else {
            // dump current log, recurse
            String errOut = "[" + (new Date()).toString() + "]\t"
                    + "Log file max size reached for file: "
                    + this.logFile.getPath();

            this.output.println(errOut);
            this.output.flush();

            // Rotation starts a new timestamped file, and the log call then recurses to write to
            // it. The old stream is not closed here.
            this.initialize(this.logFileName, this.threshold, this.backupCount,
                    this.maxSize);

            this.log(stuffToLog, logThreshold);
        }
    }

    // Wrap up
    public final synchronized void close() {
        this.output.flush();

        if (this.logFile != null) {
            this.output.close();
        }
    }

    private final void initialize(String logfileName, int takeThreshold, int bCount, int maxSize) {
        String sdkHome = System.getProperties().getProperty("sdkhome",
                "C:\\tmp_java\\OnDeviceDebug");

        this.threshold = takeThreshold;

        String debugProperty = System.getProperty("Debugmode");

        // The Debugmode system property overrides the given threshold with -1, so every message is
        // written and also echoed to System.err.
        if ("true".equals(debugProperty)) {
            this.threshold = -1;
        }

        this.backupCount = bCount;
        this.logFileName = logfileName;
        this.maxSize = maxSize;

        this.logFile = createLogFile(sdkHome + logfileName, this.backupCount);

        try {
            this.output = this.openLogStream(this.logFile);
        } catch (Exception e) {
            this.output = System.err;
        }

        SdkLogger.instance = this;
        // This logs at level 3, so it is written only when the threshold is 3 or lower.
        this.log("Logger initialized, level: " + takeThreshold + ", max size: "
                + this.maxSize, 3);
    }

    private final static File[] listLogFiles(String fName) {
        File logFile = new File(fName);

        File absFile = logFile.getAbsoluteFile();
        File logFolder = absFile.getParentFile();

        File[] returnValue = logFolder.listFiles(new ExtensionFileFilter(fName));

        if (returnValue == null) {
            returnValue = new File[0];
        }

        return returnValue;
    }

    private final static File createLogFile(String fName, int bCount) {
        File logFile = null;

        if (fName == null) {
            System.err.println("no log file specified");
        } else {

            // check backup count.  delete oldest file until quota is met
            SdkLogger.deleteOldLogs(fName, bCount);

            // generate new timestamped log file name and open it, creating
            // local folders if needed
            try {
                File fn = new File(fName);
                File logfile = new File(fn.getParent(),
                        new TimestampedName(fn.getName()).toString());
                File outputPath = logfile.getParentFile();

                if (outputPath != null) {
                    outputPath.mkdirs();
                }

                logfile.createNewFile();

                logFile = logfile;
            } catch (IOException e2) {
                System.err.println("IOException creating log: " + fName);
                System.err.println(e2.toString());
            }
        }

        return logFile;
    }

    private final static void deleteOldLogs(String fName, int bCount) {
        File[] logFiles = SdkLogger.listLogFiles(fName);

        Arrays.sort(logFiles);

        // Deletes enough of the oldest files that, with the new file, bCount remain. For example,
        // 5 files with bCount 3 deletes 3, leaving 2 plus the new one. Sorting by path puts the
        // oldest timestamped name first, and a bCount of 0 or less keeps everything.
        int howManyToDelete = logFiles.length - bCount + 1;

        if (bCount > 0) {
            if (logFiles.length >= bCount) {
                for (int i = 0; i < howManyToDelete; i++) {
                    File deleteMe = logFiles[i];
                    deleteMe.delete();
                }
            }
        }
    }

    private final PrintStream openLogStream(File currentLog) {
        PrintStream logStream = null;

        // A null file makes the FileOutputStream constructor throw NullPointerException, which is
        // not an IOException. initialize catches it and falls back to System.err.
        if (currentLog == null) {
            System.err.println("no log file specified, logging to STDERR");
            currentLog = null;
        }

        try {
            FileOutputStream fos = new FileOutputStream(currentLog);
            logStream = new PrintStream(fos);
        } catch (IOException e) {
            System.err.println("IOException opening log: "
                    + currentLog.getAbsolutePath());

            System.err.println(e.toString());
            System.err.println("logging to STDERR instead");

            logStream = System.err;
        }

        return logStream;
    }

    public final synchronized void setThreshold(int newThreshold) {
        this.threshold = newThreshold;
        this.log("log threshold changed to: " + this.threshold,
                3);
    }

    public final synchronized void setThresholdByName(String threshName) {
        this.setThreshold(SdkLogger.parseLevel(threshName, 3));
    }

    // expects the english text string for a log level, returns matching
    // int (DEBUG -1, ALL 0, HIGH 1, MEDIUM 2, LOW 3).  returns default
    // value supplied in invocation if parsing does not work
    public static final int parseLevel(String level, int defaultLevel) {
        int retVal = defaultLevel;

        if (level == null) {
            retVal = defaultLevel;
        } else if (level.equalsIgnoreCase("DEBUG")) {
            retVal = -1;
        } else if (level.equalsIgnoreCase("ALL")) {
            retVal = 0;
        } else if (level.equalsIgnoreCase("LOW")) {
            retVal = 3;
        } else if (level.equalsIgnoreCase("MEDIUM")) {
            retVal = 2;
        } else if (level.equalsIgnoreCase("HIGH")) {
            retVal = 1;
        }

        return retVal;
    }

    public final File getLogFile() {
        return this.logFile;
    }
}
