/*
 * Keeps the desktop client's tray icon image in step with the latest events from the sync engine,
 * media upload, WebSocket reader and three alert sources. Each listener stores its event in a
 * last-seen field and calls updateIconIfNecessary, which swaps the image only when
 * getSystemTrayIconState derives a value different from the one last applied. createSystemTrayIcon
 * adds the icon once, with a click listener bound to the primary stage. Afterwards the icon is
 * found again by its tooltip matching the application name, and removeSystemTrayIcon takes it off
 * the tray on a daemon thread. Handlers and public methods other than the constructor synchronize
 * on the instance, so events arriving from different threads update the shared fields one at a
 * time.
 */
package ch.dorvovex.mycloud.desktop.client.os.systemtray;

import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.dataexport.lifecycle.DataExportAlertChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.AlertStorageIsFullChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.AlertUnsyncedFileChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ChangedEventState;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.EngineStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MediaUploadStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.WebSocketReaderStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.NotesUIEvent;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import javafx.stage.Stage;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class SystemTrayIconService {
    private static final Logger LOG = LoggerFactory.getLogger(SystemTrayIconService.class);
    private final Assets assets;
    private final RuntimeClientSettings runtimeClientSettings;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final JavaFXPlatformUtil javaFXPlatformUtil;

    /**
     * Last event seen from each source; the constructor seeds every one of them so the checks in
     * getSystemTrayIconState have a value to read before the first real event arrives.
     */
    private EngineStateChangedEvent lastEngineStateChangedEvent;
    private MediaUploadStateChangedEvent lastMediaUploadStateChangedEvent;
    private WebSocketReaderStateChangedEvent lastWebSocketReaderStateChangedEvent;
    private AlertStorageIsFullChangedEvent lastAlertStorageIsFullChangedEvent;
    private AlertUnsyncedFileChangedEvent lastAlertUnsyncedFileChangedEvent;
    private DataExportAlertChangedEvent lastDataExportAlertChangedEvent;

    /**
     * State whose image updateIcon last applied, compared against the freshly derived state to
     * skip redundant setImage calls; it starts as INITIALIZING, whose image is the same SYNCING
     * image the icon is created with.
     */
    private SystemTrayIconState systemTrayIconState;
    /**
     * Set and cleared only by notes UI events, and read only when the engine is IDLE and no
     * higher-priority state applies, where it turns IDLE into INFO.
     */
    private boolean infoAvailable;
    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal", "squid:S1068"})
    private boolean isAlertFlagOn;

    @Autowired
    public SystemTrayIconService(Assets assets, RuntimeClientSettings runtimeClientSettings, ApplicationEventPublisher applicationEventPublisher, JavaFXPlatformUtil javaFXPlatformUtil) {
        this.assets = assets;
        this.runtimeClientSettings = runtimeClientSettings;
        this.applicationEventPublisher = applicationEventPublisher;
        this.javaFXPlatformUtil = javaFXPlatformUtil;
        this.lastEngineStateChangedEvent = EngineStateChangedEvent.initializing();
        this.lastMediaUploadStateChangedEvent = MediaUploadStateChangedEvent.idle();
        this.lastWebSocketReaderStateChangedEvent = WebSocketReaderStateChangedEvent.initializing();
        this.systemTrayIconState = SystemTrayIconState.INITIALIZING;
        this.lastAlertStorageIsFullChangedEvent = AlertStorageIsFullChangedEvent.alertIsOff();
        this.lastAlertUnsyncedFileChangedEvent = AlertUnsyncedFileChangedEvent.alertIsOff();
        this.lastDataExportAlertChangedEvent = DataExportAlertChangedEvent.alertIsOff();
    }

    @SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
    @EventListener(value = EngineStateChangedEvent.class)
    public synchronized void onEngineStateChangedEvent(EngineStateChangedEvent engineStateChangedEvent) {
        lastEngineStateChangedEvent = engineStateChangedEvent;
        updateIconIfNecessary();
    }

    @EventListener(value = MediaUploadStateChangedEvent.class)
    public synchronized void onMediaUploadStateChangedEvent(MediaUploadStateChangedEvent mediaUploadStateChangedEvent) {
        lastMediaUploadStateChangedEvent = mediaUploadStateChangedEvent;
        updateIconIfNecessary();
    }

    @EventListener(value = WebSocketReaderStateChangedEvent.class)
    public synchronized void onWebSocketReaderStateChangedEvent(WebSocketReaderStateChangedEvent webSocketReaderStateChangedEvent) {
        lastWebSocketReaderStateChangedEvent = webSocketReaderStateChangedEvent;
        updateIconIfNecessary();
    }

    @EventListener(value = NotesUIEvent.class)
    public synchronized void onNotesUIEvent(NotesUIEvent notesUIEvent) {
        // Clicking the notes tab clears the info flag and drops a pending data export alert, so
        // the icon falls back to whatever the remaining events give; other event types still
        // trigger a recompute below.
        if(notesUIEvent.getEventType() == NotesUIEvent.EventType.TAB_CLICKED) {
            setInfoAvailable(false);
            removeStatusAlertsNoMoreRequired();
        }
        if(notesUIEvent.getEventType() == NotesUIEvent.EventType.NEW_ITEMS_AVAILABLE) {
            setInfoAvailable(true);
        }
        updateIconIfNecessary();
    }

    @EventListener(value = AlertStorageIsFullChangedEvent.class)
    public synchronized void onAlertStorageIsFullChangedEvent(AlertStorageIsFullChangedEvent alertStorageIsFullChangedEvent) {
        lastAlertStorageIsFullChangedEvent = alertStorageIsFullChangedEvent;
        updateIconIfNecessary();
    }

    @EventListener(value = AlertUnsyncedFileChangedEvent.class)
    public synchronized void onAlertUnsyncedFileChangedEvent(AlertUnsyncedFileChangedEvent alertUnsyncedFileChangedEvent) {
        lastAlertUnsyncedFileChangedEvent = alertUnsyncedFileChangedEvent;
        updateIconIfNecessary();
    }

    @EventListener(value = DataExportAlertChangedEvent.class)
    public synchronized void onDataExportAlertChangedEvent(DataExportAlertChangedEvent dataExportAlertChangedEvent) {
        lastDataExportAlertChangedEvent = dataExportAlertChangedEvent;
        updateIconIfNecessary();
    }

    public synchronized void createSystemTrayIcon(Stage primaryStage) {
        // Checked before any SystemTray call, because SystemTray.getSystemTray throws
        // HeadlessException in a headless environment.
        if (javaFXPlatformUtil.isHeadless()) {
            LOG.warn("Running in headless mode. Cannot create SystemTrayIcon. This should happen only during test execution");
            return;
        }
        if(!SystemTray.isSupported()) {
            LOG.error("SystemTray is not supported");
            return;
        }

        // Prevents a second icon: a repeat call finds the existing one through its
        // application-name tooltip and returns early.
        boolean alreadyAdded = getSystemTrayIcon().isPresent();
        if (alreadyAdded) {
            LOG.debug("SystemTrayIcon already created");
            return;
        }

        LOG.info("Create SystemTrayIcon");

        if (SystemUtils.IS_OS_MAC_OSX) {
            // Set before the TrayIcon is constructed so that on macOS the icon images are treated
            // as template images.
            System.setProperty("apple.awt.enableTemplateImages", "true");
        }

        // The tooltip given here is the key getSystemTrayIcon matches on; if it ever differed from
        // the application name, updates and removal would no longer find this icon.
        Image trayIconImage = assets.getIcon(Assets.States.SYNCING);
        String applicationName = runtimeClientSettings.getApplicationName();
        TrayIcon trayIcon = new TrayIcon(trayIconImage, applicationName);
        trayIcon.setImageAutoSize(true);

        // The listener receives this service and the stage, so each click can read the current
        // derived state and the window's visibility.
        trayIcon.addMouseListener(new SystemTrayMouseListener(applicationEventPublisher, this, primaryStage));

        SystemTray tray = SystemTray.getSystemTray();

        try {
            // Once added, the icon can be looked up, so the update can apply the derived state
            // right away; if the add fails, only the error is logged and later updates return
            // early because no icon is found.
            tray.add(trayIcon);
            updateIconIfNecessary();
        } catch (AWTException e) {
            LOG.error("SystemTrayIcon could not be added", e);
        }
    }

    public synchronized void removeSystemTrayIcon() {
        if (javaFXPlatformUtil.isHeadless()) {
            LOG.warn("Running in headless mode. Cannot create SystemTrayIcon. This should happen only during test execution");
            return;
        }
        if(!SystemTray.isSupported()) {
            LOG.error("SystemTray is not supported");
            return;
        }
        LOG.info("Remove SystemTrayIcon");

        //On Mac OS the removal cannot be done in the normal shutdown thread,
        //so remove() is called in a separate daemon thread
        Thread systemTrayRemoveCannotBeDoneInNormalShutdownThreadOnMac = new Thread(() -> getSystemTrayIcon().ifPresent(getSystemTray()::remove));
        systemTrayRemoveCannotBeDoneInNormalShutdownThreadOnMac.setDaemon(true);
        systemTrayRemoveCannotBeDoneInNormalShutdownThreadOnMac.start();
    }

    /**
     * Identifies our icon by tooltip equal to the application name; returns empty in headless mode
     * or without tray support, or if no such icon is in the tray.
     */
    public synchronized Optional<TrayIcon> getSystemTrayIcon() {
        if(javaFXPlatformUtil.isHeadless() || !SystemTray.isSupported()) {
            return Optional.empty();
        }

        SystemTray systemTray = getSystemTray();
        String applicationName = runtimeClientSettings.getApplicationName();

        // Null entries are skipped, and if several icons carried the same tooltip only the first
        // one is returned.
        return Arrays.stream(systemTray.getTrayIcons())
        		.filter(Objects::nonNull)
                .filter(i -> applicationName.equals(i.getToolTip()))
                .findFirst();
    }

    /**
     * Called from the synchronized handlers and from createSystemTrayIcon; the lock is reentrant,
     * so the nested synchronized calls do not block.
     */
    private synchronized void updateIconIfNecessary() {
        if(javaFXPlatformUtil.isHeadless()) {
            return;
        }

        // Maybe the system tray icon was not yet added or because of cleanup not yet removed
        // We can only update the current icon if it exists
        Optional<TrayIcon> optionalSystemTrayIcon = getSystemTrayIcon();
        if (!optionalSystemTrayIcon.isPresent()) {
            return;
        }

        // Example: last applied state BUSY, and a new upload event still derives BUSY, so nothing
        // changes on the icon.
        SystemTrayIconState newSystemTrayIconState = getSystemTrayIconState();
        boolean stateChanged = systemTrayIconState != newSystemTrayIconState;
        if(stateChanged) {
            updateIcon();
        }
    }
    /**
     * Not synchronized itself; its only caller, updateIconIfNecessary, holds the lock. It looks
     * the icon up again and re-derives the state, recording it before choosing the image.
     */
    private void updateIcon() {
    	// Maybe the system tray icon was not yet added or because of cleanup not yet removed
        // We can only update the current icon if it exists
    	Optional<TrayIcon> optionalSystemTrayIcon = getSystemTrayIcon();
        if (!optionalSystemTrayIcon.isPresent()) {
            return;
        }

        systemTrayIconState = getSystemTrayIconState();

        Image image;
        switch (systemTrayIconState){
		case INITIALIZING:
		case BUSY:
			image = assets.getIcon( Assets.States.SYNCING);
			break;
		case IDLE:
			image = assets.getIcon( Assets.States.IDLE);
			break;
		case INFO:
			image = assets.getIcon( Assets.States.INFO);
			break;
		case PAUSED:
			// A pause uses the PAUSED image only when the engine event reports it as persisted;
			// any other pause shows the ALERT image.
			if (this.lastEngineStateChangedEvent.isPersistPaused()) {
				image = assets.getIcon(Assets.States.PAUSED);
			}
			else {
				image = assets.getIcon(Assets.States.ALERT);
			}
			break;
        // Disconnected and every alert share the ALERT image, so they look the same in the tray.
        case DISCONNECTED:
        case ALERT:
            image = assets.getIcon( Assets.States.ALERT);
            break;
		default:
			throw new IllegalStateException("Unhandled systemTrayIconState: " + systemTrayIconState);
		}

        // A missing image is logged and the exception propagates out through whichever event
        // handler or create call triggered the update.
        if (image == null) {
            LOG.error("Couldn't load a systemTrayIcon for State: {}", systemTrayIconState);
            throw new IllegalStateException("Unhandled systemTrayIconImage");
        }

        TrayIcon trayIcon = optionalSystemTrayIcon.get();
        trayIcon.setImage(image);
    }

    private synchronized void setInfoAvailable(boolean availability) {
        this.infoAvailable = availability;
    }

    private synchronized boolean isInfoAvailable() {
        return this.infoAvailable;
    }

    /**
     * Priority, highest first: paused engine, WebSocket disconnected (no internet or server down),
     * media upload busy, storage-full alert, unsynced-file alert, data export alert, then the
     * engine state itself. For example, engine BUSY with storage full and everything else quiet
     * yields BUSY, because each alert check requires the engine to be not BUSY. Engine IDLE with
     * the info flag set and no alerts yields INFO.
     */
    public synchronized SystemTrayIconState getSystemTrayIconState() {
        ChangedEventState engineState = lastEngineStateChangedEvent.getState();
        ChangedEventState mediaUploadState = lastMediaUploadStateChangedEvent.getState();

        if (engineState == ChangedEventState.PAUSED) {
            return SystemTrayIconState.PAUSED;
        }

        WebSocketReaderStateChangedEvent.State webSocketState = lastWebSocketReaderStateChangedEvent.getState();
        // Any other WebSocket state, including the initializing one it is seeded with, counts as
        // connected here.
        boolean isDisconnected = webSocketState == WebSocketReaderStateChangedEvent.State.DISCONNECTED_NO_INTERNET || webSocketState == WebSocketReaderStateChangedEvent.State.DISCONNECTED_SERVER_DOWN;

        if (isDisconnected) {
            // This icon has lower priority than the paused state
            return SystemTrayIconState.DISCONNECTED;
        }

        if(mediaUploadState == ChangedEventState.BUSY) {
            return SystemTrayIconState.BUSY;
        }

        ChangedEventState alertState = lastAlertStorageIsFullChangedEvent.getState();
        if (alertState == ChangedEventState.ALERT && engineState.equals(ChangedEventState.BUSY)==false) {
        	// In case storageIsFull status is true *but* sync-engine is busy, show sync icon instead
            return SystemTrayIconState.ALERT;
        }

        ChangedEventState alertUnsyncedState = lastAlertUnsyncedFileChangedEvent.getState();
        if (alertUnsyncedState == ChangedEventState.ALERT && engineState.equals(ChangedEventState.BUSY)==false) {
        	// In case notifyUnsyncedFiles status is true *but* sync-engine is busy, show sync icon instead
            return SystemTrayIconState.ALERT;
        }

        ChangedEventState alertDataExportState = lastDataExportAlertChangedEvent.getState();
        if (alertDataExportState == ChangedEventState.ALERT && engineState.equals(ChangedEventState.BUSY)==false) {
        	// In case ExportAlertChanged status is true *but* sync-engine is busy, show sync icon instead
            return SystemTrayIconState.ALERT;
        }

        // Only these four engine states are mapped; any other ChangedEventState value, such as
        // ALERT, falls through to the exception.
        switch (engineState) {
            case INITIALIZING:
                return SystemTrayIconState.INITIALIZING;
            case BUSY:
                return SystemTrayIconState.BUSY;
            case IDLE:
                if (isInfoAvailable()) {
                    return SystemTrayIconState.INFO;
                }
                return SystemTrayIconState.IDLE;
            case PAUSED:
                return SystemTrayIconState.PAUSED;
        }

        throw new IllegalStateException("Unhandled engineState: " + engineState);
    }

    private SystemTray getSystemTray() {
        //NOTE This does not work in headless mode
        return SystemTray.getSystemTray();
    }

    /**
     * Only the data export alert is reset here; storage-full and unsynced-file alerts stay on
     * until their own events switch them off.
     */
    private void removeStatusAlertsNoMoreRequired() {
        if (lastDataExportAlertChangedEvent.getState() == ChangedEventState.ALERT) {
            //reset data export status
            lastDataExportAlertChangedEvent = DataExportAlertChangedEvent.alertIsOff();
        }
    }
}
