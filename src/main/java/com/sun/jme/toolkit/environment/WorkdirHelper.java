/*
 * Builds nested directories under user.home from four configurable names: application data, then
 * toolkits, then release, then work, with one folder per device below that. Each File method
 * rebuilds its path from the level above on every call, so a setter takes effect at once. A name
 * that is still unset makes these methods throw NullPointerException.
 */
package com.sun.jme.toolkit.environment;

import java.io.File;

/**
 * Computes the work directory for application-specific data.
 */
public class WorkdirHelper {
    private String applicationDataDirectory;
    private String toolkitsDirectory;
    private String releaseDirectory;
    private String workDirectory;
    
    /**
     * Resolves against applicationDataDirectory() rather than the raw field, so the result sits
     * under user.home.
     */
    public File cdcToolkitsDirectory() {
        return new File(applicationDataDirectory(),toolkitsDirectory);
    }
    
    public File applicationDataDirectory() {
        return new File(System.getProperty("user.home"), applicationDataDirectory);
    }
    
    public File releaseDirectory() {
        return new File(cdcToolkitsDirectory(), releaseDirectory);
    }
    
    public File workDirectory() {
        return new File(releaseDirectory(), workDirectory);
    }
    
    /**
     * Gives each device name its own subdirectory under workDirectory(), so data for different
     * devices stays apart.
     */
    public File deviceWorkDirectory(String deviceName) {
        return new File(workDirectory(), deviceName);
    }

    public String getApplicationDataDirectory() {
        return applicationDataDirectory;
    }

    public void setApplicationDataDirectory(String applicationDataDirectory) {
        this.applicationDataDirectory = applicationDataDirectory;
    }

    public String getToolkitsDirectory() {
        return toolkitsDirectory;
    }

    public void setToolkitsDirectory(String toolkitsDirectory) {
        this.toolkitsDirectory = toolkitsDirectory;
    }

    public String getReleaseDirectory() {
        return releaseDirectory;
    }

    public void setReleaseDirectory(String releaseDirectory) {
        this.releaseDirectory = releaseDirectory;
    }

    public String getWorkDirectory() {
        return workDirectory;
    }

    public void setWorkDirectory(String workDirectory) {
        this.workDirectory = workDirectory;
    }
    
}
