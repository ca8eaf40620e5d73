package ch.dorvovex.mycloud.desktop.client.suspended;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.util.AwaitUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Detects system sleep or hibernation by noticing that a short sleep took far longer by wall clock
 * than requested, and publishes an event when it does.
 */
@Component
public class SystemSuspendedService {

	private static final Logger LOG = LoggerFactory.getLogger(SystemSuspendedService.class);

	private static final long PAUSE = 500;

	private static final long TOLERANCE = 10 * 1000; // 10 seconds expressed in millisecond

	private final AwaitUtils awaitUtils;

	private final ApplicationEventPublisher applicationEventPublisher;

	private volatile SystemSuspendedMonitorRunnable systemSuspendedMonitorRunnable;

	private volatile long lastTimeWarnLog;

	@Autowired
	public SystemSuspendedService(AwaitUtils awaitUtils, ApplicationEventPublisher applicationEventPublisher) {
		this.awaitUtils = awaitUtils;
		this.applicationEventPublisher = applicationEventPublisher;
	}

	/**
	 * Idempotent: a second call while the monitor thread exists only logs.
	 */
	public synchronized void start() {
		if (isSuspendedMonitorRunning()) {
			LOG.debug("SystemSuspendedService is running");
			return;
		}
		LOG.info("SystemSuspendedService is starting");
		this.systemSuspendedMonitorRunnable = new SystemSuspendedMonitorRunnable();
		Thread loggerThread = new Thread(systemSuspendedMonitorRunnable);
		loggerThread.setDaemon(true); //Is daemon and not using executorService that the thread does not make application keeping on running if application exits.
		loggerThread.setName("SystemSuspendedServiceThread");
		loggerThread.start();
		LOG.info("SystemSuspendedService is started");
	}

	/**
	 * Only requests termination; the thread exits after its current sleep, up to PAUSE plus
	 * TOLERANCE later. The monitor counts as stopped at once, so a start() right after this
	 * launches a new one.
	 */
	public synchronized void stop() {
		if (!isSuspendedMonitorRunning()) {
			LOG.debug("SystemSuspendedService is not running");
			return;
		}
		LOG.debug("SystemSuspendedService is stopping");
		this.systemSuspendedMonitorRunnable.stop();
		this.systemSuspendedMonitorRunnable = null;
	}

	private boolean isSuspendedMonitorRunning() {
		return this.systemSuspendedMonitorRunnable != null;
	}

	private class SystemSuspendedMonitorRunnable implements Runnable {

		private volatile boolean isInterrupted;

		@Override
		public void run() {
			while (!isInterrupted) {
				long actualSleepStart = System.currentTimeMillis();
				long expectedSleepEnd = actualSleepStart + PAUSE;

				awaitUtils.sleep(PAUSE);

				long actualSleepEnd = System.currentTimeMillis();

				// A 500 ms sleep counts as a suspend only if it ended more than 10 s late;
				// ordinary scheduling jitter stays well below that.
				boolean systemWasSuspended = actualSleepEnd > expectedSleepEnd + TOLERANCE;
				if (systemWasSuspended) {
					// At most one event per 10 s window: with a last warning at 100 000 ms, a
					// suspend seen at 105 000 ms is ignored, one at 110 001 ms is published.
					boolean lastWarnLogWasLongTimeAgo = (SystemSuspendedService.this.lastTimeWarnLog + TOLERANCE < actualSleepEnd);
					if (lastWarnLogWasLongTimeAgo) {
						SystemSuspendedService.this.lastTimeWarnLog = actualSleepEnd;
						applicationEventPublisher.publishSystemWasSuspended(actualSleepStart, actualSleepEnd);
						// Extra pause so that listeners reacting to the event are not immediately
						// followed by another detection.
						awaitUtils.sleep(TOLERANCE); //wait to don't spam by logging, reacting on the event
					}
				}
			}
			LOG.info("SystemSuspendedService is stopped");
		}

		public void stop() {
			this.isInterrupted = true;
		}
	}
}
