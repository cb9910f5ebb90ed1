/*
 * Static string helpers: a character search, a case-insensitive suffix test and a run of spaces.
 * The private constructor prevents instances.
 */
package com.talvitec.util;

public class StringUtils
{
  private StringUtils()
  {

  }

  public static boolean contains(String s, int ch)
  {
    return s.indexOf(ch) >= 0;
  }

  public static boolean endsWithIgnoreCase(String main, String end)
  {
    // Both strings are upper-cased before endsWith, so "Report.TXT" ends with ".txt".
    String mainUpper = main.toUpperCase();
    String endUpper = end.toUpperCase();

    return mainUpper.endsWith(endUpper);
  }

  public static String spaces(int n)
  {
    // When n is 0 the loop does not run and the result is empty, while a negative n makes the
    // StringBuffer constructor throw.
    StringBuffer sb = new StringBuffer(n);

    while(n > 0)
    {
      sb.append(' ');
      --n;
    }

    return sb.toString();
  }
}
