/*
 * Converts property text to String values and back, handling BASE64 and quoted-printable transfer
 * encodings. On input, create decodes according to the encoding the caller gives. On output,
 * findEncoding picks quoted-printable when a value is long or has control or non-ASCII characters,
 * and serialize then encodes it with soft line breaks. Codecs are shared statically: a default
 * ISO-8859-1 one and a per-charset cache.
 */
package local.tomas.vcard.impl.type;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import local.tomas.vcard.VCardException;
import local.tomas.vcard.impl.VCardPropertyImplementation;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.QuotedPrintableCodec;

/**
 * vCard type class for all property types accepting a simple human-friendly string.
 * These types accept plain strings or string arrays and allow for their encoding.
 */
public class VCardPropertyString implements VCardPropertyImplementation {

	private static final QuotedPrintableCodec codec = new QuotedPrintableCodec("ISO-8859-1");
	/**
	 * Filled lazily by getCodec, so serialize builds one codec per charset name and reuses it
	 * afterwards.
	 */
	private static final Map<String,QuotedPrintableCodec> codecCache = new HashMap<String,QuotedPrintableCodec>();
	
	private static VCardPropertyString _instance;

	/**
	 * Lazily created single instance; VDateBase uses it to decode and encode the text of its
	 * values.
	 */
	public static VCardPropertyString getInstance()
	{
		if (_instance == null)
			_instance = new VCardPropertyString();
		return _instance;
	}
	
	/**
	 * A null charset gives the ISO-8859-1 default; any other name is looked up and created on its
	 * first use.
	 */
	private static QuotedPrintableCodec getCodec(String charset)
	{
		if (charset == null)
			return codec;
		
		QuotedPrintableCodec c = codecCache.get(charset);
		if (c == null)
		{
			c = new QuotedPrintableCodec(charset);
			codecCache.put(charset, c);
		}
		return c;
	}
	
	@Override
	public Class getType() {
		return String.class;
	}

	/**
	 * A null value gives null. No encoding, or exactly "8BIT", returns the text unchanged. BASE64
	 * and QUOTED-PRINTABLE match in any case, and codec errors are wrapped in VCardException. Any
	 * other encoding name also throws.
	 */
	@Override
	public Object create(String valueString, String charset, String encoding) throws VCardException 
	{
		if (valueString == null)
			return null;
		
		if (encoding == null || "8BIT".equals(encoding))
			return valueString;
		
		try {
			if ("BASE64".equalsIgnoreCase(encoding))
			{
				byte[] bytes = (charset == null) ? valueString.getBytes() : valueString.getBytes(charset);
				return new String(Base64.decodeBase64(bytes));
			}
			else if ("QUOTED-PRINTABLE".equalsIgnoreCase(encoding))
			{
				QuotedPrintableCodec codec;
				if (charset == null)
					codec = VCardPropertyString.codec;
				else
					codec = new QuotedPrintableCodec(charset);
				try {
					return codec.decode(valueString);
				} catch (DecoderException e) {
					throw new VCardException(e);
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new VCardException(e);
		}
		throw new VCardException("Unknown encoding "+encoding);
	}

	/**
	 * True for text over 60 chars or with any char below 0x20 or above 0x7F. For example, 'é'
	 * (0xE9) has bits outside 0x7F, so "Café" must be quoted.
	 */
	private boolean mustQuote(String str)
	{
		if (str == null)
			return false;
		else if (str.length() > 60)
			return true;
		else {
			for (int i=0; i<str.length(); i++)
			{
				char ch = str.charAt(i);
				if((ch < 0x20) || (ch & ~0x7F) != 0)
					return true;
			}
			return false;
		}
	}

	/**
	 * Splits on CRLF and encodes each line separately. A string made only of CRLFs splits into no
	 * parts, so a single empty line stands in for it.
	 */
	private String encodeMultiline(String str,QuotedPrintableCodec codec) throws EncoderException
	{
		StringBuffer sb = new StringBuffer();
		
		if (str == null)
			str = "";
			
		String[] lines = str.split("\r\n");
		if (lines.length == 0)
			lines = new String[] { "" };
		
		encodeSingleLine(lines[0],sb,codec);
		for (int i=1; i<lines.length; i++)
		{
			// The line break itself is encoded (as =0D=0A) and followed by a soft break, so the
			// value keeps its break when decoded.
			sb.append(codec.encode("\r\n")).append("=\r\n");
			encodeSingleLine(lines[i],sb,codec);
		}
		return sb.toString();
	}

	/**
	 * The first chunk is 60 chars and later chunks are 80, each but the last followed by a soft
	 * break. For 200 chars this gives 0-60 and 60-140; the loop stops at 140 because 220 is not
	 * below 200, leaving 140-200 as the last chunk.
	 */
	private void encodeSingleLine(String str, StringBuffer sb, QuotedPrintableCodec codec) throws EncoderException
	{
		if (str.length() <= 60)
			sb.append(codec.encode(str));
		else {
			sb.append(codec.encode(str.substring(0,60))+"=\r\n");
			int i;
			for (i=60; i+80<str.length(); i+=80)
				sb.append(codec.encode(str.substring(i,i+80))+"=\r\n");
			sb.append(codec.encode(str.substring(i)));
		}
	}
	
	@Override
	public String findEncoding(Object obj) throws VCardException 
	{
		if (obj == null)
			return null;
		String str = (String) obj;
		return mustQuote(str) ? "QUOTED-PRINTABLE" : null;
	}

	/**
	 * Null is written as an empty string. Only exact-case "QUOTED-PRINTABLE" gets the cached codec
	 * and line wrapping; other encodings return the text unchanged.
	 */
	@Override
	public String serialize(Object obj,String charset,String encoding) throws VCardException
	{
		if (obj == null)
			obj = "";
		
		if ("QUOTED-PRINTABLE".equals(encoding))
		{
			try {
				QuotedPrintableCodec codec = getCodec(charset);
				return encodeMultiline((String)obj,codec);
			} catch (EncoderException e) {
				throw new VCardException(e);
			}
		}
		else if ("BASE64".equals(encoding))
			return new String(Base64.encodeBase64(((String)obj).getBytes()));
		else
			return (String) obj;
	}

	/**
	 * The first element that needs quoting makes the whole array quoted-printable.
	 */
	@Override
	public String findEncoding(Object[] objs) throws VCardException 
	{
		for (Object obj : objs)
		{
			String str = (String) obj;
			if (mustQuote(str))
				return "QUOTED-PRINTABLE";
		}
		return null;
	}
}
