package local.tomas.obex.impl;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import local.tomas.obex.api.ObexException;
import local.tomas.obex.api.ObexPacket;
import local.tomas.obex.api.ObexPacketBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An input packet handler takes care of incoming packet data and
 * is reponsible for reconstructing whole OBEX packets
 */
public class InputPacketHandler {
	private static final Log log = LogFactory.getLog(InputPacketHandler.class);
		
	/** Raw packet data builder */
	private ObexPacketBuilder packetBuilder = null;

	/** Complete packets queue */
	private final BlockingQueue<ObexPacket> queue = new LinkedBlockingQueue<ObexPacket>();
	
	/**
	 * Pass input data to the handler.
	 * 
	 * @param data Byte array
	 * @param start Index into byte array
	 * @param length Number of bytes
	 * @throws ObexException on error
	 */
	public void putData(byte[] data, int start, int length) throws ObexException {
		// Chunks must be appended in order to the same builder, so concurrent callers are
		// serialized.
		synchronized (this) {
			try {
				// One call may hold the end of one packet and the start of the next. The loop runs
				// until every byte is consumed, starting a fresh builder after each complete
				// packet.
				while (length > 0) {
					if (packetBuilder == null) {
						packetBuilder = new ObexPacketBuilder();
					}
					int n = packetBuilder.putLimitedBytes(data, start, length);
					if (packetBuilder.packetComplete()) {
						ObexPacket packet = packetBuilder.getPacket(); 
						
						// add packet to the queue of incoming packets
						if (log.isDebugEnabled()) {
							log.debug("received: " + packet);
						}
						// The queue has no capacity bound given, so offer does not block here.
						queue.offer(packet);
						packetBuilder = null;
					}
					length -= n;
					start += n;
				}
			} catch (IOException e) {
				throw new ObexException(e);
			}				
		}
	}
	
	/**
	 * Get the next complete incoming OBEX packet.
	 * 
	 * @return Packet instance
	 * @throws ObexException on error
	 */
	public ObexPacket receivePacket() throws ObexException {
		try {
			// Blocks until a packet arrives; an interrupt becomes an ObexException.
			return queue.take();
		} catch (InterruptedException e) {
			throw new ObexException(e);
		}
	}
}
