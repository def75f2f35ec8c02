/*
 * Runs an OBEX client session over a Transport. connect() sends CONNECT, agrees on the packet size
 * and records any connection id; every get and put method calls it first, because it does nothing
 * once connected. Each operation then sends request packets and takes replies through receive(),
 * which draws whole packets from the handler that the transport listener fills. packetSize, connId
 * and connected are shared by every operation, and the transport and connect target must be set
 * before connect().
 */
package local.tomas.obex.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import local.tomas.obex.impl.InputPacketHandler;
import local.tomas.obex.impl.ObexGetStream;
import local.tomas.obex.impl.ObexPutStream;
import local.tomas.obex.transport.Transport;
import local.tomas.obex.transport.TransportListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * OBEX Connection. An OBEX connection operates over a transport.
 *
 * The TransportListener.dataAvailable() method feeds received data to the
 * InputPacketHandler, which manages incoming packets.
 * The inputPacketHandler.receivePacket() method returns a packet that
 * was assembled from the received data.
 *
 */
public class ObexConnection
{
	private static final Log log = LogFactory.getLog(ObexConnection.class);

	/**
	 * Version byte sent in CONNECT; the version byte in the server's reply is read and ignored.
	 */
	private final static int VERSION = 0x10;

	private Transport transport = null;
	private InputPacketHandler inputPacketHandler = new InputPacketHandler();
	/**
	 * Starts at 2048 and can only shrink, at connect time. It sizes the listener's read buffer and
	 * the body chunks that put() sends.
	 */
	private int packetSize;
	private int flags;
	private boolean connected = false;
	/**
	 * Stays null when the server sent no CONNECTION_ID header; disconnect adds the header only
	 * when this is non-null.
	 */
	private Integer connId;
	private String connectTarget = null;

	/**
	 * Added in connect() and removed only after a successful disconnect().
	 */
	private TransportListener transportListener = new TransportListener()
	{
		public void dataAvailable(Transport transport) throws ObexException
		{
			// The buffer is sized from packetSize at each call, and the loop drains every
			// available byte in chunks of up to that size.
			byte buffer[] = new byte[packetSize];
			while (transport.available() > 0)
			{
				int length = transport.receive(buffer, 0, buffer.length);
				inputPacketHandler.putData(buffer, 0, length);
			}
		}
	};

	public ObexConnection(Transport transport)
	{
		this();
		this.transport = transport;
	}

	public ObexConnection()
	{
		packetSize = 2048;
	}

	public Transport getTransport()
	{
		return transport;
	}

	public void setTransport(Transport transport)
	{
		// Fails even when the transport was given to the constructor.
		if (this.transport != null)
			throw new IllegalStateException("transport can be set only once");

		this.transport = transport;
	}

	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * Ends the session when connected and closes the transport.
	 */
	public void close()
	{
		// A failed disconnect is only logged, so the transport is still closed.
		try
		{
			disconnect();
		}
		catch (ObexException e)
		{
			log.warn(e.getMessage(), e);
		}
		transport.close();
	}

	public void send(ObexPacket packet) throws ObexException
	{
		byte[] data = packet.getData();
		// Sends only the length declared in the packet header, not the whole array.
		transport.send(data, 0, packet.getLength());
		if (log.isDebugEnabled())
			log.debug("sent: " + packet);
	}

	public ObexPacket receive() throws ObexException
	{
		return inputPacketHandler.receivePacket();
	}

	/**
	 * Returns the connect target.
	 *
	 * @return the connect target
	 */
	public String getConnectTarget()
	{
		return connectTarget;
	}

	/**
	 * Set Obex connect target. This must be set before invoking connect().
	 *
	 * @param connectTarget the connect target
	 */
	public void setConnectTarget(String connectTarget)
	{
		this.connectTarget = connectTarget;
	}

	/**
	 * Connect to OBEX server.
	 *
	 * @throws ObexException
	 */
	public void connect() throws ObexException
	{
		if (connected)
			return;

		// Registered before the request goes out, so the reply's bytes reach the packet handler.
		transport.addListener(transportListener);

		try
		{
			// CONNECT body: version, flags, then our largest receivable packet size, followed by
			// an optional zero-terminated TARGET header.
			ObexPacketBuilder builder = new ObexPacketBuilder(ObexOpcode.CONNECT);
			builder.putByte(VERSION);
			builder.putByte(0); // flags
			builder.putShort(packetSize); // max receive packet size
			if (connectTarget != null)
				builder.addHeader(new ObexByteArrayHeader(ObexHeader.TARGET, connectTarget));
			send(builder.getPacket());

			ObexPacket packet = receive();
			// On failure connected stays false, so a later call tries again.
			if (!ObexResponse.isFinalOk(packet.getCode()))
			{
				log.info("connect failed");
				throw new ObexException("Connect failed");
			}

			// The reply mirrors the request. We keep the smaller packet size: offering 2048
			// against a server's 1024 gives 1024, and against 4096 it stays 2048.
			ObexPacketReader reader = packet.getReader();
			reader.getByte(); // version
			flags = reader.getByte();
			int len = reader.getShort();
			if (len < packetSize)
				packetSize = len;

			// Cleared first so a reply without the header leaves no old id; if there are several,
			// the last CONNECTION_ID header wins.
			connId = null;
			ObexHeader hdr;
			ObexHeaderReader hr = new ObexHeaderReader(reader);
			while ((hdr = hr.getHeader()) != null)
			{
				if (hdr.getId() == ObexHeader.CONNECTION_ID)
					connId = ((ObexIntHeader) hdr).getValue();
			}

			connected = true;

			log.debug("connected");
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
			throw new ObexException(e);
		}
	}

	public void disconnect() throws ObexException
	{
		if (!connected)
			return;

		ObexPacketBuilder builder = new ObexPacketBuilder(ObexOpcode.DISCONNECT);
		if (connId != null)
			builder.addHeader(new ObexIntHeader(ObexHeader.CONNECTION_ID, connId));
		ObexPacket packet = builder.getPacket();

		send(packet);

		packet = receive();
		// On failure this throws before the listener is removed, and connected stays true.
		if (!ObexResponse.isFinalOk(packet.getCode()))
		{
			log.info("disconnect failed");
			throw new ObexException("Disconnect failed");
		}
		transport.removeListener(transportListener);
		connected = false;

		log.debug("disconnected");
	}

	public int getFlags()
	{
		return flags;
	}

	public int getPacketSize()
	{
		return packetSize;
	}

	public ObexPacketBuilder createPacketBuilder(int code) throws ObexException
	{
		// Every request made this way carries the negotiated connection id, which may be null.
		return new ObexPacketBuilder(code, connId);
	}

	/**
	 * Runs a GET with TYPE "x-obex/capability" and keeps sending follow-up GET packets until a
	 * final response, appending body bytes from each reply.
	 */
	public String getCapabilityObject() throws ObexException
	{
		connect();
		ByteArrayOutputStream bb = new ByteArrayOutputStream();
		ObexPacketBuilder builder = createPacketBuilder(ObexOpcode.GET | ObexOpcode.FINAL);
		builder.addHeader(new ObexByteArrayHeader(ObexHeader.TYPE, "x-obex/capability"));
		while (true)
		{
			send(builder.getPacket());

			ObexPacket packet = receive();
			// Any response that isOk accepts keeps the loop going; only a final code ends it.
			if (!ObexResponse.isOk(packet.getCode()))
			{
				String msg = "capability failed with code " + ObexResponse.format(packet.getCode());
				log.error(msg);
				throw new ObexException(msg);
			}
			ObexHeaderReader hr = new ObexHeaderReader(packet.getReader());
			ObexHeader hdr;
			while ((hdr = hr.getHeader()) != null)
			{
				if (hdr instanceof ObexByteArrayHeader && hdr.isBody())
				{
					byte[] value = ((ObexByteArrayHeader) hdr).getValue();
					bb.write(value, 0, value.length);
				}
			}
			// The body is decoded once, so a character split across packets stays whole.
			if (ObexResponse.isFinal(packet.getCode()))
				return new String(bb.toByteArray(), StandardCharsets.UTF_8);
			// Follow-up requests carry only the connection id, not the TYPE header.
			builder = new ObexPacketBuilder(ObexOpcode.GET | ObexOpcode.FINAL, connId);
		}
	}

	/**
	 * Returns the concatenated raw body bytes of a GET, sending follow-up requests until the
	 * server answers with a final code.
	 */
	public byte[] get(String name, ObexHeader[] headers) throws ObexException
	{
		connect();
		ByteArrayOutputStream bb = new ByteArrayOutputStream();
		ObexPacketBuilder builder = createPacketBuilder(ObexOpcode.GET | ObexOpcode.FINAL);
		// The name and extra headers go only in the first request; follow-up requests omit them.
		builder.addHeader(new ObexUnicodeHeader(ObexHeader.NAME, name));
		if (headers != null)
		{
			for (ObexHeader hdr : headers)
				builder.addHeader(hdr);
		}
		while (true)
		{
			send(builder.getPacket());

			ObexPacket packet = receive();
			if (!ObexResponse.isOk(packet.getCode()))
			{
				String msg = "get failed with code " + ObexResponse.format(packet.getCode());
				log.error(msg);
				throw new ObexException(msg);
			}
			ObexHeaderReader hr = new ObexHeaderReader(packet.getReader());
			ObexHeader hdr;
			while ((hdr = hr.getHeader()) != null)
			{
				// Body headers are appended in arrival order; other headers are not data.
				if (hdr instanceof ObexByteArrayHeader && hdr.isBody())
				{
					try
					{
						bb.write(((ObexByteArrayHeader) hdr).getValue());
					}
					catch (IOException e)
					{
						throw new ObexException(e);
					}
				}
			}
			if (ObexResponse.isFinal(packet.getCode()))
				return bb.toByteArray();

			builder = createPacketBuilder(ObexOpcode.GET | ObexOpcode.FINAL);
		}
	}

	/**
	 * Same loop as get(), but the body is decoded with charsetName. An unknown charset name raises
	 * an IOException, which is rethrown as ObexException.
	 */
	public String getString(String name, String charsetName, ObexHeader[] headers) throws ObexException
	{
		connect();
		ByteArrayOutputStream bb = new ByteArrayOutputStream();
		ObexPacketBuilder builder = createPacketBuilder(ObexOpcode.GET | ObexOpcode.FINAL);
		builder.addHeader(new ObexUnicodeHeader(ObexHeader.NAME, name));
		if (headers != null)
		{
			for (ObexHeader hdr : headers)
				builder.addHeader(hdr);
		}
		while (true)
		{
			send(builder.getPacket());

			ObexPacket packet = receive();
			if (!ObexResponse.isOk(packet.getCode()))
			{
				String msg = "get failed with code " + ObexResponse.format(packet.getCode());
				log.error(msg);
				throw new ObexException(msg);
			}
			ObexHeaderReader hr = new ObexHeaderReader(packet.getReader());
			ObexHeader hdr;
			try
			{
				while ((hdr = hr.getHeader()) != null)
				{
					// Body headers are gathered and decoded once with charsetName at the end; a
					// Unicode body header is added in arrival order, encoded with the same charset.
					// Other headers are not data.
					if (hdr instanceof ObexByteArrayHeader && hdr.isBody())
						bb.write(((ObexByteArrayHeader) hdr).getValue());
					else if (hdr instanceof ObexUnicodeHeader && hdr.isBody())
						bb.write(((ObexUnicodeHeader) hdr).getValue().getBytes(charsetName));
				}
				// The check sits inside the try because decoding with the charset can throw.
				if (ObexResponse.isFinal(packet.getCode()))
					return new String(bb.toByteArray(), charsetName);
			}
			catch (IOException e)
			{
				throw new ObexException(e);
			}
			builder = createPacketBuilder(ObexOpcode.GET | ObexOpcode.FINAL);
		}
	}

	/**
	 * One request and one response with no continuation. The last body or time header wins, and
	 * the result is null if there is none.
	 */
	public Date getTime(String name, ObexHeader[] headers) throws ObexException
	{
		connect();
		ObexPacketBuilder builder = createPacketBuilder(ObexOpcode.GET | ObexOpcode.FINAL);
		builder.addHeader(new ObexUnicodeHeader(ObexHeader.NAME, name));
		if (headers != null)
		{
			for (ObexHeader hdr : headers)
				builder.addHeader(hdr);
		}
		send(builder.getPacket());

		ObexPacket packet = receive();
		if (!ObexResponse.isOk(packet.getCode()))
		{
			String msg = "get failed with code " + ObexResponse.format(packet.getCode());
			log.error(msg);
			throw new ObexException(msg);
		}
		ObexHeader hdr;
		Date time = null;
		ObexHeaderReader hr = new ObexHeaderReader(packet.getReader());
		while ((hdr = hr.getHeader()) != null)
		{
			// A byte-array header is parsed as time text; an int header is read as seconds since
			// the epoch.
			if (hdr instanceof ObexByteArrayHeader && (hdr.isBody() || hdr.getId() == ObexHeader.TIME))
				time = ((ObexByteArrayHeader) hdr).getValueAsTime();
			else if (hdr instanceof ObexIntHeader && hdr.getId() == ObexHeader.TIME)
				time = ((ObexIntHeader) hdr).getValueAsTime();
		}
		return time;
	}

	/**
	 * Sends data in PUT packets, each holding as much of the range as fits in packetSize. Headers
	 * from every response are collected in order and returned.
	 */
	public List<ObexHeader> put(String name, ObexHeader[] headers, byte[] data, int start, int length)
		throws ObexException
	{
		connect();

		List<ObexHeader> result = new ArrayList<ObexHeader>();

		ObexPacketBuilder builder = createPacketBuilder(ObexOpcode.PUT);
		builder.addHeader(new ObexUnicodeHeader(ObexHeader.NAME, name));
		if (headers != null)
		{
			for (ObexHeader hdr : headers)
				builder.addHeader(hdr);
		}

		while (true)
		{
			// Room left for the body after the headers already in the builder and the body
			// header's own 3 bytes. For example, packetSize 2048 with 100 bytes used leaves 1945.
			int maxLength = packetSize - builder.getCurrentLength() -
				ObexByteArrayHeader.HEADER_SIZE;
			int code = ObexHeader.BODY_CHUNK;
			// When the rest fits, this packet is the last one: the final bit is set and BODY_END
			// is used. Empty data therefore sends one final packet with an empty BODY_END.
			if (length <= maxLength)
			{
				builder.setFinal(true);
				code = ObexHeader.BODY_END;
				maxLength = length;
			}
			builder.addHeader(new ObexByteArrayHeader(code, data, start, maxLength));

			send(builder.getPacket());

			ObexPacket packet = receive();
			if (!ObexResponse.isOk(packet.getCode()))
			{
				String msg = "put failed with code " + ObexResponse.format(packet.getCode());
				log.error(msg);
				throw new ObexException(msg);
			}

			ObexHeader hdr;
			ObexHeaderReader hr = new ObexHeaderReader(packet.getReader());
			while ((hdr = hr.getHeader()) != null)
				result.add(hdr);

			length -= maxLength;
			start += maxLength;
			if (length <= 0)
				break;
			// Later packets carry only the connection id and the next chunk, not the name or the
			// extra headers.
			builder = createPacketBuilder(ObexOpcode.PUT);
		}

		return result;
	}

	public List<ObexHeader> put(String name, ObexHeader[] headers, byte[] data)
		throws ObexException
	{
		return put(name, headers, data, 0, data.length);
	}

	public List<ObexHeader> put(String name, ObexHeader[] headers, String data, String charsetName)
		throws ObexException
	{
		try
		{
			// An unsupported charset name is rethrown as ObexException.
			return put(name, headers, data.getBytes(charsetName));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new ObexException(e);
		}
	}

	/**
	 * Open input stream for GET operation. Headers are sent
	 * to the OBEX server.
	 *
	 * @param headers request headers to be sent to OBEX server
	 * @return input stream for reading the response
	 */
	public InputStream openInputStream(String name, ObexHeader[] headers) throws ObexException
	{
		// An IOException from starting the stream is rethrown as ObexException, as it is in
		// openOutputStream.
		connect();

		try
		{
			ObexGetStream stream = new ObexGetStream(this, name, headers);
			stream.start();
			return stream;
		}
		catch (IOException ex)
		{
			throw new ObexException(ex);
		}
	}

	/**
	 * Open output stream for PUT operation. Headers are sent
	 * to the OBEX server.
	 *
	 * @param name object name
	 * @param headers request headers
	 * @return output stream for writing data
	 * @throws ObexException
	 */
	public OutputStream openOutputStream(String name, ObexHeader[] headers) throws ObexException
	{
		connect();

		try
		{
			ObexPutStream stream = new ObexPutStream(this, name, headers);
			stream.start();
			return stream;
		}
		catch (IOException ex)
		{
			throw new ObexException(ex);
		}
	}
}
