package local.tomas.vcard.impl;

import local.tomas.vcard.VCardException;

/**
 * Implementation for the particular VCard type or component.
 */
public interface VCardPropertyImplementation {

    /**
     * Returns the class of the implementation element.
     */
    public Class getType();

    /**
     * Creates a attribute value from its string serialized value.
     *
     * @param value serialized value
     * @param charset charset that is used for serialization of the value.
     * @param encoding encoding that changes the format of the value.
     * @return object representing value of the property.
     */
    public Object create(String value,
            String charset, String encoding) throws VCardException;

    /**
     * Serializes a value to the string representation.
     *
     * @param value object value of the property
     * @param charset charset that is used for serialization of the value.
     * @param encoding encoding for the property.
     *
     * @return string representation of the property
     */
    public String serialize(Object value,
            String charset, String encoding) throws VCardException;

    /**
     * Finds an encoding suitable for all of the given values.
     *
     * @param value array of values to be determine the encoding.
     * @return optimal encoding
     */
    public String findEncoding(Object[] value) throws VCardException;

    /**
     * Finds an encoding suitable for the given value.
     * @param value to be determine the encoding.
     * @return optimal encoding
     */
    public String findEncoding(Object value) throws VCardException;
}
