/*
 * Counts the bytes read or skipped through a wrapped stream, while a daemon thread started in the
 * constructor wakes every 100 ms to run additionalCheck and the slow-connection check. The reader
 * updates the volatile counters and the monitor thread reads them. close sets the flag that ends
 * the monitor loop, after which the thread logs total length and average throughput.
 */
package ch.dorvovex.mycloud.desktop.client.util.file;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.client.methods.HttpRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorates an InputStream, periodically logs its throughput from a daemon thread
 * and releases the HTTP connection of streams that are very slow or without traffic.
 * The daemon thread only ends when the stream is closed.
 */
public class InputStreamThroughputLoggerDecorator extends InputStream {

	private static final Logger LOG = LoggerFactory.getLogger(InputStreamThroughputLoggerDecorator.class);
	private static final long LOG_FREQUENCY = 30_000L;
	private static final long WARN_AFTER = 60_000L;
	/**
	 * Streams open this long (3 minutes) have their connection released on the next 30 s check
	 * when nothing was read during the last interval.
	 */
	private static final long FORCE_RELEASE_CONNECTION_AFTER = 180_000L;

	/**
	 * Shared by all instances so each monitor thread gets a distinct name suffix.
	 */
	private static final AtomicLong SEQUENCE_GENERATOR = new AtomicLong();

	private final String name;
	private final InputStream inputStream;
	private final HttpRequestBase httpRequestBase;
	private final long created;
	private volatile long numberOfReadBytes;
	private volatile long numberOfReadBytesAfterLastCheck;
	private volatile long lastLogTime;
	private volatile boolean closed;

	public InputStreamThroughputLoggerDecorator(String name, InputStream inputStream, HttpRequestBase httpRequestBase) {
		if (name == null) {
			throw new IllegalArgumentException("Name must not be null");
		}
		if (inputStream == null) {
			throw new IllegalArgumentException("InputStream must not be null");
		}
		if (httpRequestBase == null) {
			throw new IllegalArgumentException("HttpRequestBase must not be null");
		}
		this.name = name;
		this.inputStream = inputStream;
		this.httpRequestBase = httpRequestBase;
		this.created = System.currentTimeMillis();
		// Starting at -1 means the first check never sees "no traffic". With nothing read, -1
		// differs from 0 and the snapshot becomes 0; only a second check about 30 s later, still
		// at 0 bytes, releases the connection.
		this.numberOfReadBytesAfterLastCheck = -1;
		this.lastLogTime = System.currentTimeMillis();

		Thread thread = new Thread(() -> {
			LOG.debug("Stream of {} started", name);
			while (!closed) {
				try {
					// An interrupt only cuts one sleep short; the loop ends only through closed.
					Thread.sleep(100L);
				} catch (InterruptedException ignore) {}
				additionalCheck();
				terminateVerySlowConnectionCheck();
			}
			long now = System.currentTimeMillis();
			// Clamped to at least 1 ms so the division cannot be by zero. Throughput is bytes per
			// second: 3,000,000 bytes over 60,000 ms gives 50,000.
			long time = Math.max(now - created, 1L);
			long throughput = numberOfReadBytes * 1000L / time;
			LOG.debug("Stream of {} closed. Created: {}, time: {} ms, length: {} b, throughput: {}/s", name, Instant.ofEpochMilli(created),
					time, numberOfReadBytes, org.apache.commons.io.FileUtils.byteCountToDisplaySize(throughput));
		});
		thread.setName("ISTL-" + SEQUENCE_GENERATOR.getAndIncrement());
		thread.setDaemon(true);
		thread.start();
	}

	/** Override/sub-class this method for additional periodic checks (are executed every 100 ms) */
	protected void additionalCheck() {

	}

	private void terminateVerySlowConnectionCheck() {
		long now = System.currentTimeMillis();
		// Fires once more than 30 s have passed since the last check, so with 100 ms polling it
		// runs about every 30.1 s.
		if (lastLogTime + LOG_FREQUENCY < now) {
			long time = Math.max(now - created, 1L);
			long throughput = numberOfReadBytes * 1000L / time;

			boolean logWithDebugLevel = time < WARN_AFTER;
			// Ages below 60 s log at debug and from 60 s at warn. From 180 s, an interval with no
			// new bytes takes the release branch instead. Example: at 200 s with the count
			// unchanged since the last check, releaseConnection is true and the connection is
			// released.
			boolean releaseConnection = time >= FORCE_RELEASE_CONNECTION_AFTER && numberOfReadBytesAfterLastCheck == numberOfReadBytes;
			boolean logWithWarnLevel = time >= WARN_AFTER && !releaseConnection;

			if (logWithDebugLevel) {
				LOG.debug("Stream of {} is still open. Created: {}, time: {} ms, length: {} b, throughput: {}/s",
						name, Instant.ofEpochMilli(created), time, numberOfReadBytes, org.apache.commons.io.FileUtils.byteCountToDisplaySize(throughput));

			} else if (logWithWarnLevel) {
				LOG.warn("Stream of {} is still open. Created: {}, time: {} ms, length: {} b, throughput: {}/s",
						name, Instant.ofEpochMilli(created), time, numberOfReadBytes, org.apache.commons.io.FileUtils.byteCountToDisplaySize(throughput));

			} else {
				if (releaseConnection) {
					LOG.warn("Stream of {} is still open without reasonable traffic. Created: {}, time: {} ms, length: {} b, throughput: {}/s",
							name, Instant.ofEpochMilli(created), time, numberOfReadBytes, org.apache.commons.io.FileUtils.byteCountToDisplaySize(throughput));
					terminateVerySlowConnection();
				}
			}
			lastLogTime = now;
			// This test ignores the stream's age, so after the first check any 30 s interval
			// without new bytes releases the connection, even when the branch above already did.
			boolean noBytesWasSentInLast30Seconds = numberOfReadBytesAfterLastCheck == numberOfReadBytes;
			if (noBytesWasSentInLast30Seconds) {
				LOG.warn("Stream of {} is still open without traffic. Created: {}, time: {} ms, length: {} b, throughput: {}/s",
						name, Instant.ofEpochMilli(created), time, numberOfReadBytes, org.apache.commons.io.FileUtils.byteCountToDisplaySize(throughput));
				terminateVerySlowConnection();
			}
			// Snapshot that the next interval is compared against.
			numberOfReadBytesAfterLastCheck = numberOfReadBytes;
		}
	}

	@Override
	public int read() throws IOException {
		int read = inputStream.read();
		boolean readSucceeded = (read != -1);
		if (readSucceeded) {
			numberOfReadBytes += 1;
		}
		return read;
	}

	@Override
	public int read(byte[] b) throws IOException {
		int numberOfBytes = inputStream.read(b, 0, b.length);
		boolean readSucceeded = (numberOfBytes != -1);
		if (readSucceeded) {
			numberOfReadBytes += numberOfBytes;
		}
		return numberOfBytes;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int numberOfBytes = inputStream.read(b, off, len);
		boolean readSucceeded = (numberOfBytes != -1);
		if (readSucceeded) {
			numberOfReadBytes += numberOfBytes;
		}
		return numberOfBytes;
	}

	@Override
    public long skip(long n) throws IOException {
		long numberOfBytesSkipped = inputStream.skip(n);
		// Skipped bytes count as read, so skipping also counts as traffic for the idle checks.
		numberOfReadBytes += numberOfBytesSkipped;
		return numberOfBytesSkipped;
	}

	@Override
	public int available() throws IOException {
		return inputStream.available();
	}

	@Override
	public void close() throws IOException {
		try {
			inputStream.close();
		} finally {
			// Set in finally so the monitor thread stops even when closing the wrapped stream
			// throws.
			closed = true;
		}
	}

	@Override
    public synchronized void mark(int readlimit) {
		// The counter is not rewound on reset, so bytes read again after a reset are counted
		// twice.
		inputStream.mark(readlimit);
	}

	@Override
    public synchronized void reset() throws IOException {
		inputStream.reset();
	}

	@Override
	public boolean markSupported() {
		return inputStream.markSupported();
	}

	public String getName() {
		return name;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public long getNumberOfReadBytes() {
		return numberOfReadBytes;
	}

	private void terminateVerySlowConnection() {
		LOG.warn("Terminate very slow connection: {}", httpRequestBase);
		// Releasing the request's connection is how the monitor thread cuts off a stalled
		// transfer.
		httpRequestBase.releaseConnection();
	}



}
