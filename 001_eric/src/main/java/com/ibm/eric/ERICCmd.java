/*
 * Maps command numbers to the keywords used on the wire and back. The CMD_ constants are indices
 * into the keyword table, so the table order must match them.
 */
package com.ibm.eric;

public class ERICCmd
{
    static final int CMD_NONE     = 0;
    static final int CMD_MODEL    = 1;
    static final int CMD_REFRESH  = 2;
    static final int CMD_EDIT     = 3;
    static final int CMD_CODESYNC = 4;
    static final int CMD_MESSAGE  = 5;
    static final int CMD_LOG      = 6;
    static final int CMD_NAVIGATE = 7;

    private static String[] commands =
    {
        "<none>",
        "model",
        "refresh",
        "edit",
        "codesync",
        "message",
        "log",
        "navigate",
        ""
    };

    public static String get(int no)
    {
        if (no < 0 || no >= commands.length) {
            no = ERICCmd.CMD_NONE;
        }
        return commands[no];
    }

    /**
     * Linear search with an exact, case-sensitive match. Unknown keywords map to CMD_NONE.
     */
    public static int get(String str)
    {
        for (int i = 0; i < commands.length; i++) {
            if (commands[i].equals(str)) {
                return i;
            }
        }
        return ERICCmd.CMD_NONE;
    }
}
