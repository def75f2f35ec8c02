package local.tomas.vcard.impl.type;

import local.tomas.vcard.impl.VCardPropertyImplementation;

/**
 * vCard type class for the FN property.
 * The plain string handling is inherited from VCardPropertyString.
 */
public class FN extends VCardPropertyString implements VCardPropertyImplementation {
}
