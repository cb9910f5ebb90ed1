/*
 * Swing file chooser filter that accepts files by one or more comma-separated extensions and
 * supplies the description the chooser shows. An empty extension accepts every file.
 */
package com.talvitec.util.files;

import java.io.File;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

public class GUIFileFilter extends FileFilter {

  private String extension, description;

  // Extra extensions may be separated with comma (",").
  public GUIFileFilter(String s) {
    extension = s;
    // An empty extension is described as all files, matching the early return in accept.
    description = (extension.length() == 0 ? "* (all files)" : "*." + extension);
  }

  public GUIFileFilter(String ext, String descr) {
    extension = ext;
    // The extension text is inserted as given, so "txt,md" is shown as "(*.txt,md)".
    description = descr + " (*." + ext + ")";
  }

  public boolean accept(File f) {
    if (extension.length() == 0)
      return true;

    // Always accept directories
    if (f.isDirectory())
      return true;

    String name = f.getName();

    // Test all possible extensions against the lower-cased file name
    StringTokenizer ext = new StringTokenizer(extension, ",");
    // Each token is matched against the lower-cased name with a leading dot: for "txt,md", the
    // name Notes.TXT becomes notes.txt and matches ".txt".
    while (ext.hasMoreTokens())
      if (name.toLowerCase().endsWith("." + ext.nextToken()))
        return true;
    return false;
  }

  public String getDescription() {
    return description;
  }
}
