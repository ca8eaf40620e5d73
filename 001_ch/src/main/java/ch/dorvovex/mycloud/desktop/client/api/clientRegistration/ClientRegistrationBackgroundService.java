package ch.dorvovex.mycloud.desktop.client.api.clientRegistration;

import ch.dorvovex.mycloud.desktop.client.backup.BackupSettingsChecker;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Background service for registering client on the Desktop Backend.
 */
@Component
public class ClientRegistrationBackgroundService implements ClientRegistrationService {
	/**
	 * Wait between registration attempts, 60000 ms or one minute; public and not final, so it can
	 * be changed at run time.
	 */
	public static int RETRY_INTERVAL_MS = 60000;
	private static final Logger LOG = LoggerFactory.getLogger(ClientRegistrationBackgroundService.class);
	private final ClientRegistrator clientRegistrator;
	private ExecutorService executorService;
	private AtomicBoolean threadStarted = new AtomicBoolean(false);
	private final SettingsProvider settingsProvider;
	private final BackupSettingsChecker backupSettingsChecker;

	@Autowired
	public ClientRegistrationBackgroundService(final ClientRegistrator clientRegistrator, final SettingsProvider settingsProvider, final BackupSettingsChecker backupSettingsChecker) {
		this.clientRegistrator = clientRegistrator;
		this.settingsProvider = settingsProvider;
		this.backupSettingsChecker = backupSettingsChecker;
	}
	
	/**
	 * Starts a background process for client registration if no thread has been started so far.
	 */
	@Override
	public void registerClientIfNeeded() {
		//run once and only if not already running
		if (!threadStarted.compareAndSet(false, true)) {
			LOG.info("Register client thread is already started.");
			return;
		} else {
			// A single worker thread runs the retry loop; stop() shuts it down and clears the
			// started flag so a later call can start again.
			executorService = Executors.newFixedThreadPool(1);
			executorService.execute(this::registerClientWithRetry);
		}
	}

	/**
	 * Stops any background processing if a thread was started.
	 */
	@Override
	public void stop() {
		if (threadStarted == null) {
			return;
		}
		if (!threadStarted.get()) {
			return;
		}
		// shutdownNow interrupts the sleeping worker, which ends its loop through the
		// InterruptedException branch.
		if (executorService != null) {
			executorService.shutdownNow();
			executorService = null;
		}
		threadStarted.set(false);
	}

	private void registerClientWithRetry() {
		int retryCounter = 0;
		LOG.info("registerClient begins.");
		try {
			while (true) {
				LOG.info("before doRegistration");
				// Without a non-empty bearer token no call is made; the attempt counts as failed
				// and is retried after the wait.
				if (settingsProvider.get().getBearerToken() != null && !settingsProvider.get().getBearerToken().isEmpty()) {
					if (clientRegistrator.doRegistration()) {
						// On success the backup settings check is started and the loop ends; the
						// thread is not restarted unless stop() runs first.
						backupSettingsChecker.checkNewBackupSettingsNowInTheBackground();
						break;
					}
				}
				retryCounter++;
				// Attempts one to five stay silent; from the sixth on each failure logs an error,
				// for example after about six minutes at the default wait.
				if (retryCounter > 5) { //only log an error after the first 5 tries
					LOG.error("client registration couldn't finished successfully");
				}
				Thread.sleep(RETRY_INTERVAL_MS); //sleep until next retry
			}
		} catch (InterruptedException e) {
			//this exception is thrown always when the thread should be stopped
		} catch (Exception e) {
			LOG.error("Unexpected exception", e);
		}
	}
}
