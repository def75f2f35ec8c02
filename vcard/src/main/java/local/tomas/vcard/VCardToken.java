package local.tomas.vcard;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants only; the private constructor prevents instances.
 */
public abstract class VCardToken {

    private VCardToken() {
    }

    private static Map<VType, String> tokenSuffix = new HashMap<VType, String>();

    /* token for separator between parts of group.property entities */
    public static final char GROUP_DELIMITER = '.';

    /* token for separator between value and the parameter list */
    public static final char VALUE_DELIMITER = ':';

    /* token for separator between parameters */
    public static final char PARAMETER_DELIMITER = ';';

    /*
     * token for separator between parts of values taken from the same
     * structured value
     */
    public static final char STRUCTURE_DELIMITER = ';';

    /**
     * Separates the items of a list value.
     */
    public static final char ITEM_DELIMITER = ',';

    static {
        // Every VType must have an entry here, or the tokens would read BEGIN:null.
        tokenSuffix.put(VType.CONTACT, "VCARD");
        tokenSuffix.put(VType.CALENDAR, "VCALENDAR");
        tokenSuffix.put(VType.EVENT, "VEVENT");
        tokenSuffix.put(VType.TASK, "VTODO");
        tokenSuffix.put(VType.NOTE, "VNOTE");
    }

    public static final String beginToken(VType type) {
        // Example: CONTACT gives BEGIN:VCARD, and TASK gives BEGIN:VTODO.
        return "BEGIN:" + tokenSuffix.get(type);
    }

    public static final String endToken(VType type) {
        return "END:" + tokenSuffix.get(type);
    }
}
