/*
 * Controls the lifetime of the single data export engine. start runs it on a new daemon thread,
 * while stop, pause and continueExport drive its status changes and, where needed, wait for them.
 * Spring event listeners react to engine state changes, warnings, user pause requests, system
 * suspend and auto-resume requests by calling those same synchronized methods. The export type,
 * the last alert message and the engine thread's base name live in static fields, so
 * getEngineStatus can report them and continueExport can reuse the name. A suspend schedules a
 * one-shot timer that retries auto-resume later.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport;

import ch.dorvovex.mycloud.desktop.client.config.ProxyConfig;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.DataExportEngineStatus;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.ExportType;
import ch.dorvovex.mycloud.desktop.client.dataexport.helper.ExportBackendHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.dataexport.lifecycle.DataExportEngineStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.dataexport.lifecycle.DataExportEngineWarningEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.AutoResumeRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.SystemWasSuspendedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserPauseRequestEvent;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.AwaitUtils;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class DataExportEngineLifeCycleManager {

	private static final Logger LOG = LoggerFactory.getLogger(DataExportEngineLifeCycleManager.class);
	/**
	 * Upper bounds in milliseconds handed to AwaitUtils: 5000 for reaching STOPPED or ALERT in
	 * stop, and 25000 for reaching PAUSED or ALERT in a waiting pause.
	 */
	private static final long TIMEOUT_ENGINE_SHUTDOWN = 5000;
	private static final long TIMEOUT_ENGINE_PAUSED = 25000;

	private final SettingsProvider settingsProvider;

	private final DataExportEngine engine;

	private final AwaitUtils awaitUtils;

	private final ExportBackendHttpClientProvider exportBackendHttpClientProvider;

	private final ProxyConfig proxyConfig;
	private final DataExportLFDSStateService dataExportLFDSStateService;

	/**
	 * Static, so every instance shares these values. start sets exportType, the alert handlers
	 * copy it into lastAlertMessageExportType, and startEngineThread resets both alert fields.
	 */
	private static ExportType.Type exportType = null;
	/**
	 * Holds either a message key such as settings_export_last_download_error or a plain-text note,
	 * and is reset to empty at each engine start or resume.
	 */
	private static String lastAlertMessage = "";
	private static ExportType.Type lastAlertMessageExportType = null;

	private RemoteFileInfoQueue remoteFileInfoQueue;
	/**
	 * Base name of the engine thread, kept so that continueExport starts the resumed thread under
	 * the same name.
	 */
	private static String last_Engine_threadName = "";

	@Autowired
	public DataExportEngineLifeCycleManager(SettingsProvider settingsProvider, DataExportEngine engine, AwaitUtils awaitUtils,
											ExportBackendHttpClientProvider exportBackendHttpClientProvider, ProxyConfig proxyConfig,
											RemoteFileInfoQueue remoteFileInfoQueue, DataExportLFDSStateService dataExportLFDSStateService) {
		this.settingsProvider = settingsProvider;
		this.engine = engine;
		this.awaitUtils = awaitUtils;
		this.exportBackendHttpClientProvider = exportBackendHttpClientProvider;
		this.proxyConfig = proxyConfig;
		this.remoteFileInfoQueue = remoteFileInfoQueue;
		this.dataExportLFDSStateService = dataExportLFDSStateService;
	}

	@SuppressWarnings("squid:S3776")
	public synchronized void start(ExportType.Type exportType) {
		if (isEngineRunning()) {
			LOG.debug("EngineRunnable is running, engine status is: {}", this.engine.getStatus());
			return;
		}

		LOG.info("EngineRunnable is starting");
		initChangingComponents();
		Settings settings = this.settingsProvider.get();

		String exportDirectory = settings.getExportDirectory();

		// Only the final path element is kept. For example, an export directory of
		// /exports/MyCloud gives MyCloud, and the thread is named MyCloud-Engine.
		String exportDirectoryName = Paths.get(exportDirectory).toFile().getName();

		// Set before the thread starts, so the engine-state listeners and getEngineStatus see the
		// type of this run.
		DataExportEngineLifeCycleManager.exportType = exportType;
		startEngineThread(exportDirectoryName);
	}

	/**
	 * Each call wraps the same engine runnable in a new Thread, and the daemon flag keeps that
	 * thread from holding the JVM open. Clearing the alert fields means a new or resumed run
	 * reports no earlier alert.
	 */
	private void startEngineThread(String exportDirectoryName) {
		last_Engine_threadName = exportDirectoryName;
		Thread engineThread = new Thread(this.engine);
		engineThread.setDaemon(true);
		engineThread.setName(last_Engine_threadName + "-Engine");
		engineThread.start();
		lastAlertMessageExportType = null;
		lastAlertMessage = "";
	}

	/**
	 * There are three cases. If the engine is not running, stop only discards queued unprocessed
	 * events. If it is PAUSED, the manager moves it to STOPPED itself with no wait. Any other
	 * running status is asked to stop and awaited until STOPPED or ALERT, and then the stop event
	 * is sent.
	 */
	public synchronized void stop() {
		if (!isEngineRunning()) {
			if (this.engine.engineHasUnprocessedEvents()) {
				this.engine.clearUnprocessedEvents();
			}
			return;
		}
		// Checked after isEngineRunning because PAUSED counts as running.
		if (isEnginePaused()) {
			LOG.info("EngineRunnable is stopping");
			this.engine.stop();
			this.engine.goFromStoppingToStopped();
			this.engine.sendStopEvent();
			LOG.info("EngineRunnable is stopped");
			return;
		}
		LOG.info("EngineRunnable is stopping");
		this.engine.stop();

		// ALERT is accepted as an end state as well as STOPPED.
		BooleanSupplier engineStopped = () ->
				this.engine.getStatus() == DataExportEngine.Status.STOPPED ||
						this.engine.getStatus() == DataExportEngine.Status.ALERT;
		Runnable exitOnTimeout = () -> LOG.error("Failed to stop Engine within time");
		this.awaitUtils.waitForCondition(engineStopped, TIMEOUT_ENGINE_SHUTDOWN, exitOnTimeout);

		this.engine.sendStopEvent();
		LOG.info("EngineRunnable is stopped");
	}

	/**
	 * Every status other than NOT_INITIALIZED, STOPPED, COMPLETED and ALERT counts as running, so
	 * PAUSED and PAUSING are running here.
	 */
	public boolean isEngineRunning() {
		DataExportEngine.Status status = this.engine.getStatus();

		return status != DataExportEngine.Status.NOT_INITIALIZED &&
				status != DataExportEngine.Status.STOPPED &&
				status != DataExportEngine.Status.COMPLETED &&
				status != DataExportEngine.Status.ALERT;
	}

	public boolean isEnginePaused() {
		DataExportEngine.Status status = this.engine.getStatus();
		return status == DataExportEngine.Status.PAUSED;
	}

	public boolean isEnginePausing() {
		DataExportEngine.Status status = this.engine.getStatus();
		return status == DataExportEngine.Status.PAUSING;
	}

	@SuppressWarnings("squid:UnusedPrivateMethod")
	private boolean initChangingComponents() {
		long start = System.currentTimeMillis();

		this.proxyConfig.init();

		Settings settings = this.settingsProvider.get();
		String bearerToken = settings.getBearerToken();
		this.exportBackendHttpClientProvider.init(bearerToken);

		this.dataExportLFDSStateService.init();

		LOG.info("initChangingComponents: {} ms", (System.currentTimeMillis() - start));
		return true;
	}

	/**
	 * Builds a status snapshot for callers. As a side effect, it first stops an engine that is
	 * running, not paused, and still has unprocessed events, so the snapshot reflects the state
	 * after that stop.
	 */
	public DataExportEngineStatus getEngineStatus() {
		if (isEngineRunning() && engine.engineHasUnprocessedEvents() && !engine.isPaused()) {
			stop();
		}

		DataExportEngineStatus st = new DataExportEngineStatus();
		if (exportType != null) {
			st.setProcessType(exportType);
		}
		st.setRunning(isEngineRunning());
		st.setEngineStatus(this.engine.getStatus());
		// The queue counters are copied only when the queue is present; otherwise those fields
		// keep the snapshot's defaults.
		if (this.remoteFileInfoQueue != null) {
			st.setTotalBackupFolder(this.remoteFileInfoQueue.getTotalBackupFolder());
			st.setCurrentBackupFolder(this.remoteFileInfoQueue.getCurrentBackupFolder());
			st.setTotalPhotos(this.remoteFileInfoQueue.getTotalPhotos());
			st.setRemainingPhoto(this.remoteFileInfoQueue.getRemainingPhotos());
			st.setNumberOfUnprocessedEvents(this.remoteFileInfoQueue.getNumberOfUnprocessedEvents());
		}
		st.setLastAlertMessage(lastAlertMessage);
		st.setLastAlertMessageExportType(lastAlertMessageExportType);
		st.setLastRegisteredProgress(this.engine.getLastEngineKnownProgress());
		st.setLastPausedWasForced(this.engine.isLastPausedWasForced());
		return st;
	}

	public String getLatestExportDirectory() {
		return this.engine.getLatestExportDirectory();
	}

	/**
	 * Formats the current time in the default time zone as yyyyMMdd_HHmmss: four-digit year
	 * through seconds on a 24-hour clock, with an underscore between date and time.
	 */
	public static String getIsoTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(new Date());
	}

	@EventListener(DataExportEngineStateChangedEvent.class)
	public synchronized void onDataExportEngineEventAbstract(DataExportEngineStateChangedEvent engineEvent) {
		String status = engineEvent.getState().toString();

		// COMPLETED stores the completion time in epoch milliseconds and the engine's latest
		// export directory in the export settings, under the ALL or the PHOTO fields depending on
		// the recorded type; other types store nothing. ALERT records a message key, choosing the
		// incomplete-download key when the attached warning is DOWNLOAD_INCOMPLETE.
		switch (engineEvent.getState()) {
			case COMPLETED:
				long dataExport = Instant.now().toEpochMilli();
				String latestExportDirectory = this.engine.getLatestExportDirectory();
				LOG.debug("EventListener -update settings  LastCompleteDownloadDate - export Event {} dataExport: {}", status, dataExport);
				if (exportType == ExportType.Type.ALL) {
					this.settingsProvider.update(v -> v.getExportSettings().setLastCompleteDownloadDate(dataExport));
					this.settingsProvider.update(v -> v.getExportSettings().setLastCompleteExportDirectory(latestExportDirectory));
				}
				if (exportType == ExportType.Type.PHOTO) {
					this.settingsProvider.update(v -> v.getExportSettings().setLastPhotoDownloadDate(dataExport));
					this.settingsProvider.update(v -> v.getExportSettings().setLastPhotoExportDirectory(latestExportDirectory));
				}
				break;
			case ALERT:
				LOG.debug("EventListener -update settings  ALERT - export Event {} dataExport: {}", status);
				lastAlertMessageExportType = exportType;
				lastAlertMessage = "settings_export_last_download_error";
				if (engineEvent.getWarningEvent() != null && engineEvent.getWarningEvent().getWarningType() == DataExportEngineWarningEvent.WarningType.DOWNLOAD_INCOMPLETE) {
					lastAlertMessage = "settings_export_last_download_incomplete_error";
				}
			default:
		}
	}

	@EventListener(UserPauseRequestEvent.class)
	public synchronized void onUserPauseDownloadsEventAbstract(UserPauseRequestEvent userPauseEvent) {
		LOG.info("Engine onUserPauseDownloadsEventAbstract  userPauseEvent received isDataExportEngineRunning: {}", isEngineRunning());
		if (isEngineRunning()) {
			LOG.debug("DataExportEngine is Running, userPauseEvent received, calling stop!");
			lastAlertMessageExportType = exportType;
			lastAlertMessage = "Download stopped from menu";
			this.stop();
		}
	}

	@EventListener(DataExportEngineWarningEvent.class)
	public synchronized void onDataExportEngineWarningEvent(DataExportEngineWarningEvent warningEvent) {
		LOG.info("onDataExportEngineWarningEvent type: {}  status: {}", warningEvent.getWarningType(), this.engine.getStatus());
		String status = warningEvent.getState().toString();
		DataExportEngineWarningEvent.WarningType type = warningEvent.getWarningType();
		String details = warningEvent.getDetails();
		if (isEnginePausing()) {
			LOG.info("Engine not in Pausing state");
		}
		if (type == DataExportEngineWarningEvent.WarningType.NETWORK_OFFLINE) {
			LOG.info("export is in pausing -> go in paused onDataExportEngineWarningEvent DataExportEngineWarningEvent  NETWORK_OFFLINE {} ", details);
			this.pause(true, true);
		}
		if (type == DataExportEngineWarningEvent.WarningType.DOWNLOAD_INCOMPLETE) {
			LOG.debug("onDataExportEngineWarningEvent DataExportEngineWarningEvent  DOWNLOAD_INCOMPLETE {} ", details);
			lastAlertMessage = "settings_export_last_download_incomplete_error";
		}
	}

	@EventListener(SystemWasSuspendedEvent.class)
	public synchronized void onSystemWasSuspendedEvent(SystemWasSuspendedEvent systemWasSuspendedEvent) {
		LOG.info("System was suspended: {}  status: {}", systemWasSuspendedEvent, this.engine.getStatus());

		if (isEnginePausing()) {
			LOG.info("System was suspended, but export is pausing. Force paused");
			return;
		}

		if (isEnginePaused()) {
			LOG.info("System was suspended, but export is already paused");
			return;
		}

		if (isEngineRunning()) {
			LOG.info("System was suspended, calling pause! setLastPausedForcedReasonType SYSTEM_GOING_TO_SLEEP!");
			lastAlertMessageExportType = exportType;
			lastAlertMessage = "Download paused, System was suspended";
			this.engine.setLastPausedForcedReasonType(DataExportEngineWarningEvent.WarningType.SYSTEM_GOING_TO_SLEEP);
			this.pause(true, true);
			LOG.info("enable checkResumeAfterSuspend()");
			checkResumeAfterSuspend();
		}
	}

	/**
	 * Runs the auto-resume check straight away, with the same conditions as the event listener.
	 */
	private void tryResumeAfterSuspend() {
		onAutoResumeRequestEvent();
	}

	/**
	 * When the engine is not running, this only clears unprocessed events. With uiCall true it
	 * requests the pause and returns, leaving the engine to go from PAUSING to PAUSED, and sends
	 * no paused event here. With uiCall false it waits up to 25 seconds for PAUSED or ALERT, then
	 * sends the paused event carrying the forced flag.
	 */
	public synchronized void pause(boolean forced, boolean uiCall) {
		if (!isEngineRunning()) {
			LOG.info("**** EngineRunnable is not running, engine status is: {} UnprocessedEvents: {}", this.engine.getStatus(), remoteFileInfoQueue.getNumberOfUnprocessedEvents());
			if (this.engine.engineHasUnprocessedEvents()) {
				this.engine.clearUnprocessedEvents();
			}
			return;
		}

		LOG.info("EngineRunnable is pausing");
		this.engine.pause(forced);

		if (uiCall) {
			LOG.info("pause uiCall - the main loop will go from pausing to pause");
			return;
		}

		BooleanSupplier enginePaused = () ->
				this.engine.getStatus() == DataExportEngine.Status.PAUSED ||
						this.engine.getStatus() == DataExportEngine.Status.ALERT;
		Runnable exitOnTimeout = () -> LOG.error("Failed to pause Engine within time");
		this.awaitUtils.waitForCondition(enginePaused, TIMEOUT_ENGINE_PAUSED, exitOnTimeout);

		LOG.info("****  MANDO EVENTO PAUSE **** life manager synchronized void pause ");
		this.engine.sendPausedEvent(forced);
		LOG.info("EngineRunnable is paused force: {}", forced);
	}

	/**
	 * Allowed only from PAUSED. It tells the engine to continue, then starts a new thread for it
	 * under the saved base name instead of reusing an earlier thread.
	 */
	public synchronized void continueExport() {
		if (!isEnginePaused()) {
			LOG.debug("EngineRunnable is not paused, engine status is: {}", this.engine.getStatus());
			return;
		}
		this.engine.continueExport();
		startEngineThread(last_Engine_threadName);
		LOG.info("EngineRunnable is paused");
	}

	@SuppressWarnings("squid:UnusedPrivateMethod")
	@EventListener(AutoResumeRequestEvent.class)
	public synchronized void onAutoResumeRequestEvent() {
		LOG.info("AutoResume AutoResumeRequestEvent! LastPausedForcedReasonType: {}", this.engine.getLastPausedForcedReasonType());
		if (isEnginePaused() && this.engine.getLastPausedForcedReasonType() != null) {
			LOG.info("AutoResume client - Export  in pause");
			if (this.engine.getLastPausedForcedReasonType() == DataExportEngineWarningEvent.WarningType.NETWORK_OFFLINE) {
				LOG.info("AutoResume client - Last Pause was forced for NETWORK_OFFLINE - call continueExport()");
				continueExport();
			}
			if (this.engine.getLastPausedForcedReasonType() == DataExportEngineWarningEvent.WarningType.SYSTEM_GOING_TO_SLEEP) {
				LOG.info("AutoResume client - Last Pause was forced for SYSTEM_GOING_TO_SLEEP - call continueExport()");
				continueExport();
			}
		}
	}

	/**
	 * Each call creates its own named Timer, whose thread is not a daemon, for a single
	 * auto-resume check. If the engine was resumed or stopped in the meantime,
	 * onAutoResumeRequestEvent finds it not paused and does nothing.
	 */
	private void checkResumeAfterSuspend() {
		TimerTask task = new TimerTask() {
			public void run() {
				LOG.info("TimerTask checkResumeAfterSuspend ResumeLastPausedForcedReasonType: {}", engine.getLastPausedForcedReasonType());
				onAutoResumeRequestEvent();
			}
		};
		Timer timer = new Timer("TimerCheckResumeAfterSuspend");
		long delay = 30000L;
		// aspetto 30 secondi e tento il check
		timer.schedule(task, delay);
	}

	/**
	 * Not synchronized itself. It requests an unforced pause without waiting, lets 1000 ms pass
	 * through AwaitUtils, then calls stop. If the engine has reached PAUSED by then, stop takes
	 * the direct PAUSED-to-STOPPED path.
	 */
	public void pauseAndStop() {
		pause(false, true);
		this.awaitUtils.sleep(1000);
		this.stop();
	}
}
