/*
 * Checked exception for media failures; MediaBridge.init throws one, holding the media type, when
 * player setup fails.
 */
package com.sun.mmedia;

/**
 * Multimedia exception class
 *
 */
public class MediaException extends java.lang.Exception {
  /** Constructor */
  public MediaException() {}
  public MediaException(String errorMessage) {
    super(errorMessage);
  }
  /**
   * Keeps the underlying failure as the cause, so its stack trace travels with the message.
   */
  public MediaException(String errorMessage, Throwable cause) {
    super(errorMessage, cause);
  }

  public MediaException(Throwable cause) {
    super(cause);
  }
}
