/*
 * Builds a command message as text: the command name, then name and value pairs separated by
 * single spaces. Numbers are written in decimal; strings are written as name, length and escaped
 * text. Each method returns this, so calls can be chained.
 */
package com.ibm.eric;

public class ERICEncoder {

  private String buffer;

  ERICEncoder (int cmd) {
    buffer = ERICCmd.get (cmd);
  }

  ERICEncoder num (String name, long value) {

    buffer = buffer + " " + name + " " + value;

    return this;
  }

  ERICEncoder str (String name, String value) {

    if ("".equals (name))                                               // default string name
      name = "s";

    String escaped = "";

    for (int i = 0; i < value.length (); i++) {

      char c = value.charAt (i);

      if (ERICSocketHandler.shouldEscape (c))
        escaped += '\\';

      escaped += c;

    }
    // The length written is that of the unescaped value; each character chosen by shouldEscape
    // gets one backslash added in front of it.
    buffer = buffer + " " + name + " " + value.length () + " " + escaped;

    return this;

  }

  public String toString () {                     
    return buffer;
  }

}
