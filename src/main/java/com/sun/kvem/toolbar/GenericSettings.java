package com.sun.kvem.toolbar;

import com.sun.kvem.environment.PropertiesFile;

import java.io.File;
import java.io.IOException;

/** Generic Settings, from where J2ME WTK Toolbar will retrives data to work. */
public interface GenericSettings {

    /** Load data from external XML description file
     *@param dir source file
     *@param additionalInformation bin directory
     *@return PropertiesFile object for console
     */
    public PropertiesFile load(File dir, File additionalInformation) throws IOException;

    /** @return String, where jsr names is sign with 'space'*/
    public String getAPIs();
    /** @return names of the defined platforms that may be used
     *them in Configuration settings.
     */
    public String[] getPlatforms();
    /** @return default platform
     */
    public String getDefaultPlatform();
    /** @return defined profiles.
     */
    public String[] getProfiles();
    /** @return defined configurations.
     */
    public String[] getConfigurations();
    /** @return defined optional, i.e. the list of
     *names of optional to choose
     */
    public String[] getOptionals();
    /** @return the list of all name of dependencies.
     */
    public String[] getDependencies();
    /** @return the String list of mandatory API.
     *@param name of selecting API
     */
    public String[] getMandatoryFor(String name);
    /** @return the String list of array profiles for passed API
     *@param name of profile
     */
    public String[] getProfilesFor(String name);
    /** @return the String list of array that describes configurations
     *for the name of configuration passed.
     */
    public String[] getConfigurationFor(String name);
    /** @return the double 2D String list.The first index
     *points to the available values of optional API set, and the. second
     *index specifies the element number in the returned array.
     *@param name of configuration
     */
    public String[][] getOptionalFor(String name);
    /** @return the String list of conjugate dependencies.
     */
    public String[] getAdditionalFor(String name);
    /** @return returns an array of currently available optional APIs..
     */
    public String[] getDefaultsFor(String name);
    /** @return APIs enabled in the emulator by default.
     */
    public String[] getEmulatorDefault();
    /** @return the name of API.
     */
    public String getApiNameFor(String name);
    /**
     * Returns the name used for the given API in a JAD file; the rules for an unknown name are set
     * by the implementation.
     */
    public String getJadNameFor(String name);
    /** @return the name of API file.
     */
    public String getApiFilenameFor(String name);
    /** @return true, if the name is profile, false by default.
     */
    public boolean isProfile(String name);
    /** @return true, if the name is configuration, false by default.
     */
    public boolean isConfiguration(String name);
    /** @return true, if the name is optional, false by default.
     */
    public boolean isOptional(String name);
    /** @param name of the dependency
     *@return 2D array of dependencies. The first index is dependency number,
     *and the second index is the additional name for the dependency.
     */
    public String[][] parseDependency(String name);
}
