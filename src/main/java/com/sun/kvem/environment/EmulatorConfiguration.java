package com.sun.kvem.environment;

import java.io.Serializable;

/**
 * This is the base interface for Emulator configuration objects
 * created by an EmulatorEnvironment. Most configuration objects will
 * need methods (as read/write properties) to access the configuration
 * data. However, the emulator environment doesn't need to know about 
 * these, beyond the ability to display some representation of the config
 * value. 
 */
public interface EmulatorConfiguration extends Serializable {
  /**
   * Returns a user-displayable representation of the configuration. 
   * The result of this method will be displayed in the Emulator
   * Configuration UI, so it should look reasonable in a list box 
   * or other component. 
   */
  public String getConfigurationString();

  /**
   * Returns the name of this configuration. Some configurations
   * may know their name.
   */
  public String getName();
}
