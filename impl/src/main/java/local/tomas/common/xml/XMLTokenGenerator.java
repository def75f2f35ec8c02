/*
 * Writes XML straight to a Writer as it is told, with no check that start and end tags pair up,
 * and reports any IOException as XMLException.
 */
package local.tomas.common.xml;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the tokens it is given (an element's start, text, an element's end) as XML text.
 */
public class XMLTokenGenerator {

  private final Writer out;

  public XMLTokenGenerator (Writer out) {
    this.out = out;
  }

  public void startElement (String name) throws XMLException {
    write ("<" + name + ">");
  }

  public void text (String text) throws XMLException {
    // Only <, > and & are escaped, which is enough for element text; for example "Smith & <Sons>"
    // becomes "Smith &amp; &lt;Sons&gt;".
    StringBuffer sb = new StringBuffer ();
    for (int i = 0; i < text.length (); i++) {
      char ch = text.charAt (i);
      switch (ch) {
      case '<': sb.append ("&lt;"); break;
      case '>': sb.append ("&gt;"); break;
      case '&': sb.append ("&amp;"); break;
      default: sb.append (ch);
      }
    }
    write (sb.toString ());
  }

  public void endElement (String name) throws XMLException {
    write ("</" + name + ">");
  }

  private void write (String str) throws XMLException {
    try {
      out.write (str);
    } catch (IOException e) {
      throw new XMLException ("cannot write XML", e);
    }
  }
}
