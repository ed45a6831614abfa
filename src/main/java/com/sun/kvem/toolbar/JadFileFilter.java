package com.sun.kvem.toolbar;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Limits a file chooser to .jad files while still listing directories.
 */
class JadFileFilter extends FileFilter {
  private final MainWindow window;

  JadFileFilter(MainWindow window) {
    this.window = window;
  }
  public boolean accept(File f) {
    // The suffix test is case-sensitive, so "APP.JAD" is not listed.
    return f.isDirectory() || f.getName().endsWith(".jad");
  }
  public String getDescription() {
    return "*.jad";
  }
}
