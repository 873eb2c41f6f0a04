/*
 * Maps command codes to the command names used in messages, and back. Each code is its index in
 * the names array, so the constants must match the array order.
 */
package com.ibm.eric;

/* =======================================================================

    Mapping between command codes and command names

 * ======================================================================= */

public class ERICCmd {

  static final int CMD_NONE 	  = 0;
  static final int CMD_MODEL 	  = 1;
  static final int CMD_REFRESH 	  = 2;
  static final int CMD_EDIT	  = 3;
  static final int CMD_CODESYNC	  = 4;
  static final int CMD_MESSAGE	  = 5;
  static final int CMD_LOG  	  = 6;
  static final int CMD_NAVIGATE   = 7;

  /**
   * The last entry, the empty string, has no constant; get("") returns its index, 8.
   */
  private static String [] commands = { "<none>", "model", "refresh", "edit", "codesync", "message", "log", "navigate", "" };

/* -----------------------------------------------------------------------
    Get the name for a command code, or the code for a command name
 * ----------------------------------------------------------------------- */

  public static String get (int cmd) {
    if (cmd < 0 || cmd >= commands.length)
      cmd = CMD_NONE;
    return commands[cmd];
  }

  public static int get (String cmd) {
    // Exact, case-sensitive linear search; an unknown name or null gives CMD_NONE.
    for (int i = 0; i < commands.length; i++) {
      if (commands[i].equals (cmd))
        return i;
    }
    return CMD_NONE;
  }
}
