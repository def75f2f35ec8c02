/*
 * Compares two ways a type handler can treat the same Contact: CustomTypeHandler is expected to go
 * through the object's own streamToXML and setFromXML, DefaultTypeHandler through its toString and
 * bean setters.
 */
package local.tomas.common.xml.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringWriter;

import local.tomas.common.xml.XMLException;
import local.tomas.common.xml.XMLSerializable;
import local.tomas.common.xml.XMLTokenGenerator;

import org.junit.Test;

public class TypeHandlerTest {

  /** An object as a caller of the library hands it in. */
  public static class Contact implements XMLSerializable {
    private String name = "Smith & <Sons>";
    private int age = 42;

    public void streamToXML (TokenOutputStream out) throws XMLException {
      out.writeValue ("name", name);
      out.writeValue ("age", age);
    }

    public void setFromXML (String n, Object value) throws XMLException {
      if ("name".equals (n))
        name = (String) value;
    }

    public String getName () {
      return name;
    }

    /**
     * The "bean:" prefix makes a value set through this setter distinguishable from one set
     * through setFromXML.
     */
    public void setName (String name) {
      this.name = "bean:" + name;
    }

    public String toString () {
      return name;
    }
  }

  @Test
  public void customHandlerUsesTheObjectsOwnXML () throws Exception {
    StringWriter out = new StringWriter ();
    CustomTypeHandler handler = new CustomTypeHandler (Contact.class);
    handler.marshall (new Contact (), new XMLTokenGenerator (out));
    // Both values come from streamToXML, each wrapped in its own element, with the name's &, < and
    // > escaped.
    assertEquals ("<name>Smith &amp; &lt;Sons&gt;</name><age>42</age>", out.toString ());

    Contact contact = new Contact ();
    handler.setProperty (contact, "name", 0, "Jones");
    assertEquals ("Jones", contact.getName ());
  }

  @Test
  public void defaultHandlerUsesTextAndSetters () throws Exception {
    StringWriter out = new StringWriter ();
    DefaultTypeHandler handler = new DefaultTypeHandler (Contact.class);
    handler.marshall (new Contact (), new XMLTokenGenerator (out));
    // With no element around it, this is toString of the Contact, which is the escaped name alone;
    // age does not appear.
    assertEquals ("Smith &amp; &lt;Sons&gt;", out.toString ());

    Contact contact = new Contact ();
    handler.setProperty (contact, "name", 0, "Jones");
    assertEquals ("bean:Jones", contact.getName ());
  }

  @Test
  public void missingSetterFails () throws Exception {
    try {
      // Contact has no getAge or setAge, so introspection finds no property called age, the loop
      // ends without a match and the "no setter" exception is thrown.
      new DefaultTypeHandler (Contact.class).setProperty (new Contact (), "age", 0, 7);
      fail ();
    } catch (XMLException e) {
      assertEquals ("no setter for age", e.getMessage ());
    }
  }
}
