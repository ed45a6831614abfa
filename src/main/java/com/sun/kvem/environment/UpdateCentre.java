package com.sun.kvem.environment;

/**
 * Interface used to communicate with configuration files such as device or
 * profile configuration file when checking for updates. A particular
 * implementation of this interface depends on the mechanism of storing the
 * update timestamp and UID of a configuration file.
 */
public interface UpdateCentre {

    /**
     * Returns the UID of the file being updated (ID of the provider).
     *
     * @return the UID of the file being updated.
     */
    public String getUID();

    /**
     * Returns the timestamp of the last update performed on the file
     * being updated.
     *
     * @return the timestamp.
     */
    public long getTimestamp();


    /**
     * Save the information about the last update performed.
     *
     * @return the timestamp of the update saved.
     */
    public long updateTimestamp(String timestamp);


    /**
     * Save the information about the used provider UID.
     */
    public void setUID(String checkVal);

    /**
     * Return the elapsed time test result.
     *
     * @return <code>true</code> if enough time has passed since the last update check.
     */
    public boolean hasTimeElapsed();

    /**
     * Return the property associated with given name.
     *
     * @return the property.
     */
    public String getUpdateProperty(String name);
}
