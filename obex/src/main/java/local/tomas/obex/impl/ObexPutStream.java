package local.tomas.obex.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import local.tomas.obex.api.ObexByteArrayHeader;
import local.tomas.obex.api.ObexConnection;
import local.tomas.obex.api.ObexException;
import local.tomas.obex.api.ObexHeader;
import local.tomas.obex.api.ObexOpcode;
import local.tomas.obex.api.ObexPacket;
import local.tomas.obex.api.ObexPacketBuilder;
import local.tomas.obex.api.ObexResponse;
import local.tomas.obex.api.ObexUnicodeHeader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * OBEX put stream implementation
 */
public class ObexPutStream extends RunnableOutputStream {
	private static final Log log = LogFactory.getLog(ObexPutStream.class);
	
	/**
	 * Helper class to convert an incoming data stream (using OutputStream interface) into 
	 * chunks for OBEX put operation.
	 */
	private class ChunkEater extends OutputStream {
		/** Current packet builder */
		private ObexPacketBuilder builder;
		/** Maximum amount of data to be sent in each packet */
		private int maxLength;
		/** Buffer for a chunk */
		private byte[] buffer;
		/** Start index into underlying buffer */
		private int start;
		
		/**
		 * Create new chunk eater.
		 * @throws ObexException On error
		 */
		public ChunkEater() throws ObexException {
			// create a new packet builder
			builder = ObexPutStream.this.conn.createPacketBuilder(ObexOpcode.PUT);
			
			// add name header
			builder.addHeader(new ObexUnicodeHeader(ObexHeader.NAME, name));

			// add optional headers
			if (headers != null) {
				for (ObexHeader hdr : headers) {
					builder.addHeader(hdr);
				}
			}
			// Sizing waits until all headers are added, so the first chunk is smaller by the room
			// they take.
			reset();
		}

		/**
		 * Re-create all buffers and reset indexes.
		 */
		private void reset() {
			// Body room is the packet size minus what the builder holds, minus 3 for the body
			// header's own prefix. For example, a packet size of 255 with 40 bytes already built
			// leaves 212.
			maxLength = conn.getPacketSize()-builder.getCurrentLength()-ObexByteArrayHeader.HEADER_SIZE;
			buffer = new byte[maxLength];
			start = 0;
		}
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			try {
				while (len > 0) {
					// A full buffer is sent only when more data arrives. So the last chunk always
					// stays for close, which sends it with the end-of-body header and the final
					// bit.
					if (start >= maxLength) {
						builder.addHeader(new ObexByteArrayHeader(ObexHeader.BODY_CHUNK, buffer, 0, start));
						sendPacket();
						// Only the first builder holds the name and extra headers; later builders
						// are bare.
						builder = conn.createPacketBuilder(ObexOpcode.PUT);
						reset();
					}
					int length = maxLength-start;
					if (length > len) {
						length = len;
					}
					System.arraycopy(b, off, buffer, start, length);
					off += length;
					len -= length;
					start += length;
				}
			} catch (ObexException ex) {
				// OutputStream methods may only throw IOException, so the ObexException is wrapped
				// with its cause kept.
				IOException io = new IOException(ex.getMessage());
				io.initCause(ex);
				throw io;
			}
		}

		/**
		 * Send current packet.
		 * @throws ObexException on error
		 * @throws IOException on error
		 */
		private void sendPacket() throws ObexException, IOException {
			conn.send(builder.getPacket());
			ObexPacket packet = conn.receive();
			// Any non-OK reply stops the transfer; intermediate replies are checked only for
			// success.
			if (!ObexResponse.isOk(packet.getCode())) {
				String msg = "put failed with code " +
					ObexResponse.format(packet.getCode());
				log.error(msg);
				throw new IOException(msg);					
			}			
		}

		@Override
		public void write(int b) throws IOException {
			byte[] data = new byte[1];
			data[0] = (byte)b;
			write(data, 0, 1);
		}
		
		@Override
		public void close() throws IOException {
			try {
				// This is sent even when start is 0, so an empty stream still produces one final
				// packet.
				builder.addHeader(new ObexByteArrayHeader(ObexHeader.BODY_END, buffer, 0, start));
				builder.setFinal(true);
				sendPacket();
			} catch (ObexException ex) {
				IOException io = new IOException(ex.getMessage());
				io.initCause(ex);
				throw io;
			}
		}

		@Override
		public void flush() throws IOException {
		}
		
	}

	/** OBEX connection */
	private ObexConnection conn;
	/** Name of file being sent */
	private String name;
	/** Optional array of headers to add to the first put packet */
	private ObexHeader[] headers;
	
	/**
	 * Constructor for OBEX put stream.
	 * @param conn Connection
	 * @param name File name (written as name header)
	 * @param headers Optional array of headers to send in the first packet
	 */
	public ObexPutStream(ObexConnection conn, String name, ObexHeader[] headers) {
		this.conn = conn;
		this.name = name;
		this.headers = headers;
	}
	
	@Override
	protected void run() throws Exception {
		ChunkEater out = new ChunkEater();
		InputStream in = getInputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Copies until end of stream, which comes only when the writer closes its side of the
		// pipe.
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		// close sends the last chunk; without it the server never gets a final packet.
		out.close();
	}

}
