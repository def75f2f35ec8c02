package local.tomas.vcard;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import local.tomas.vcard.impl.VCardConfiguration;
import local.tomas.vcard.impl.VCardWriterImpl;

/**
 * Class for holding vCard objects for reading and writing of vcard
 * entities.
 * @see VCardReader
 * @see VCardWriter
 */
public class VCard implements Cloneable {

    /**
     * Primary configuration. The constructor also registers it as a subtype, so
     * hasType(config.getType()) is true from the start.
     */
    private VCardConfiguration config;

    private Map<String, List<VCardProperty>> properties = new HashMap<String, List<VCardProperty>>();

    private Map<VType, VCardConfiguration> subtypes = new HashMap<VType, VCardConfiguration>();

    public VCard(VCardConfiguration config) {
        this.config = config;
        addSubtype(config);
    }

    public boolean hasType(VType type) {
        return subtypes.containsKey(type);
    }

    /**
     * Add the specific subconfiguration into this vCard, unless a
     * subconfiguration of the same type is already present.
     */
    public void addSubtype(VCardConfiguration config) {
        VType type = config.getType();
        // The first configuration registered for a type wins; later ones of the same type are
        // ignored.
        if (!subtypes.containsKey(type))
            subtypes.put(type, config);
    }

    /**
     * Get the specific subconfiguration from the the VCARD.
     * @param type subconfiguration to be selected.
     * @return <code>config</code> for the specified <code>type</code> or
     *         <code>null</code> if it was not defined.
     */
    public VCardConfiguration getSubtype(VType type) {
        return subtypes.get(type);
    }

    public Collection<VCardConfiguration> getSubtypes() {
        // Live view of the map's values, not a copy.
        return subtypes.values();
    }

    public VCardConfiguration getConfiguration() {
        return config;
    }

    /**
     * Returns the only or first matching {@link VCardProperty} with the
     * specified name.
     * @param name name of the property to be returned. It should be
     *        in the UPPER case.
     * @return {@link VCardProperty} that matches the name, if there is any,
     *         <code>null</code> otherwise
     */
    public VCardProperty getProperty(String name) {
        List<VCardProperty> list = getPropertyList(name);

        if (list == null)
            return null;

        // Cannot meet an empty list, because getPropertyList reports an empty list as null.
        return list.get(0);
    }

    /**
     * Returns all {@link VCardProperty}s with the
     * specified name.
     * @param name name of the property to be returned. It should be
     *        in the UPPER case.
     * @return List of {@link VCardProperty}s that matches the name, if there
     * is any, <code>null</code> otherwise
     */
    public List<VCardProperty> getPropertyList(String name) {
        List<VCardProperty> result = properties.get(name);
        // An empty list left under a name counts as absent, so callers need only check for null.
        if (result != null && result.isEmpty())
            result = null;
        return result;
    }

    /**
     * Returns at most one <code>property</code> with the specified
     * <code>name</code> and <code>type</code> type. <code>type</code> can
     * be null, which matches the property that has no type specified.
     * @param name name of the property
     * @param type name of the type
     * @return {@link VCardProperty} of the given name and type. If the property
     *         with the speficied name and type exists, but no type is defined
     *         for the property, the result will be also <code>null</code>.
     */
    public VCardProperty getProperty(String name, String type) {
        // Reads the map directly; an empty list falls through to the null result.
        List<VCardProperty> list = properties.get(name);

        if (list == null)
            return null;

        for (VCardProperty prop : list) {
            // Matching is done by VCardProperty.hasType: a null type matches a property without
            // TYPE.
            if (prop.hasType(type))
                return prop;
        }

        return null;
    }

    /**
     * Adds a property with the specified name, the list of parameters and the
     * property value. Existing properties of the same name whose parameters
     * are all contained in the given parameters are replaced.
     * @param name name of the property
     * @param parameters parameters of the property
     * @param value value of the property
     */
    public void addProperty(String name, VCardParameters parameters, Object value) {
        List<VCardProperty> list = properties.get(name);

        if (list == null) {
            list = new ArrayList<VCardProperty>();
            properties.put(name, list);
        } else {
            // An existing property is dropped when every parameter value it has also appears in
            // the new parameters. Example: TEL;TYPE=HOME is replaced by TEL;TYPE=HOME,VOICE, but
            // TEL;TYPE=WORK is kept. A property with no parameters is always dropped. Matches are
            // collected first because removing while iterating would break the loop.
            List<VCardProperty> obsolete = new ArrayList<VCardProperty>();
            for (VCardProperty prop : list) {
                if (parameters.containsAll(prop.getParameters()))
                    obsolete.add(prop);
            }
            list.removeAll(obsolete);
        }

        // The parameters are cloned, so later changes by the caller do not reach the stored
        // property.
        list.add(new VCardProperty((VCardParameters) parameters.clone(), value));
    }

    public Set<String> getPropertyNames() {
        // Live key set; it may include names whose list is empty.
        return properties.keySet();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy shares the configuration objects and carries over every subtype.
        VCard vCard = new VCard(config);
        vCard.subtypes.putAll(subtypes);

        for (Map.Entry<String, List<VCardProperty>> e : properties.entrySet()) {
            // Lists and properties are copied so that edits to the clone leave this vCard
            // unchanged.
            List<VCardProperty> list = new ArrayList<VCardProperty>(e.getValue().size());
            for (VCardProperty prop : e.getValue())
                list.add((VCardProperty) prop.clone());
            vCard.properties.put(e.getKey(), list);
        }

        return vCard;
    }

    @Override
    public String toString() {
        try {
            StringWriter sw = new StringWriter();
            VCardWriter writer = new VCardWriterImpl(config);
            // The charset is null. Any writer failure surfaces as an unchecked RuntimeException.
            writer.format(this, sw, null);
            return sw.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
