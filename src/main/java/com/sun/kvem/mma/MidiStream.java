/*
 * Serves the first length bytes of a caller's array as an InputStream, returning each byte as
 * 0..255, so createSequence can hand a MIDI file image to MidiSystem.
 */
package com.sun.kvem.mma;

import java.io.IOException;
import java.io.InputStream;

class MidiStream extends InputStream {

  private byte[] data; 
  private int length;
  private int  position = 0;

  MidiStream(byte[] data, int length) {
    this.data = data;
    this.length = length;
  }

  public int read() throws IOException {
    if (position >= length) {
      return -1;
    }
    try {
      // Reading at or past length returns -1. length also limits
      // available().
      return data[position++]&0xFF;
    } catch(Exception e) {
      // An array fault, such as a length beyond data.length, surfaces as an IOException.
      throw new IOException(e.getMessage());
    }
  }

  public int available() throws IOException {
    return length - position;
  }
}
