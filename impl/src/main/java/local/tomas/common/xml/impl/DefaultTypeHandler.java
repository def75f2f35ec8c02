package local.tomas.common.xml.impl;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import local.tomas.common.xml.XMLException;
import local.tomas.common.xml.XMLTokenGenerator;

/**
 * Type handler for plain values and beans: a value is written as its text, and a property is set
 * through the bean's setter.
 */
public class DefaultTypeHandler {

  private final Class type;

  public DefaultTypeHandler (Class type) {
    this.type = type;
  }

  public void marshall (Object value, XMLTokenGenerator gen) throws XMLException {
    marshallValue (type, value, gen);
  }

  protected void marshallValue (Class type, Object src, XMLTokenGenerator gen)
      throws XMLException {
    gen.text (String.valueOf (src));
  }

  /**
   * The index is ignored here too: the setter of the named property receives the value as is.
   */
  public void setProperty (Object dest, String name, int index, Object value)
      throws XMLException {
    try {
      for (PropertyDescriptor pd : Introspector.getBeanInfo (dest.getClass ()).getPropertyDescriptors ()) {
        Method setter = pd.getWriteMethod ();
        if (pd.getName ().equals (name) && setter != null) {
          setter.invoke (dest, value);
          return;
        }
      }
    } catch (Exception e) {
      throw new XMLException ("cannot set " + name, e);
    }
    throw new XMLException ("no setter for " + name, null);
  }
}
