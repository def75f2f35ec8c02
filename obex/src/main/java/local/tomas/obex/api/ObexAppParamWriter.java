/*
 * Gathers application parameters as tag, length and value bytes, then wraps them in one
 * APP_PARAMETERS header.
 */
package local.tomas.obex.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ObexAppParamWriter
{
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public void write(ObexAppParam param) throws ObexException
	{
		try
		{
			// The tag and the length each take one byte, the low eight bits of the int.
			buffer.write(param.getTag());
			buffer.write(param.getLength());
			buffer.write(param.getValue());
		}
		catch (IOException ex)
		{
			throw new ObexException(ex);
		}
	}

	public ObexHeader buildHeader()
	{
		ObexHeader hdr = new ObexByteArrayHeader(
			ObexHeader.APP_PARAMETERS, buffer.toByteArray());
		// Resets the buffer so the next header starts empty.
		buffer = new ByteArrayOutputStream();
		return hdr;
	}
}
