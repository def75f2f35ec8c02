package local.tomas.obex.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Helper class that takes care of mechanics related to running stuff in threads
 * where the output is read as an input stream
 */
public abstract class RunnableInputStream extends InputStream {
	/** Exception throw while running code in thread */
	private Throwable throwable = null;
	/** Inner input stream */
	private final PipedInputStream inputStream = new PipedInputStream(); 
	/** Inner output stream */
	private final PipedOutputStream outputStream = new PipedOutputStream(); 

	/**
	 * Protected constructor
	 */
	protected RunnableInputStream() {	
	}
	
	/**
	 * Check for exceptions thrown in the thread. Throw an IO exception
	 * if there was an exception
	 * 
	 * @throws IOException Exception caught in thread
	 */
	private void checkException() throws IOException {
		synchronized (this) {
			if (throwable != null) {
				IOException e = new IOException(throwable.getMessage());
				e.initCause(throwable);
				throw e;
			}
		}
	}

	@Override
	public int read() throws IOException {
		// Checked before and after the read. A failure already known is reported at once. A
		// failure that happens while the read is blocked is reported in place of the -1 the closed
		// pipe then returns.
		checkException();
		int rc = inputStream.read();
		checkException();
		return rc;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkException();
		int rc = inputStream.read(b, off, len);
		checkException();
		return rc;
	}

	@Override
	public int available() throws IOException {
		checkException();
		int rc = inputStream.available();
		checkException();
		return rc;
	}

	@Override
	public void close() throws IOException {
		checkException();
		inputStream.close();
		checkException();
	}

	@Override
	public synchronized void mark(int readlimit) {
		inputStream.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return inputStream.markSupported();
	}

	@Override
	public synchronized void reset() throws IOException {
		checkException();
		inputStream.reset();
		checkException();
	}

	@Override
	public long skip(long n) throws IOException {
		checkException();
        long rc = inputStream.skip(n);
		checkException();
        return rc;
	}

	/**
	 * Get the output stream where code runs (use this in the run method to
	 * write data to the output side of this input stream).
	 * 
	 * @return Inner output stream
	 */
	protected final OutputStream getOutputStream() {
		return outputStream;
	}
	
	/**
	 * Main method to be implemented by subclasses. It runs in a separate
	 * thread; the output stream is closed when it returns.
	 */
	protected abstract void run() throws Exception;
	
	/**
	 * Open the output stream and start execution of inner code
	 * in separate thread.
	 * 
	 * @throws IOException on error
	 */
	public void start() throws IOException {
		// Must connect before the thread starts, or the worker's first write goes to an
		// unconnected pipe and fails.
		outputStream.connect(inputStream);

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					RunnableInputStream.this.run();
				} catch (Exception e) {
					// The exception is stored under the lock that checkException uses, before the
					// pipe is closed. So the read that sees end of stream also sees the failure.
					synchronized (RunnableInputStream.this) {
						throwable = e;
					}
				} finally {
					try {
						// The pipe is closed after success or failure, so a blocked reader always
						// wakes up instead of waiting for ever.
						outputStream.close();
					} catch (IOException e) {
					}
				}
			}
		};
		thread.start();
	}

}
