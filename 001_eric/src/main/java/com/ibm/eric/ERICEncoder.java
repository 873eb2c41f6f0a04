/*
 * Builds one outgoing command line: the command keyword, then for each field a space, a tag and a
 * value. str writes the tag, the original character count and the text, with a backslash added
 * before each character shouldEscape selects. The count excludes the added backslashes; for
 * example, str("n", "ab") appends " n 2 ab".
 */
package com.ibm.eric;

public class ERICEncoder
{
    private String buffer;

    ERICEncoder(int cmd)
    {
        buffer = ERICCmd.get(cmd);
    }

    ERICEncoder num(String tag, long no)
    {
        buffer = buffer + " " + tag + " " + no;
        return this;
    }

    ERICEncoder str(String tag, String s)
    {
        if (tag == "") {
            tag = "s";
        }
        String sEnc = "";
        for (int i = 0; i < s.length(); ++i) {
            char ch = s.charAt(i);
            if (ERICSocketHandler.shouldEscape(ch)) {
                sEnc += '\\';
            }
            sEnc += ch;
        }
        buffer = buffer + " " + tag + " " + s.length() + " " + sEnc;
        return this;
    }

    public String toString()
    {
        return buffer;
    }
}
