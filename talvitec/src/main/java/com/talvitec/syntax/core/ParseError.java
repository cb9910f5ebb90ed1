/*
 * Checked exception that carries a message together with a begin and end position, and prints all
 * three from toString.
 */
package com.talvitec.syntax.core;

public class ParseError extends Exception {
  private int begin, end;
  private String message;

  public String message() {
    return message;
  }

  public int begin() {
    return begin;
  }

  public int end() {
    return end;
  }

  public ParseError(int begin, int end, String message) {
    // The message goes to Exception as well, so getMessage and message() return the same text.
    super(message);
    this.begin = begin;
    this.end = end;
    this.message = message;
  }

  public String toString() {
    return getClass().getName() + ": (" + begin + "-" + end + ")  " + message;
  }
}
