package local.tomas.obex.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Helper class that takes care of mechanics related to running stuff in threads
 * where the input is presented as an output stream.
 */
public abstract class RunnableOutputStream extends OutputStream {
	/** Exception throw while running code in thread */
	private Throwable throwable = null;
	/** Inner input stream */
	private final PipedInputStream inputStream = new PipedInputStream();
	/** Inner output stream */
	private final PipedOutputStream outputStream = new PipedOutputStream();
	/** Thread that runs the inner code */
	private Thread thread;

	/**
	 * Check for exceptions thrown in the thread. Throw an IO exception
	 * if there was an exception.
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
	public void write(int b) throws IOException {
		// Checked on both sides, so a worker failure shows on this call or on the next one.
		checkException();
		outputStream.write(b);
		checkException();
	}
	
	@Override
	public void close() throws IOException {
		checkException();
		// Closing gives run end of stream; close then waits for run to finish, so a failure of
		// the last packet is reported here.
		outputStream.close();
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new InterruptedIOException(e.getMessage());
		}
		checkException();
	}
	
	@Override
	public void flush() throws IOException {
		checkException();
		outputStream.flush();
		checkException();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		checkException();
		outputStream.write(b, off, len);
		checkException();
	}

	@Override
	public void write(byte[] b) throws IOException {
		checkException();
		outputStream.write(b);
		checkException();
	}

	/**
	 * Get the input stream where code runs (use this in the run method to
	 * read data from the output side of this output stream).
	 * 
	 * @return Inner input stream
	 */
	protected InputStream getInputStream() {
		return inputStream;
	}
	
	/**
	 * Main method to be implemented by subclasses. It runs in a separate
	 * thread; the inner input stream is closed when it returns.
	 */
	protected abstract void run() throws Exception;
	
	/**
	 * Open the output stream and start execution of inner code
	 * in separate thread.
	 * 
	 * @throws IOException on error
	 */
	public void start() throws IOException {
		// Must connect before the thread starts, or the worker reads from an unconnected pipe and
		// fails.
		outputStream.connect(inputStream);
		
		thread = new Thread() {
			@Override
			public void run() {
				try {
					RunnableOutputStream.this.run();
				} catch (Exception e) {
					// Stored under the lock that checkException uses, before the pipe is closed.
					synchronized (RunnableOutputStream.this) {
						throwable = e;
					}
				} finally {
					try {
						// Closing the reading side makes later writes by the caller throw
						// IOException instead of blocking on a full pipe.
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
		};
		thread.start();
	}

}
