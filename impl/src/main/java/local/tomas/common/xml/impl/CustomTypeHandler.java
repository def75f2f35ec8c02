/*
 * Delegates XML conversion to objects that serialize themselves: output goes through a token
 * stream over the generator, and each parsed property is handed back to the object by name.
 */
package local.tomas.common.xml.impl;

import local.tomas.common.xml.XMLException;
import local.tomas.common.xml.XMLSerializable;
import local.tomas.common.xml.XMLTokenGenerator;

public class CustomTypeHandler extends DefaultTypeHandler {

  public CustomTypeHandler (Class type) {
    super (type);
  }

  protected void marshallValue (Class type, Object src, XMLTokenGenerator gen)
      throws XMLException {

    XMLSerializable obj = (XMLSerializable) src;
    obj.streamToXML(new TokenOutputStream(gen));

  }

  public void setProperty (Object dest, String name, int index, Object value)
      throws XMLException {
    XMLSerializable obj = (XMLSerializable) dest;
    // The index argument is not passed on, so the object sees only the property name and value.
    obj.setFromXML (name, value);
  }
}
