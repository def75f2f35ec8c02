/*
 * Walks the payload of an application-parameters byte-array header as tag, length and value
 * triplets, one per read() call, keeping its place in pos.
 */
package local.tomas.obex.api;

public class ObexAppParamReader
{
	private final byte[] data;
	private int pos;

	public ObexAppParamReader(ObexHeader hdr)
	{
		// The header must be an ObexByteArrayHeader; any other kind fails this cast.
		this.data = ((ObexByteArrayHeader) hdr).getValue();
		this.pos = 0;
	}

	public ObexAppParam read() throws ObexException
	{
		// Returns null once the payload is used up. For example, the bytes {1, 2, 'a', 'b'} give
		// tag 1 with value "ab", and then null on the next call.
		if (pos >= data.length)
			return null;

		if (data.length < pos + 2)
			throw new ObexException("Incomplete parameter");

		int start = pos;
		pos += (data[pos + 1] & 0xff) + 2;

		if (pos > data.length)
			throw new ObexException("Parameter too short");

		int length = data[start + 1] & 0xff;
		byte[] arr = new byte[length];
		System.arraycopy(data, start + 2, arr, 0, length);
		return new ObexAppParam(data[start] & 0xff, arr);
	}
}
