package ch.dorvovex.mycloud.desktop.client.httpclient;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Token bucket shared by every HTTP request of the client; the server sets it over the web socket.
 * The bucket holds at most maxBucketSize tokens and gains refillTokens tokens per full
 * refillInterval. The interval is an ISO-8601 duration as read by java.time.Duration.parse, for
 * example "PT1S" or "PT0.5S", and must be positive. It starts disabled; while disabled, consume
 * returns at once.
 */
@Component
public class TokenBucketRateLimiter {
	private static final Logger LOG = LoggerFactory.getLogger(TokenBucketRateLimiter.class);

	private boolean enabled;
	private long maxBucketSize;
	private long refillTokens;
	private long refillIntervalNanos;
	private long availableTokens;
	private long lastRefillNanos;

	/**
	 * Blocks until the tokens are taken or the limiter is disabled. An interrupt ends the wait
	 * without taking tokens and keeps the thread's interrupt flag.
	 */
	public synchronized void consume(long tokens) {
		while (enabled) {
			refill();
			// availableTokens never exceeds maxBucketSize, so a request for more than that blocks
			// until disable or an interrupt.
			if (availableTokens >= tokens) {
				availableTokens -= tokens;
				return;
			}
			// Waits until the next whole interval: with a 1 s interval and the last refill 0.4 s
			// ago, it waits about 0.6 s.
			long waitNanos = lastRefillNanos + refillIntervalNanos - System.nanoTime();
			try {
				// At least 1 ns, because timedWait does not wait at all for zero or less. The wait
				// releases the lock, so disable and reconfigure can run meanwhile.
				TimeUnit.NANOSECONDS.timedWait(this, Math.max(waitNanos, 1L));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public synchronized void enable() {
		LOG.info("Rate limiter enabled");
		// No notify is needed; while disabled, consume returns at once, so nobody is waiting.
		enabled = true;
	}

	public synchronized void disable() {
		LOG.info("Rate limiter disabled");
		enabled = false;
		// Wakes waiting threads, which then see enabled false and return without taking tokens.
		notifyAll();
	}

	/**
	 * Starts again with a full bucket.
	 */
	public synchronized void reconfigure(long maxBucketSize, long refillTokens, String refillInterval) {
		LOG.info("Rate limiter reconfigured: maxBucketSize = {}, refillTokens = {}, refillInterval = {}", maxBucketSize, refillTokens, refillInterval);
		// Both sizes are set before the interval is parsed. If the parse throws, they stay with
		// the old interval.
		this.maxBucketSize = maxBucketSize;
		this.refillTokens = refillTokens;
		this.refillIntervalNanos = Duration.parse(refillInterval).toNanos();
		this.availableTokens = maxBucketSize;
		this.lastRefillNanos = System.nanoTime();
		// Wakes waiting threads so they retry with the new settings and the full bucket.
		notifyAll();
	}

	private void refill() {
		// Needs the positive interval set by reconfigure; with the initial zero this division
		// throws ArithmeticException. Example: 1 s interval, 2.5 s elapsed, so intervals = 2.
		long intervals = (System.nanoTime() - lastRefillNanos) / refillIntervalNanos;
		if (intervals > 0) {
			availableTokens = Math.min(maxBucketSize, availableTokens + intervals * refillTokens);
			// Moves forward by whole intervals only, so the 0.5 s left over still counts toward
			// the next refill.
			lastRefillNanos += intervals * refillIntervalNanos;
		}
	}
}
