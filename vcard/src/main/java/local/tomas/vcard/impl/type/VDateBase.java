/*
 * Base for typed values that travel as text. create first strips the transfer encoding through the
 * shared VCardPropertyString and then lets the subclass parse the plain text. serialize runs the
 * other way: the subclass formats the value and the string handler encodes it. findEncoding
 * decides from the formatted text, so subclasses only supply the two conversion methods.
 */
package local.tomas.vcard.impl.type;

import java.text.ParseException;
import java.util.Calendar;

import local.tomas.vcard.VCardException;
import local.tomas.vcard.impl.VCardPropertyImplementation;

/**
 * vCard type class for one-date type.
 * Values are represented as Calendar properties.
 * Charset is only for 'quoted-printable' and 'base64' encodings.
 * 'quoted-printable' and '8-bit' encoding are used for serialization if needed.
 */
public abstract class VDateBase implements VCardPropertyImplementation {

	private static final VCardPropertyString vps = VCardPropertyString.getInstance();
	
    public VDateBase() {
	}

	@Override
	public Class getType() {
		return Calendar.class;
	}


	/**
	 * Receives text already decoded; a ParseException is wrapped into VCardException by create.
	 */
	abstract protected Object createFromString(String str) throws ParseException,VCardException;
	abstract protected String serializeToString(Object obj);

	@Override
	public Object create(String valueString, String charset, String encoding) throws VCardException {
		String str = (String) vps.create(valueString,charset,encoding);
		if (str == null)
			return null;
		
		try{
			return createFromString(str);
		}catch(ParseException e){
			throw new VCardException(e);
		}
	}

	/**
	 * A null value is passed on as null, which the string handler writes as an empty string.
	 */
	@Override
	public String serialize(Object obj,String charset,String encoding) throws VCardException 
	{
		if (obj == null)
			return vps.serialize(null,charset,encoding);
		else
			return vps.serialize(serializeToString(obj),charset,encoding);
	}

	/**
	 * Each value is formatted first, so one value needing quoting makes the whole array
	 * quoted-printable.
	 */
	@Override
	public String findEncoding(Object[] obj) throws VCardException 
	{
		String str[] = new String[obj.length];
		for (int i=0; i<obj.length; i++)
			str[i] = serializeToString(obj[i]);
		return vps.findEncoding(str);
	}

	@Override
	public String findEncoding(Object obj) throws VCardException 
	{
		if (obj == null)
			return null;
		return vps.findEncoding(serializeToString(obj));
	}

}
