/*
 * Holds the parameters of one vCard property as a map from parameter name to a set of values, so a
 * name can carry several values and duplicates collapse. Setters replace or extend a name's set,
 * getters fall back to an empty set or a default, and clone copies every set so the copy can be
 * edited apart. VCard.addProperty calls containsAll to decide which existing properties a new one
 * replaces.
 */
package local.tomas.vcard;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * Class for holding vCard objects parameters.
 */
public class VCardParameters implements Cloneable {

    private final Map<String, Set<String>> parameters;

    public VCardParameters() {
        this.parameters = new HashMap<String, Set<String>>();
    }

    private VCardParameters(Map<String, Set<String>> parameters) {
        this.parameters = parameters;
    }

    /**
     * The set is stored as given, so later changes made to it by the caller show through here.
     */
    public void setParameters(String name, Set<String> values) {
        parameters.put(name, values);
    }

    public void setParameters(String name, String[] values) {
        Set<String> s = new HashSet<String>(values.length);
        Collections.addAll(s, values);
        parameters.put(name, s);
    }

    /**
     * An absent name yields a new empty set that is not stored, so adding to it leaves these
     * parameters unchanged; a present name yields the live set.
     */
    public Set<String> getParameters(String name) {
        Set<String> s = parameters.get(name);
        if (s == null)
            s = new HashSet<String>();
        return s;
    }

    public void setParameter(String name, String value) {
        Set<String> s = parameters.get(name);
        if (s == null) {
            s = new HashSet<String>();
            parameters.put(name, s);
        }
        s.add(value);
    }

    public String getParameter(String name, String dflt) {
        Set<String> s = parameters.get(name);
        // With several values, the one returned depends on HashSet iteration order.
        if (s == null || s.size() == 0)
            return dflt;
        return s.iterator().next();
    }

    public String getParameter(String name) {
        return getParameter(name, null);
    }


    public void removeParameters(String name) {
        parameters.remove(name);
    }

    public Set<Map.Entry<String, Set<String>>> entrySet() {
        return parameters.entrySet();
    }

    @Override
    public Object clone() {
        Map<String, Set<String>> p = new HashMap<String, Set<String>>();
        for (Map.Entry<String, Set<String>> e : parameters.entrySet())
            p.put(e.getKey(), new HashSet<String>(e.getValue()));

        return new VCardParameters(p);
    }

    /**
     * Returns true if every parameter value of <code>vcp</code> is also
     * present in these parameters.
     */
    public boolean containsAll(VCardParameters vcp) {
        // Example: {TYPE:[HOME,WORK]} contains {TYPE:[HOME]} but not {TYPE:[CELL]}, and a vcp with
        // no names is always contained.
        for (String name : vcp.getParameterNames()) {
            Set<String> values = getParameters(name);

            if (values == null || !values.containsAll(vcp.getParameters(name)))
                return false;
        }
        return true;
    }

    public Set<String> getParameterNames() {
        return parameters.keySet();
    }
}
