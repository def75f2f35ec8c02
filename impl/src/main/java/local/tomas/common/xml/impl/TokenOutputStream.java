package local.tomas.common.xml.impl;

import local.tomas.common.xml.XMLException;
import local.tomas.common.xml.XMLTokenGenerator;

/**
 * What an XMLSerializable object writes its named values through, each as an element holding
 * the value's text.
 */
public class TokenOutputStream {

  private final XMLTokenGenerator gen;

  public TokenOutputStream (XMLTokenGenerator gen) {
    this.gen = gen;
  }

  /**
   * A null value gives an empty element.
   */
  public void writeValue (String name, Object value) throws XMLException {
    gen.startElement (name);
    if (value != null)
      gen.text (value.toString ());
    gen.endElement (name);
  }
}
