package local.tomas.vcard;

/**
 * Types of vCard subtypes.
 */
public enum VType {
    /**
     * EVENT and TASK have their own BEGIN/END tokens but share the calendar configuration.
     */
    CONTACT, CALENDAR, EVENT, TASK, NOTE
}
