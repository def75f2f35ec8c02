/*
 * A map from component name to value, used as the value of a structured property.
 */
package local.tomas.vcard;

import java.util.HashMap;
import java.util.Map;

public class VCardStructuredValue extends HashMap<String, Object> implements Cloneable {

    private static final long serialVersionUID = 1l;

    public VCardStructuredValue() {
    }

    public VCardStructuredValue(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * The copy holds the same values, except that each object array gets a new array with the same
     * elements, so replacing an element in the copy's array leaves the original untouched; all
     * other values stay shared.
     */
    @Override
    public Object clone() {
        VCardStructuredValue result = new VCardStructuredValue(size());

        for (Map.Entry<String, Object> e : this.entrySet()) {
            Object obj = e.getValue();

            if (obj != null) {
                if (obj.getClass().isArray()) {
                    Object[] arr = (Object[]) obj;
                    Object[] copy = new Object[arr.length];
                    System.arraycopy(arr, 0, copy, 0, arr.length);
                    obj = copy;
                }
            }

            result.put(e.getKey(), obj);
        }

        return result;
    }
}
