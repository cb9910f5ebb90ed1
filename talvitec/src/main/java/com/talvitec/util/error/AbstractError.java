/*
 * Base type whose errorMessage takes a message and returns true unless a subclass overrides it.
 */
package com.talvitec.util.error;

abstract public class AbstractError {
  public boolean errorMessage(String msg) { return true; }
}
