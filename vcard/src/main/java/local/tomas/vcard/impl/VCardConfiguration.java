/*
 * Wraps one node of an XML configuration that describes which vCard property types exist, with
 * their format, parameters, structured components, length limits and implementation classes. The
 * top configuration is built from a file or a classpath resource, and subconfigurations wrap
 * nested subtype elements and are linked upward through parent. Queries run path expressions
 * relative to this node. Format and implementation lookups are cached per instance, and
 * defineSingleType and defineStructuredType edit the tree and clear those caches first, so later
 * lookups see the change.
 */
package local.tomas.vcard.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import local.tomas.common.dom.DomConfiguration;
import local.tomas.vcard.VCardException;
import local.tomas.vcard.VCardParameters;
import local.tomas.vcard.VType;
import local.tomas.vcard.impl.type.VCardPropertyString;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class VCardConfiguration extends DomConfiguration {

    /**
     * EVENT and TASK share the calendar file, so loadDefault(EVENT) loads the same document as
     * loadDefault(CALENDAR).
     */
    private final static Map<VType, String> configNames = new HashMap<VType, String>();

    static {
        configNames.put(VType.CONTACT, "contact");
        configNames.put(VType.CALENDAR, "calendar");
        configNames.put(VType.EVENT, "calendar");
        configNames.put(VType.TASK, "calendar");
        configNames.put(VType.NOTE, "note");
    }

    private final VType type;

    // cache of type formats
    private Map<String, String> formats = new HashMap<String, String>();

    // cache of implementations per type and component
    private Map<String, Map<String, VCardPropertyImplementation>> implementations =
            new HashMap<String, Map<String, VCardPropertyImplementation>>();

    private Integer telTypes = null;

    /**
     * Set by getSubConfiguration and findSubConfiguration; it is null for a configuration built by
     * a public constructor.
     */
    private VCardConfiguration parent = null;

    /**
     * Wraps a node below a loaded document; the caller supplies the type instead of it being read
     * from an attribute.
     */
    private VCardConfiguration(Node root, VType type) {
        super(root);
        this.type = type;
    }

    public VCardConfiguration(File file) throws IOException, SAXException {
        super(file);
        // The root type attribute must exactly name a VType constant, otherwise valueOf throws.
        type = VType.valueOf(getValue("/vcardConfiguration/@type"));
    }

    public VCardConfiguration(InputStream in) throws SAXException, IOException {
        super(in);
        type = VType.valueOf(getValue("/vcardConfiguration/@type"));
    }

    public VType getType() {
        return type;
    }

    /**
     * Clears the internal caches of formats and implementations.
     */
    private void clearCache() {
        formats.clear();
        implementations.clear();
    }

    /**
     * Loads the default vcard configuration of the specified type.
     * @param type Type of the VCard to be loaded
     * @return Loaded configuration
     */
    public static VCardConfiguration loadDefault(VType type) throws IOException, SAXException {
        // A system property such as local.tomas.vcard.config.contact, holding a file path, takes
        // precedence over the bundled resource. The returned configuration's type comes from the
        // loaded file, so for EVENT or TASK it is whatever the calendar file declares.
        String fileName = System.getProperty("local.tomas.vcard.config." + configNames.get(type));
        VCardConfiguration result;
        if (fileName != null) {
            result = new VCardConfiguration(new File(fileName));
        } else {
            String configName = configNames.get(type);
            if (configName == null)
                throw new IllegalArgumentException("No configuration description associated with " + type);
            configName = configName + "-config.xml";
            // For example, this looks up contact-config.xml at the classpath root through the
            // class loader of DomConfiguration.
            InputStream in = DomConfiguration.class.getClassLoader().getResourceAsStream(configName);
            if (in == null)
                throw new IOException("cannot find resource " + configName);
            result = new VCardConfiguration(in);
            in.close();
        }
        return result;
    }

    @Override
    public VCardConfiguration getSubConfiguration(String type) {
        // Only direct subtype children are searched, and the type string must name a VType
        // constant, or valueOf throws IllegalArgumentException.
        VCardConfiguration subconf = new VCardConfiguration(getNode("./subtype[@type='" + type + "']"),
                VType.valueOf(type));
        subconf.parent = this;
        return subconf;
    }

    /**
     * Finds the specified subconfiguration anywhere below this configuration
     * and links it with its parent configurations up to this one.
     */
    public VCardConfiguration findSubConfiguration(VType type) {
        if (this.type == type)
            return this;

        // Unlike getSubConfiguration, this searches at every depth below the node.
        Node node = getNode(".//subtype[@type='" + type.toString() + "']");

        VCardConfiguration subconf = new VCardConfiguration(node, type);

        VCardConfiguration conf = subconf;
        // Each ancestor subtype element between the match and root gets its own new configuration,
        // typed from its type attribute. Example: for root, then subtype CALENDAR, then subtype
        // EVENT, asking for EVENT returns an EVENT configuration whose parent is a new CALENDAR
        // configuration whose parent is this. These intermediate objects are created on every
        // call, so their caches are not shared.
        while ((node = node.getParentNode()) != root) {
            VCardConfiguration parent = new VCardConfiguration(node, VType.valueOf(getValue(node, "./@type")));
            conf.parent = parent;
            conf = parent;
        }

        conf.parent = this;

        return subconf;
    }

    public VCardConfiguration getParentConfiguration() {
        return parent;
    }

    public String[] getSubConfigurationNames() {
        return getValueArray("./subtype/@type");
    }

    /*
     * returns types for telephones
     */
    public Integer getTelTypes() {
        return telTypes;
    }

    public void setTelTypes(Integer telTypes) {
        this.telTypes = telTypes;
    }

    public Node getType(String name) {
        return getNode("./type[@name='" + name + "']");
    }

    public String getFormat(String name) {
        String format = formats.get(name);

        // A missing format is stored as null, which reads as a miss, so it is queried again on the
        // next call.
        if (format == null) {
            format = getValue("./type[@name='" + name + "']/@format");
            formats.put(name, format);
        }

        return format;
    }

    public Node[] getTypeNodes() {
        return getNodeArray("./type");
    }

    public String[] getTypeNames() {
        return getValueArray("./type/@name");
    }

    public String[] getParameterNames(String name) {
        return getValueArray("./type[@name='" + name + "']/parameter/@name");
    }

    public String[] getParameterValues(String name, String paramName) {
        return getValueArray("./type[@name='" + name + "']/parameter[@name='" + paramName + "']/value/@name");
    }

    public Node[] getComponentNodes(String name) {
        return getNodeArray("./type[@name='" + name + "']/value");
    }

    public String[] getComponentNames(String name) {
        return getValueArray("./type[@name='" + name + "']/value/@name");
    }

    public boolean isRequired(String name) {
        String required = getValue("./type[@name='" + name + "']/@mandatory");
        // True only for the text true in any letter case; a missing attribute gives false.
        return (Boolean.parseBoolean(required));
    }

    public boolean isRequired(String name, String componentName) {
        String required = getValue("./type[@name='" + name + "']/value[@name='" + componentName + "']/@mandatory");
        return (Boolean.parseBoolean(required));
    }

    /**
     * Returns implementation of the specified type and component.
     */
    public VCardPropertyImplementation getImplementation(String name, String componentName) throws VCardException {
        // Implementations are cached first by type name, then by component name. The empty
        // component name stands for the whole type, as getImplementation(name) uses it.
        Map<String, VCardPropertyImplementation> comp = implementations.get(name);

        if (comp == null) {
            comp = new HashMap<String, VCardPropertyImplementation>();
            implementations.put(name, comp);
        }

        VCardPropertyImplementation impl = comp.get(componentName);

        if (impl == null) {
            String className = getImplementationFactoryName(name, componentName);

            // With no class named, the shared instance from VCardPropertyString.getInstance is
            // used.
            if (className == null || className.length() == 0) {
                impl = VCardPropertyString.getInstance();
            } else {
                try {
                    // The class needs a public no-argument constructor. Any failure to load,
                    // create or cast it is wrapped in VCardException and nothing is cached, so the
                    // next call tries again.
                    Class factoryClass = Class.forName(className);
                    impl = (VCardPropertyImplementation) factoryClass.newInstance();
                } catch (Exception e) {
                    throw new VCardException(e);
                }
            }

            comp.put(componentName, impl);
        }

        return impl;
    }

    public VCardPropertyImplementation getImplementation(String name) throws VCardException {
        return getImplementation(name, "");
    }

    private String getImplementationFactoryName(String name, String componentName) {
        // An empty component name selects the implementation element directly under the type; any
        // other name selects the one under the named value element.
        if (componentName.length() == 0)
            return getValue("./type[@name='" + name + "']/implementation/@className");
        else
            return getValue("./type[@name='" + name + "']/value[@name='" + componentName + "']/implementation/@className");
    }

    public int getLength(String name) {
        return convertLength(getValue("./type[@name='" + name + "']/@length"));
    }

    public int getLength(String name, String componentName) {
        return convertLength(getValue("./type[@name='" + name + "']/value[@name='" + componentName + "']/@length"));
    }

    private static int convertLength(String length) {
        // Example: "40" gives 40, while a missing attribute, an empty one or unbounded gives
        // Integer.MAX_VALUE; any other non-numeric text makes parseInt throw
        // NumberFormatException.
        return (length == null || "".equals(length) || "unbounded".equals(length)) ? Integer.MAX_VALUE : Integer
                .parseInt(length);
    }

    /**
     * Obtains the valid charsets
     */
    public String[] getCharsets(String name) {
        return getValueArray("./type[@name='" + name + "']/parameter[@name='CHARSET']/value/@name");
    }

    /**
     * Defines or sets the permitted set of parameters for the particular
     * property.
     *
     * @param name name of the property
     * @param parameters permitted parameters, null means no parameters
     *        are added for the property
     * @param length permitted length, use <code>Integer.MAX_VALUE</code> to
     *        not specify the limit for a permitted length
     * @param replace if true, the type definition is replaced by a new one;
     *        otherwise the parameters and length are added to the existing
     *        definitions
     */
    public void defineSingleType(String name, VCardParameters parameters, int length, boolean replace) {
        // Cached formats and implementations may describe the old tree, so they are dropped before
        // editing.
        clearCache();

        // Matches type elements at any depth, including those inside nested subtypes, and
        // redefines each one.
        Node[] typeNodes = getAllTypes(name);
        if (typeNodes == null || typeNodes.length == 0) {
            // A single null stands for a type not yet defined; replace is forced so that a new
            // element is built and appended to this configuration's node.
            typeNodes = new Node[] { null };
            replace = true;
        }

        for (Node typeNode : typeNodes) {
            Node newNode;

            // A replacement keeps only the name, the single format, the new length and the new
            // parameters; replaceType carries over the old implementation element.
            if (replace) {
                newNode = createElement("type");
                NamedNodeMap attributes = newNode.getAttributes();
                attributes.setNamedItem(createAttribute("name", name));
                attributes.setNamedItem(createAttribute("format", "single"));
            } else {
                newNode = typeNode;
            }

            // Integer.MAX_VALUE means no limit, so no length attribute is written; in append mode
            // an existing length attribute then stays as it was.
            if (length != Integer.MAX_VALUE)
                newNode.getAttributes().setNamedItem(createAttribute("length", String.valueOf(length)));

            addParameters(newNode, parameters);

            if (newNode != typeNode) {
                if (typeNode == null) {
                    getNode(".").appendChild(newNode);
                } else {
                    replaceType(typeNode, newNode);
                }
            }
        }
    }

    public Node[] getAllTypes(String name) {
        return getNodeArray(".//type[@name='" + name + "']");
    }

    /**
     * The new element goes to the end of the old one's parent, so its position among siblings can
     * change. The implementation child is fetched before the old node is removed, and appending it
     * moves it onto the new element.
     */
    private void replaceType(Node typeNode, Node newNode) {
        if (newNode != typeNode) {
            Node implementation = getNode(typeNode, "./implementation");
            Node parent = typeNode.getParentNode();
            parent.removeChild(typeNode);
            parent.appendChild(newNode);
            if (implementation != null)
                newNode.appendChild(implementation);
        }
    }

    private void addParameters(Node typeNode, VCardParameters parameters) {
        if (parameters != null) {
            for (Map.Entry<String, Set<String>> paramEntry : parameters.entrySet()) {
                String name = paramEntry.getKey();
                // An existing parameter element of the same name is reused, and each value then
                // gets its own new value element, even if that value is already listed.
                Node paramNode = getNode(typeNode, "parameter[@name='" + name + "']");
                if (paramNode == null) {
                    paramNode = createElement("parameter");
                    typeNode.appendChild(paramNode);
                    paramNode.getAttributes().setNamedItem(createAttribute("name", name));
                }

                for (String paramValue : paramEntry.getValue()) {
                    Node valueNode = createElement("value");
                    paramNode.appendChild(valueNode);
                    valueNode.getAttributes().setNamedItem(createAttribute("name", paramValue));
                }
            }
        }
    }

    /**
     * Append or set the structured components of the particular type.
     *
     * @param name type name
     * @param components map of component indexes to their permitted lengths
     * @param replace if true the component list is replaced, component list is
     *        appended otherwise
     */
    public void defineStructuredType(String name, VCardParameters parameters, SortedMap<Integer, Integer> components,
            boolean replace) {
        clearCache();

        Node[] typeNodes = getAllTypes(name);
        if (typeNodes == null || typeNodes.length == 0) {
            typeNodes = new Node[] { null };
            replace = true;
        }

        for (Node typeNode : typeNodes) {
            Node[] oldComponents;

            // Component indexes in components refer to the existing type's value elements in
            // document order, so a type not yet defined has none to index.
            if (typeNode == null) {
                oldComponents = new Node[0];
            } else {
                oldComponents = getNodeArray(typeNode, "./value");
            }

            Node newNode;

            if (replace) {
                newNode = createElement("type");
                NamedNodeMap attributes = newNode.getAttributes();
                attributes.setNamedItem(createAttribute("name", name));
                attributes.setNamedItem(createAttribute("format", "structured"));
            } else {
                newNode = typeNode;
            }

            // The SortedMap hands out indexes in ascending order, so new value elements are
            // appended in that order. Example: components {0=20, 2=MAX_VALUE} takes the names of
            // old value elements 0 and 2, gives the first a length of 20 and writes no length for
            // the second. With replace, value elements that are not listed are left out of the new
            // type.
            for (Map.Entry<Integer, Integer> comp : components.entrySet()) {
                String compName = oldComponents[comp.getKey()].getAttributes().getNamedItem("name").getTextContent();

                Node compNode = getNode(newNode, "value[@name='" + compName + "']");

                if (compNode == null) {
                    compNode = createElement("value");
                    newNode.appendChild(compNode);
                    NamedNodeMap att = compNode.getAttributes();
                    att.setNamedItem(createAttribute("name", compName));
                }

                int length = comp.getValue();

                if (length != Integer.MAX_VALUE)
                    compNode.getAttributes().setNamedItem(createAttribute("length", String.valueOf(length)));
            }

            // With replace, replaceType carries over only the type-level implementation element;
            // anything under the old value elements stays behind with the removed node.
            addParameters(newNode, parameters);

            if (newNode != typeNode) {
                if (typeNode == null) {
                    getNode(".").appendChild(newNode);
                } else {
                    replaceType(typeNode, newNode);
                }
            }
        }
    }
}
