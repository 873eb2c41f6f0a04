package com.ibm.eric;

/**
 * Reads a message of the form "cmd name value name length text ..." left to right. getCmd must
 * come first for each message.
 */
public class ERICDecoder {

  String bufStr;
  int bufStrUsed;

/* -----------------------------------------------------------------------
    Consume as long as the condition is met
 * ----------------------------------------------------------------------- */

  private void consume (boolean whitespace) {

    while (bufStrUsed < bufStr.length ()) {

      // Only ' ' counts as whitespace here. The non-whitespace pass stops at any character up to '
      // ', including tabs and newlines.
      if (whitespace && bufStr.charAt (bufStrUsed) == ' '  ||              // consume whitespace
          !whitespace && bufStr.charAt (bufStrUsed) > ' ')                 // consume nonwhitespace
        bufStrUsed++;
      else
        return;

    }
  }

/* -----------------------------------------------------------------------
    Count how many nonwhitespace characters we have
 * ----------------------------------------------------------------------- */

  private int countNonwhite () {
    int i;
    for (i = bufStrUsed; i < bufStr.length () && bufStr.charAt (i) > ' '; i++)
      ;
    return i - bufStrUsed;
  }

/* -----------------------------------------------------------------------
    Low level get a string (with given length)
 * ----------------------------------------------------------------------- */

  private String lowGetStr (int len) throws Exception {

    // A length of 0 means "read the next token". An empty token throws.
    if (len == 0) {
      len = countNonwhite ();
      if (len == 0)
        throw new Exception ();
    }

    // A fixed length can span spaces. substring throws if it runs past the end.
    bufStrUsed += len;

    return bufStr.substring (bufStrUsed - len, bufStrUsed);
  }

/* -----------------------------------------------------------------------
    Low level get an number
 * ----------------------------------------------------------------------- */

  private int lowGetNum () throws Exception {
    return Integer.parseInt (lowGetStr (0));
  }

/* -----------------------------------------------------------------------
    Get a string (with given length)
 * ----------------------------------------------------------------------- */

  String getStr () throws Exception {

    // Skips spaces, the field name and spaces again, leaving the cursor at the length.
    consume (true);					 // consume whitespace
    consume (false);					 // consume nonwhitespace
    consume (true);					 // consume whitespace

    int nrChars = lowGetNum ();				 // get length
    // For example, "s 5 hello": reads 5, skips one space, then takes "hello".
    bufStrUsed++;					 // consume space after length

    return (nrChars == 0 ? "" : lowGetStr (nrChars));
  }

/* -----------------------------------------------------------------------
    Get a number
 * ----------------------------------------------------------------------- */

  int getNum () throws Exception {

    consume (true);					 // consume whitespace
    consume (false);					 // consume nonwhitespace
    consume (true);					 // consume whitespace

    return lowGetNum ();

  }

/* -----------------------------------------------------------------------
    Get a command
 * ----------------------------------------------------------------------- */

  int getCmd (String str) throws Exception {

    // Resets the buffer, so earlier message state is discarded.
    bufStr = str;
    bufStrUsed = 0;
    return ERICCmd.get (lowGetStr (0));

  }
}
