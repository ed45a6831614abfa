package com.sonyericsson.sdkme.tools;

/**
 * The phone's answer to the about command: phone model, configuration and profile.
 */
public final class AboutInfo {

    private final String phone;

    private final String config;

    private final String profile;

    /**
     * Values are stored as given, null included, and never change afterwards.
     */
    public AboutInfo(String phone, String config, String profile) {
        this.phone = phone;
        this.config = config;
        this.profile = profile;
    }

    public final String getPhone() {
        return phone;
    }

    public final String getConfig() {
        return config;
    }

    public final String getProfile() {
        return profile;
    }

    /** Shown as the root of the MIDlet tree. */
    public final String toString() {
        // Returns the phone value alone, or null if it was built with null.
        return phone;
    }
}
