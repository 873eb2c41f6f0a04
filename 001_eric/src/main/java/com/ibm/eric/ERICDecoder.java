/*
 * Parses one incoming command line made of space-separated tokens. getCmd must be called first: it
 * installs the buffer, resets the cursor and reads the keyword. getStr and getNum then read tagged
 * fields in order, each skipping blanks, a tag token and more blanks. Strings carry a length
 * prefix, so "edit n 3 abc" yields CMD_EDIT and then "abc".
 */
package com.ibm.eric;

public class ERICDecoder
{
    String bufStr;
    int    bufStrUsed;

    /**
     * With blanks true it skips spaces only. With blanks false it skips a token, meaning
     * characters above the space character. It stops at the end of the buffer.
     */
    private void consume(boolean blanks)
    {
        while (bufStrUsed < bufStr.length()) {
            if (! blanks && bufStr.charAt(bufStrUsed) > ' ' ||
                    blanks && bufStr.charAt(bufStrUsed) == ' ') {
                ++bufStrUsed;
            } else {
                return;
            }
        }
    }

    private int countNonwhite()
    {
        int len = bufStr.length();
        int i;
        for (i = bufStrUsed; i < len && bufStr.charAt(i) > ' '; i++) {
        }
        return i - bufStrUsed;
    }

    /**
     * A length of 0 means "read the next token", and an empty token throws. A fixed length that
     * runs past the buffer end makes substring throw.
     */
    private String lowGetStr(int len)
                throws Exception
    {
        if (len == 0) {
            len = countNonwhite();
            if (len == 0) {
                throw new Exception();
            }
        }
        bufStrUsed += len;
        return bufStr.substring(bufStrUsed - len, bufStrUsed);
    }

    private int lowGetNum()
                throws Exception
    {
        return Integer.parseInt(lowGetStr(0));
    }

    String getStr()
                throws Exception
    {
        consume(true);
        consume(false);
        consume(true);
        int len = lowGetNum();
        // Steps over exactly one separator after the length, so the string itself may begin with
        // or contain spaces.
        ++bufStrUsed;
        return len == 0 ? "" : lowGetStr(len);
    }

    int getNum()
                throws Exception
    {
        consume(true);
        consume(false);
        consume(true);
        return lowGetNum();
    }

    int getCmd(String bufStr_)
                throws Exception
    {
        bufStr     = bufStr_;
        bufStrUsed = 0;
        return ERICCmd.get(lowGetStr(0));
    }
}
