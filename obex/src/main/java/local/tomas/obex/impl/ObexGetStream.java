/*
 * Runs an OBEX GET on a background thread and pipes the received body data to whoever reads this
 * stream. The first request carries the name header and any extra headers. Each reply must be OK,
 * and its body headers are written to the inner output stream. Any reply that is not final
 * triggers another GET. An exception thrown here is stored by RunnableInputStream and rethrown to
 * the reader.
 */
package local.tomas.obex.impl;

import local.tomas.obex.api.ObexByteArrayHeader;
import local.tomas.obex.api.ObexConnection;
import local.tomas.obex.api.ObexException;
import local.tomas.obex.api.ObexHeader;
import local.tomas.obex.api.ObexHeaderReader;
import local.tomas.obex.api.ObexOpcode;
import local.tomas.obex.api.ObexPacket;
import local.tomas.obex.api.ObexPacketBuilder;
import local.tomas.obex.api.ObexResponse;
import local.tomas.obex.api.ObexUnicodeHeader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * OBEX Get stream implementation
 */
public class ObexGetStream extends RunnableInputStream {
	private static final Log log = LogFactory.getLog(ObexGetStream.class);
	
	/** OBEX connection */
	private ObexConnection conn;
	/** Name of file being fetched */
	private String name;
	/** Optional array of headers to add to the first get packet */
	private ObexHeader[] headers;

	/**
	 * Only stores the arguments; nothing is sent until start() runs this class's run method on its
	 * own thread.
	 */
	public ObexGetStream(ObexConnection conn, String name, ObexHeader[] headers) {
		this.conn = conn;
		this.name = name;
		this.headers = headers;
	}

	@Override
	protected void run() throws Exception {
		ObexPacketBuilder builder = conn.createPacketBuilder(ObexOpcode.GET | ObexOpcode.FINAL);
		builder.addHeader(new ObexUnicodeHeader(ObexHeader.NAME, name));
		if (headers != null) {
			for (ObexHeader hdr : headers) {
				builder.addHeader(hdr);
			}
		}

		while (true) {
			// getPacket writes the real length into bytes 1 and 2 from the buffer size, so headers
			// can be added freely beforehand.
			conn.send(builder.getPacket());
			ObexPacket packet = conn.receive();
			if (!ObexResponse.isOk(packet.getCode())) {
				String msg = "get failed with code " +
						ObexResponse.format(packet.getCode());
				log.error(msg);
				throw new ObexException(msg);
			}
			ObexHeaderReader hr = new ObexHeaderReader(packet.getReader());
			ObexHeader hdr;
			while ((hdr = hr.getHeader()) != null) {
				// Only the body headers are data; all other headers are read and dropped.
				if (hdr instanceof ObexByteArrayHeader && hdr.isBody()) {
					getOutputStream().write(((ObexByteArrayHeader)hdr).getValue());
				}
			}
	
			if (ObexResponse.isFinal(packet.getCode())) {
				break;
			}
			// Follow-up requests get no name or extra headers from this method.
			builder = conn.createPacketBuilder(ObexOpcode.GET | ObexOpcode.FINAL);
		}
	}
	
}
