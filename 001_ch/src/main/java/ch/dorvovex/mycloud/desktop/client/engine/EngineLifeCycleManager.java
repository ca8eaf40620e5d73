/*
 * Starts and stops the shared Engine runnable on its own daemon thread, and reads the engine's
 * status to decide whether either step is needed. Both methods are synchronized, so a start and a
 * stop never interleave.
 */
package ch.dorvovex.mycloud.desktop.client.engine;

import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.AwaitUtils;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EngineLifeCycleManager {

	private static final Logger LOG = LoggerFactory.getLogger(EngineLifeCycleManager.class);

	private static final long TIMEOUT_ENGINE_SHUTDOWN = 5000;

	private final SettingsProvider settingsProvider;
	private final Engine engine;
	private final AwaitUtils awaitUtils;

	@Autowired
	public EngineLifeCycleManager(final SettingsProvider settingsProvider, final Engine engine, final AwaitUtils awaitUtils) {
		this.settingsProvider = settingsProvider;
		this.engine = engine;
		this.awaitUtils = awaitUtils;
	}

	public synchronized void start() {
		if (isEngineRunning()) {
			LOG.debug("EngineRunnable is running, engine status is: {}", engine.getStatus());
			return;
		}

		LOG.info("EngineRunnable is starting");
		final Settings settings = settingsProvider.get();

		final String syncDirectory = settings.getSyncDirectory();
		// Only the last path element names the thread: a sync directory of /home/u/MyCloud gives a
		// thread named MyCloud-Engine.
		final String syncDirectoryName = Paths.get(syncDirectory).toFile().getName();

		final Thread engineThread = new Thread(engine);
		// As a daemon, the thread does not keep the JVM alive on exit.
		engineThread.setDaemon(true);
		engineThread.setName(syncDirectoryName + "-Engine");
		engineThread.start();
	}

	public synchronized void stop() {
		if (!isEngineRunning()) {
			LOG.debug("EngineRunnable is not running, engine status is: {}", engine.getStatus());
			return;
		}

		LOG.info("EngineRunnable is stopping");
		// engine.stop only requests the stop; the wait below allows up to 5000 ms for the status
		// to reach STOPPED and runs exitOnTimeout to log an error otherwise.
		engine.stop();
		final BooleanSupplier engineStopped = () -> engine.getStatus() == Engine.Status.STOPPED;
		final Runnable exitOnTimeout = () -> LOG.error("Failed to stop Engine within time");
		awaitUtils.waitForCondition(engineStopped, TIMEOUT_ENGINE_SHUTDOWN, exitOnTimeout);
		LOG.info("EngineRunnable is stopped");
	}

	private boolean isEngineRunning() {
		Engine.Status status = engine.getStatus();
		// Any status other than NOT_INITIALIZED or STOPPED counts as running, so start returns
		// early and stop goes ahead.
		return status != Engine.Status.NOT_INITIALIZED && status != Engine.Status.STOPPED;
	}

}
