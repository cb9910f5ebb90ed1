/*
 * Checked exception with an optional message and nothing beyond Exception's constructors.
 */
package com.talvitec.gui.editor;

public class SystemSpecBuilderException extends Exception {
  public SystemSpecBuilderException() {
    super();
  }

  public SystemSpecBuilderException(String msg) {
    super(msg);
  }
}
