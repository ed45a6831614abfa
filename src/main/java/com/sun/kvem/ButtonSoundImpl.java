package com.sun.kvem;

import java.util.Properties;

/**
 * Represents the sound that is played when a button is pressed or
 * released.  The sound file name is found in the properties file.
 */

public class ButtonSoundImpl {

    private String pressedSoundFile;
    private String releasedSoundFile;
    private SoundFile pressedToconvert;
    private SoundFile releasedToconvert;
    
    // Variable to store the default name for button sounds
    private static final String DEFAULTE_SOUND_PRESS_NAME = 
        "sound.button.default.press";
    private static final String DEFAULTE_SOUND_RELEASE_NAME = 
        "sound.button.default.release";

    // constant representing silence.
    private static final String SILENT = "silent";

    /**
     * Public constructor.  The sound file that must be played on
     * either the press or the release of a button is found in the
     * properties file.  The sound objects are created when
     * this class is instantiated, not on each time the button is
     * pressed or released.
     *
     * @param buttonName name (text) of the button whose sound is
     * being found.
     * @param properties properties of the device / skin being used
     */
    public ButtonSoundImpl(String buttonName, Properties properties) {
        // Lookup order is sound.button.<name>.press or .release, then the default property, then
        // silent.
        String commonString = "sound.button.";
        String defaultPressSound = 
            properties.getProperty(DEFAULTE_SOUND_PRESS_NAME);
        String defaultReleaseSound = 
            properties.getProperty(DEFAULTE_SOUND_RELEASE_NAME);
        String press = properties.getProperty(commonString+buttonName+
            ".press");
        String release = properties.getProperty(commonString+buttonName+
            ".release");
            
        if(press != null) {
            pressedSoundFile = press;
        } else if(defaultPressSound != null) {
            pressedSoundFile = defaultPressSound;
        } else {
            pressedSoundFile = SILENT;
        }
        // No SoundFile is created for silent, and play checks for silent before using it.
        if (!pressedSoundFile.equals(SILENT)) {
            pressedToconvert = new SoundFile(pressedSoundFile);
        }

        if(release != null) {
            releasedSoundFile = release;
        } else if(defaultReleaseSound != null) { 
            releasedSoundFile = defaultReleaseSound;
        } else {
            releasedSoundFile = SILENT;
        }
        if (!releasedSoundFile.equals(SILENT)) {
            releasedToconvert = new SoundFile(releasedSoundFile);
        }
    }

    /**
     * Play the sound associated with the press or release of a
     * button.  Sound can be a default sound if specific sound is not
     * found in the properties file. If no sound can be found at all,
     * then the button remains silent.
     * @param event type of event that is causing the sound to
     * playback.  Either "press" or "release".
     */
    public void play(String event) {

        // The check uses == on the string, so it matches only identical string instances, such as
        // the literals passed by Button.
        if (event == "press" && !pressedSoundFile.equals(SILENT)) {
            pressedToconvert.play();
        } else if (event == "release" && !releasedSoundFile.equals(SILENT)) {
            releasedToconvert.play();
        }
    }
}
