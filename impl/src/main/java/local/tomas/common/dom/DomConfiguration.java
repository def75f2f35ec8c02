/*
 * Wraps one DOM node and answers XPath queries against it, returning a string, the first matching
 * node, or all matches copied into an array. The stream and file constructors parse a document and
 * keep its top element as root, so relative paths start there while absolute ones still see the
 * whole document. New elements and attributes come from root's owner document so they can be
 * attached to the same tree. A sub-configuration shares that tree rather than copying it. A
 * malformed path surfaces as an unchecked IllegalArgumentException naming the path.
 */
package local.tomas.common.dom;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Configuration held as an XML DOM and read with XPath. Paths are relative to root, for example
 * "./type[@name='N']"; an absolute path such as "/vcardConfiguration/@type" reads the document.
 */
public class DomConfiguration {

  /**
   * Every query given no explicit node starts here; being protected and not final, subclasses can
   * read it or point it at another node.
   */
  protected Node root;

  private final XPath xpath = XPathFactory.newInstance ().newXPath ();

  public DomConfiguration (Node root) {
    this.root = root;
  }

  public DomConfiguration (File file) throws IOException, SAXException {
    this (newBuilder ().parse (file).getDocumentElement ());
  }

  public DomConfiguration (InputStream in) throws IOException, SAXException {
    this (newBuilder ().parse (in).getDocumentElement ());
  }

  /**
   * Parser setup failures are rethrown as SAXException so the constructors only need to declare
   * IOException and SAXException.
   */
  private static DocumentBuilder newBuilder () throws SAXException {
    try {
      return DocumentBuilderFactory.newInstance ().newDocumentBuilder ();
    } catch (ParserConfigurationException e) {
      throw new SAXException (e);
    }
  }

  private Object evaluate (Node node, String path, QName type) {
    try {
      return xpath.evaluate (path, node, type);
    } catch (XPathExpressionException e) {
      throw new IllegalArgumentException ("bad path " + path, e);
    }
  }

  /**
   * Returns the text of the first match, or "" when nothing matches.
   */
  public String getValue (String path) {
    return getValue (root, path);
  }

  public String getValue (Node node, String path) {
    return (String) evaluate (node, path, XPathConstants.STRING);
  }

  /**
   * getTextContent joins all text below an element, so a match that has child elements gives their
   * texts run together, while an attribute match gives its value.
   */
  public String[] getValueArray (String path) {
    Node[] nodes = getNodeArray (path);
    String[] values = new String[nodes.length];
    for (int i = 0; i < nodes.length; i++)
      values[i] = nodes[i].getTextContent ();
    return values;
  }

  /**
   * Returns the first match, or null when nothing matches.
   */
  public Node getNode (String path) {
    return getNode (root, path);
  }

  public Node getNode (Node node, String path) {
    return (Node) evaluate (node, path, XPathConstants.NODE);
  }

  public Node[] getNodeArray (String path) {
    return getNodeArray (root, path);
  }

  public Node[] getNodeArray (Node node, String path) {
    NodeList list = (NodeList) evaluate (node, path, XPathConstants.NODESET);
    Node[] nodes = new Node[list.getLength ()];
    for (int i = 0; i < nodes.length; i++)
      nodes[i] = list.item (i);
    return nodes;
  }

  public Element createElement (String name) {
    // Needs root to be a node inside a document: for a Document itself getOwnerDocument returns
    // null and this call fails, and createAttribute below has the same need.
    return root.getOwnerDocument ().createElement (name);
  }

  public Attr createAttribute (String name, String value) {
    Attr attr = root.getOwnerDocument ().createAttribute (name);
    attr.setValue (value);
    return attr;
  }

  /**
   * Wraps the first node that the path reaches; edits through either are seen by both.
   */
  public DomConfiguration getSubConfiguration (String path) {
    // When the path matches nothing, getNode gives null and the new configuration is built around
    // a null root.
    return new DomConfiguration (getNode (path));
  }

  /**
   * Prints the XML of root and everything below it.
   */
  public void dump (PrintStream out) {
    try {
      TransformerFactory.newInstance ().newTransformer ().transform (new DOMSource (root), new StreamResult (out));
    } catch (TransformerException e) {
      throw new IllegalStateException (e);
    }
  }
}
