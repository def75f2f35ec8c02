package local.tomas.common.xml;

import local.tomas.common.xml.impl.TokenOutputStream;

/**
 * An object that writes itself as named XML values and takes them back one at a time.
 */
public interface XMLSerializable {

  public void streamToXML (TokenOutputStream out) throws XMLException;

  public void setFromXML (String name, Object value) throws XMLException;
}
