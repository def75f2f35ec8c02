package local.tomas.vcard;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds a value with its parameters. The value may be a String, an object array or a
 * VCardStructuredValue.
 */
public class VCardProperty implements Cloneable {

    private final VCardParameters parameters;
    private Object value;

    public VCardProperty(VCardParameters parameters, Object value) {
        this.parameters = parameters;

        // empty string should be always null
        if ("".equals(value))
            value = null;

        this.value = value;
    }

    public VCardParameters getParameters() {
        return parameters;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        // Unlike the constructor, does not turn an empty string into null.
        this.value = value;
    }

    /**
     * <code>TYPE</code> parameter of the property.
     * @return <code>TYPE</code> parameter of the property. If this parameter
     *         is not defined, it does not return <code>null</code> but empty
     *         <code>Set</code>.
     */
    public Set<String> getTypes() {
        // Keys are case-sensitive; only the upper-case name TYPE is read.
        Set<String> types = parameters.getParameters("TYPE");

        if (types == null)
            types = new HashSet<String>();

        return types;
    }

    /**
     * Returns true if the property has specified <code>type</code>
     * in its <code>TYPE</code> parameter. If <code>type</code> is null, it
     * returns true when the property has no <code>TYPE</code> parameters.
     */
    public boolean hasType(String type) {
        Set<String> types = getTypes();
        // Only the argument is upper-cased, so stored type values must already be upper case to
        // match.
        return (type == null) ? types.isEmpty() : types.contains(type.toUpperCase());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Object v = value;

        if (value != null) {
            // Array values are cast to Object[]; the copy is shallow, and the elements are shared.
            if (value.getClass().isArray()) {
                Object[] arr = (Object[]) value;
                Object[] varr = new Object[arr.length];
                System.arraycopy(arr, 0, varr, 0, arr.length);
                v = varr;
            } else if (value instanceof VCardStructuredValue) {
                // Other values, such as Strings, are shared by the clone.
                v = ((VCardStructuredValue) value).clone();
            }
        }

        return new VCardProperty((VCardParameters) parameters.clone(), v);
    }
}
