/*
 * Shows the sync state in the status bar as two texts, an icon and a link to the unsynced-files
 * list. The event handlers store the latest engine event, the latest WebSocket event and the
 * latest unsynced-files flag under the object lock, then schedule a full re-render through
 * javaFXPlatformUtil.runLater. bind stores the UI properties and renders at once. updateStatusBar
 * checks the states in a fixed order: a user pause, then no internet, then server down, then the
 * engine state. bind must run before any render, because statusText, statusText2 and
 * iconVisibleProperty are used without null checks.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main;

import ch.dorvovex.mycloud.desktop.client.core.DateTimeService;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ChangedEventState;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.EngineStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UnsyncedFilesNotesTabEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.WebSocketReaderStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.CanvasUtils;
import ch.dorvovex.mycloud.desktop.client.unsynced.UnsyncedFileFinder;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Labeled;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/* ##################################################
This class listens to events of the sync engine to display the status in the status bar of the activities tab of the main screen.
On each change the whole status bar is re-computed. This is done in the javaFXPlatformUtil.runLater() thread.
################################################## */
@Component
public class FilesStatusBarService {
	private static final Logger LOG = LoggerFactory.getLogger(FilesStatusBarService.class);

	private final LocalizationService localizationService;
	private final DateTimeService dateTimeService;
	private final CanvasUtils canvasUtils;
	private final JavaFXPlatformUtil javaFXPlatformUtil;
	/**
	 * Each new event replaces the stored one, and every render reads only these latest values.
	 */
	private EngineStateChangedEvent lastEngineStateChangedEvent;
	private WebSocketReaderStateChangedEvent lastWebSocketReaderStateChangedEvent;
	private StringProperty statusText;
	private StringProperty statusText2;
	private Labeled icon;
	private BooleanProperty iconVisibleProperty;
	/**
	 * Boxed Boolean; comparisons with the event's primitive value unbox it, and the constructor
	 * sets it to false, so it is never null.
	 */
	private Boolean unsyncedFilesAvailable;
	private BooleanProperty statusText2VisibleProperty;
	private BooleanProperty linkToListVisibleProperty;
	private final UnsyncedFileFinder unsyncedFileFinder;

	@Autowired
	public FilesStatusBarService(LocalizationService localizationService, DateTimeService dateTimeService, CanvasUtils canvasUtils, JavaFXPlatformUtil javaFXPlatformUtil, UnsyncedFileFinder unsyncedFileFinder) {
		this.localizationService = localizationService;
		this.dateTimeService = dateTimeService;
		this.canvasUtils = canvasUtils;
		this.javaFXPlatformUtil = javaFXPlatformUtil;
		// Both states start as initializing, so a bind before any event shows the initializing
		// texts.
		lastEngineStateChangedEvent = EngineStateChangedEvent.initializing();
		lastWebSocketReaderStateChangedEvent = WebSocketReaderStateChangedEvent.initializing();
		unsyncedFilesAvailable = false;
		this.unsyncedFileFinder = unsyncedFileFinder;
	}

	@EventListener(EngineStateChangedEvent.class)
	public synchronized void onEngineStateChangedEvent(EngineStateChangedEvent engineStateChangedEvent) {
		lastEngineStateChangedEvent = engineStateChangedEvent;
		// Only the stored event is updated on the publishing thread; the UI work is queued through
		// runLater.
		javaFXPlatformUtil.runLater(this::updateStatusBar);
	}

	@EventListener(WebSocketReaderStateChangedEvent.class)
	public synchronized void onWebSocketReaderStateChangedEvent(WebSocketReaderStateChangedEvent webSocketReaderStateChangedEvent) {
		lastWebSocketReaderStateChangedEvent = webSocketReaderStateChangedEvent;
		javaFXPlatformUtil.runLater(this::updateStatusBar);
	}

	@EventListener(UnsyncedFilesNotesTabEvent.class)
	public synchronized void onUnsyncedFilesNotesTabEvent(UnsyncedFilesNotesTabEvent event) {
		boolean unsyncedFilesAvailableFromEvent = event.isUnsyncedFilesAvailable();
		// Repeated events carrying the same flag value cause no re-render.
		if(unsyncedFilesAvailableFromEvent == unsyncedFilesAvailable) {
			return;
		}
		unsyncedFilesAvailable = unsyncedFilesAvailableFromEvent;
		javaFXPlatformUtil.runLater(this::updateStatusBar);
	}

	/**
	 * The last argument is stored as the link-visibility property, and each new bind replaces the
	 * previous set of properties.
	 */
	public synchronized void bind(StringProperty statusText, StringProperty statusText2, Labeled icon, BooleanProperty iconVisibleProperty, BooleanProperty statusText2VisibleProperty, BooleanProperty unsyncedFilesLinkVisibileProperty) {
		this.statusText = statusText;
		this.statusText2 = statusText2;
		this.icon = icon;
		this.iconVisibleProperty = iconVisibleProperty;
		this.statusText2VisibleProperty = statusText2VisibleProperty;
		this.linkToListVisibleProperty = unsyncedFilesLinkVisibileProperty;
		// Renders directly on the calling thread rather than through runLater.
		updateStatusBar();
	}

	private void updateStatusBar() {
		ChangedEventState engineState = lastEngineStateChangedEvent.getState();

		// A pause counts as a user pause only when the engine reports it as persisted; that case
		// wins over every connection state.
		boolean isUserPause = engineState == ChangedEventState.PAUSED && lastEngineStateChangedEvent.isPersistPaused(); // intentionally a user pause.
		if(isUserPause) {
			updateForPaused();
			return;
		}

		WebSocketReaderStateChangedEvent.State webSocketState = lastWebSocketReaderStateChangedEvent.getState();
		if(webSocketState == WebSocketReaderStateChangedEvent.State.DISCONNECTED_NO_INTERNET) {
			updateForNoInternet();
			return;
		}

		if(webSocketState == WebSocketReaderStateChangedEvent.State.DISCONNECTED_SERVER_DOWN) {
			updateForNoServer();
			return;
		}

		switch(engineState) {
			case INITIALIZING:
				updateForInitializing();
				return;
			case BUSY:
				updateForBusy();
				return;
			case IDLE:
				updateForIdle();
				return;
			// A PAUSED state that is not persisted is shown with the no-internet texts and icon.
			case PAUSED:
				updateForNoInternet();
				return;
		}
		// Reached only for an engine state that has no case above.
		throw new IllegalStateException("Unhandled state: " + engineState);
	}

	private void updateForNoInternet() {
		statusText.set(localizationService.getString("state_no_internet"));
		statusText2.set(localizationService.getString("state_no_internet2"));
		updateIcon("fxml/main/statusbar-no-internet.png", "-fx-cursor: pointer");
		showIcon();
	}

	private void updateForNoServer() {
		statusText.set(localizationService.getString("state_no_server"));
		statusText2.set(localizationService.getString("state_no_server2"));
		updateIcon("fxml/main/statusbar-no-server.png", "-fx-cursor: pointer");
		showIcon();
	}

	private void updateForInitializing() {
		showLinkForNoUnsyncedFiles(false);
		statusText.set(localizationService.getString("state_initializing"));
		statusText2.set(localizationService.getString("state_initializing2"));
		hideIcon();
	}

	private void updateForBusy() {
		final int numberOfUnprocessedEvents = lastEngineStateChangedEvent.getNumberOfUnprocessedEvents();
		// Example: with 5 unprocessed events, "%number_of_files%" in the second text becomes "5";
		// with 0, the generic syncing texts are shown.
		final boolean hasUnprocessedEvent = lastEngineStateChangedEvent.getNumberOfUnprocessedEvents() > 0;
		if(hasUnprocessedEvent) {
			statusText.set(localizationService.getString("state_syncing_n_items"));
			String text2 = localizationService.getString("state_syncing_n_items2");
			text2 = text2.replace("%number_of_files%", Integer.toString(numberOfUnprocessedEvents));
			statusText2.set(text2);
		} else {
			statusText.set(localizationService.getString("state_syncing"));
			statusText2.set(localizationService.getString("state_syncing2"));
		}
		showLinkForNoUnsyncedFiles(false);
		hideIcon();
	}

	private void updateForIdle() {
		// The attention state needs both the flag from the event and the finder confirming that
		// unsynced files still exist.
		if(unsyncedFilesAvailable && unsyncedFileFinder != null && unsyncedFileFinder.doUnsyncedFilesStillExist()) {
			updateForUnsyncedFiles();
			return;
		}

		// Clearing the flag means the next event that reports true differs from it again and
		// triggers another render.
		unsyncedFilesAvailable = false;
		statusText.set(localizationService.getString("state_idle"));
		long currentTime = dateTimeService.now();
		// The second line shows the current time at render, not the time the engine became idle.
		statusText2.set(localizationService.formatDateTimeYear4digit(currentTime));
		showLinkForNoUnsyncedFiles(false);
		updateIcon("fxml/main/statusbar-up-to-date.png", "-fx-cursor: pointer");
		showIcon();
	}

	private void updateForPaused() {
		statusText.set(localizationService.getString("state_paused"));
		long currentTime = dateTimeService.now();
		statusText2.set(localizationService.formatDateTimeYear4digit(currentTime));
		updateIcon("fxml/main/statusbar-paused.png", "-fx-cursor: hand");
		showIcon();
		showLinkForNoUnsyncedFiles(false);
	}

	private void updateForUnsyncedFiles() {
		LOG.info("updateForUnsyncedFiles");
		statusText.set(localizationService.getString("unsynced_file_notes_tab"));
		statusText2.set(localizationService.getString("unsynced_files_notes_tab_show_details"));
		showLinkForNoUnsyncedFiles(true);
		updateIcon("fxml/main/statusbar-attention.png", "-fx-cursor: pointer");
		showIcon();
	}

	/**
	 * The second status line and the link are shown as opposites; either property may be null and
	 * is then skipped.
	 */
	private void showLinkForNoUnsyncedFiles(boolean show) {
		if(statusText2VisibleProperty != null) {
			statusText2VisibleProperty.set(!show);
		}

		if(linkToListVisibleProperty != null) {
			linkToListVisibleProperty.set(show);
		}
	}

	private void showIcon() {
		iconVisibleProperty.set(true);
	}

	private void hideIcon() {
		iconVisibleProperty.set(false);
	}

	private void updateIcon(String classPathPngFile, String style) {
		// A null icon leaves the graphic and style unchanged, while showIcon and hideIcon still
		// set visibility.
		if(icon == null) {
			return;
		}

		canvasUtils.setGraphic(classPathPngFile, icon);

		if(style != null) {
			icon.setStyle(style);
		}
	}

}
