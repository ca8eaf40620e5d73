/*
 * Drives the desktop client's life cycle as a Spring component: it reacts to login, onboarding,
 * pause and resume, logout, maintenance, failure and exit events by starting or stopping
 * background workers and switching the single visible JavaFX screen. start() runs a one-time fixed
 * setup, then initChangingComponents(), which picks the onboarding screen or builds the file
 * stores and HTTP clients and returns whether the working threads may start. startWorkingThreads()
 * and stopWorkingThreads() bring the readers, engine and watchers up and down together and keep
 * workingThreadsAreRunning in step. Most listeners are synchronized on this instance so that the
 * flags are read and written in order. currentScreen and lastScreen, by contrast, are written
 * inside lambdas queued through javaFXPlatformUtil.runLater.
 */
package ch.dorvovex.mycloud.desktop.client.core;

import ch.dorvovex.mycloud.desktop.client.api.IdentityMeResponse;
import ch.dorvovex.mycloud.desktop.client.api.clientRegistration.ClientRegistrationService;
import ch.dorvovex.mycloud.desktop.client.backup.BackupProcessService;
import ch.dorvovex.mycloud.desktop.client.backup.BackupSettingsChecker;
import ch.dorvovex.mycloud.desktop.client.config.ProxyConfig;
import ch.dorvovex.mycloud.desktop.client.dataexport.DataExportEngineLifeCycleManager;
import ch.dorvovex.mycloud.desktop.client.dataexport.helper.ExportBackendHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.editionchecker.EditionChecker;
import ch.dorvovex.mycloud.desktop.client.engine.EndlessLoopFixer;
import ch.dorvovex.mycloud.desktop.client.engine.EngineLifeCycleManager;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.AutoPauseRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.AutoResumeRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ChangeScreenUserRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ExitApplicationNotLoggedUserRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ExitApplicationRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ExternaLoginSuccesfulEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.HideScreenUserRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MaintenanceTaskEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.OnboardingCompletedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.OpLogFileCreationFailedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.OpLogFileDeletionFailedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.OutdatedClientVersionEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.SettingsFileReadFailedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.SettingsFileSaveFailedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ShowApplicationAreaEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ShowApplicationWindowUserRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.SyncDirectoryNotFoundEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.SyncDirectorySelectedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.SystemWasSuspendedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.TempDirectoryNotFoundEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.TemporaryOpLogFileCreationFailedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.TemporaryOpLogFileWriteFailedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.TryAgainLoginRequestedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UnauthorizedUserEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UncaughtThrowableEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UsbDetectedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserLoggedInEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserLogoutRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserPauseRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserResumeRequestEvent;
import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.filestore.OplogAndSettingsResetingSyncDirectoryInitializer;
import ch.dorvovex.mycloud.desktop.client.httpclient.BackgroundHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.httpclient.DesktopBackendHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.httpclient.IdentityHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.httpclient.MaintenanceHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.httpclient.StorageHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.local.LFDStateService;
import ch.dorvovex.mycloud.desktop.client.local.LFUStateService;
import ch.dorvovex.mycloud.desktop.client.local.reader.LocalReaderLifeCycleManager;
import ch.dorvovex.mycloud.desktop.client.logging.analyzer.LogCrashAnalyzer;
import ch.dorvovex.mycloud.desktop.client.logging.logcollector.LogSenderService;
import ch.dorvovex.mycloud.desktop.client.oplog.OplogFileStore;
import ch.dorvovex.mycloud.desktop.client.os.hotfolder.HotFolderManager;
import ch.dorvovex.mycloud.desktop.client.os.overlay.NativeOverlayIconRefreshTriggerService;
import ch.dorvovex.mycloud.desktop.client.os.systemtray.SystemTrayIconService;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.photouploader.PhotoManager;
import ch.dorvovex.mycloud.desktop.client.remote.RemoteKnownState;
import ch.dorvovex.mycloud.desktop.client.remote.reader.RemoteReaderServiceLifeCycleManager;
import ch.dorvovex.mycloud.desktop.client.remote.reader.WebSocketReaderLifeCycleManager;
import ch.dorvovex.mycloud.desktop.client.security.x509.SSLContextUtils;
import ch.dorvovex.mycloud.desktop.client.selectivesync.SelectiveSyncService;
import ch.dorvovex.mycloud.desktop.client.setting.AnalyticsSettings;
import ch.dorvovex.mycloud.desktop.client.setting.BackupDirectory;
import ch.dorvovex.mycloud.desktop.client.setting.ConsistencyState;
import ch.dorvovex.mycloud.desktop.client.setting.LogSenderSettings;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SelectiveSyncSettings;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserDetails;
import ch.dorvovex.mycloud.desktop.client.suspended.SystemSuspendedServiceLifeCycleManager;
import ch.dorvovex.mycloud.desktop.client.tracking.SimpleTrackingService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.login.LoginHelperController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity.FilesActivitiesList;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.mediaupload.MediaUploadActivitiesList;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.note.NotesList;
import ch.dorvovex.mycloud.desktop.client.ui.screen.welcome.WelcomeController;
import ch.dorvovex.mycloud.desktop.client.unsynced.UnsyncedFileFinder;
import ch.dorvovex.mycloud.desktop.client.util.AwaitUtils;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;
import ch.dorvovex.mycloud.desktop.client.util.credentialmanager.CredentialManager;

import com.github.sytero.desktop.client.DesktopClientSpringFxApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang3.SystemUtils;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Nearly every collaborator is injected as a Spring bean and held for the whole application run.
 * The only non-final fields are the start-up, running and screen-tracking state listed after the
 * injected ones.
 */
@Component
public class ApplicationLifeCycleManager {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationLifeCycleManager.class);

    private final ConfigurableApplicationContext applicationContext;
    private final UncaughtThrowableHandler uncaughtThrowableHandler;
    private final RuntimeClientSettings runtimeClientSettings;
    private final ShutdownHook shutdownHook;
    private final ProxyConfig proxyConfig;
    private final PathFactory pathFactory;
    private final LFDStateService lfdStateService;
    private final LFUStateService lfuStateService;
    private final SelectiveSyncService selectiveSyncService;
    private final NativeOverlayIconRefreshTriggerService nativeOverlayIconRefreshTriggerService;
    private final OplogAndSettingsResetingSyncDirectoryInitializer oplogAndSettingsResetingSyncDirectoryInitializer;
    private final RemoteKnownState remoteKnownState;
    private final FilesActivitiesList activitiesList;
    private final NotesList notesList;
    private final MediaUploadActivitiesList mediaUploadActivitiesList;
    private final BackgroundHttpClientProvider backgroundHttpClientProvider;
    private final StorageHttpClientProvider storageHttpClientProvider;
    private final MaintenanceHttpClientProvider maintenanceHttpClientProvider;
    private final DesktopBackendHttpClientProvider desktopBackendHttpClientProvider;
    private final IdentityHttpClientProvider identityHttpClientProvider;
    private final ExportBackendHttpClientProvider exportBackendHttpClientProvider;
    private final SettingsProvider settingsProvider;
    private final FileStoreFactory fileStoreFactory;
    private final BackupSettingsChecker backupSettingsChecker;
    private final LocalReaderLifeCycleManager localReaderLifeCycleManager;
    private final RemoteReaderServiceLifeCycleManager remoteReaderServiceLifeCycleManager;
    private final EngineLifeCycleManager engineLifeCycleManager;
    private final WebSocketReaderLifeCycleManager webSocketReaderLifeCycleManager;
    private final OplogFileStore oplogFileStore;
    private final SystemSuspendedServiceLifeCycleManager systemSuspendedServiceLifeCycleManager;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final AwaitUtils awaitUtils;
    private final EditionChecker editionChecker;
    private final SystemTrayIconService systemTrayIconService;
    private final HotFolderManager hotFolderManager;
    private final JavaFXPlatformUtil javaFXPlatformUtil;
    private final ClientRegistrationService clientRegistrationService;
    private final BackupProcessService backupProcessService;
    private final LogCrashAnalyzer logCrashAnalyzer;
    private final EndlessLoopFixer endlessLoopFixer;
    private final PhotoManager photoManager;
    private final SimpleTrackingService simpleTrackingService;
    private final UnsyncedFileFinder unsyncedFileFinder;
    private final ClientHttpUtils clientHttpUtils;
    private final LogSenderService logSenderService;

    private final LoginHelperController loginHelperController;

    /**
     * Guards initFixedComponents() so that SSL, the uncaught-throwable handler, runtime settings,
     * the shutdown hook and the settings provider are initialised once per process, even though
     * start() runs again after login, onboarding and backup-folder changes.
     */
    private boolean fixedComponentsInitDone;
    /**
     * True between a startWorkingThreads() and the next stopWorkingThreads(); the restart helpers
     * read it to decide whether to restart threads after their task, and
     * isApplicationStateActive() reports false while it is false.
     */
    private boolean workingThreadsAreRunning;
    private final CredentialManager credentialManager;

    private final DataExportEngineLifeCycleManager dataExportEngineLifeCycleManager;

    /**
     * The screen currently shown, or null after hideScreen(); it is assigned only inside the
     * lambdas queued by switchToScreen() and hideScreen().
     */
    private Screen<? extends ScreenController> currentScreen;
    /**
     * Holds the last non-null screen passed to switchToScreen() and survives hideScreen(), so the
     * tray "show window" request can reopen it. logoutUser() clears it on macOS only.
     */
    private Screen<? extends ScreenController> lastScreen;
    /**
     * Set around the nested start() in the backup-folder restart so that initChangingComponents()
     * does not switch to MAIN_BACKGROUND. The first-startup MAIN_FOREGROUND switch and the
     * onboarding screens ignore it.
     */
    private boolean dontSwitchScreen;

    @Autowired
    public ApplicationLifeCycleManager(ConfigurableApplicationContext applicationContext,
                                       UncaughtThrowableHandler uncaughtThrowableHandler,
                                       RuntimeClientSettings runtimeClientSettings,
                                       ShutdownHook shutdownHook,
                                       ProxyConfig proxyConfig,
                                       PathFactory pathFactory,
                                       LFDStateService lfdStateService,
                                       LFUStateService lfuStateService,
                                       SelectiveSyncService selectiveSyncService,
                                       NativeOverlayIconRefreshTriggerService nativeOverlayIconRefreshTriggerService,
                                       OplogAndSettingsResetingSyncDirectoryInitializer oplogAndSettingsResetingSyncDirectoryInitializer,
                                       RemoteKnownState remoteKnownState,
                                       FilesActivitiesList activitiesList,
                                       NotesList notesList,
                                       MediaUploadActivitiesList mediaUploadActivitiesList,
                                       BackgroundHttpClientProvider backgroundHttpClientProvider,
                                       StorageHttpClientProvider storageHttpClientProvider,
                                       MaintenanceHttpClientProvider maintenanceHttpClientProvider,
                                       DesktopBackendHttpClientProvider desktopBackendHttpClientProvider,
                                       IdentityHttpClientProvider identityHttpClientProvider,
                                       SettingsProvider settingsProvider,
                                       FileStoreFactory fileStoreFactory,
                                       BackupSettingsChecker backupSettingsChecker,
                                       LocalReaderLifeCycleManager localReaderLifeCycleManager,
                                       RemoteReaderServiceLifeCycleManager remoteReaderServiceLifeCycleManager,
                                       EngineLifeCycleManager engineLifeCycleManager,
                                       WebSocketReaderLifeCycleManager webSocketReaderLifeCycleManager,
                                       OplogFileStore oplogFileStore,
                                       SystemSuspendedServiceLifeCycleManager systemSuspendedServiceLifeCycleManager,
                                       ApplicationEventPublisher applicationEventPublisher,
                                       SystemTrayIconService systemTrayIconService,
                                       HotFolderManager hotFolderManager,
                                       JavaFXPlatformUtil javaFXPlatformUtil,
                                       AwaitUtils awaitUtils,
                                       EditionChecker editionChecker,
                                       ClientRegistrationService clientRegistrationService,
                                       BackupProcessService backupProcessService,
                                       LogCrashAnalyzer logCrashAnalyzer,
                                       EndlessLoopFixer endlessLoopFixer,
                                       PhotoManager photoManager,
                                       SimpleTrackingService simpleTrackingService,
                                       UnsyncedFileFinder unsyncedFileFinder,
                                       ClientHttpUtils clientHttpUtils,
                                       LogSenderService logSenderService,
                                       DataExportEngineLifeCycleManager dataExportEngineLifeCycleManager,
                                       ExportBackendHttpClientProvider exportBackendHttpClientProvider,
                                       LoginHelperController loginHelperController) {
        this.applicationContext = applicationContext;
        this.uncaughtThrowableHandler = uncaughtThrowableHandler;
        this.runtimeClientSettings = runtimeClientSettings;
        this.shutdownHook = shutdownHook;
        this.proxyConfig = proxyConfig;
        this.pathFactory = pathFactory;
        this.lfdStateService = lfdStateService;
        this.lfuStateService = lfuStateService;
        this.selectiveSyncService = selectiveSyncService;
        this.nativeOverlayIconRefreshTriggerService = nativeOverlayIconRefreshTriggerService;
        this.oplogAndSettingsResetingSyncDirectoryInitializer = oplogAndSettingsResetingSyncDirectoryInitializer;
        this.remoteKnownState = remoteKnownState;
        this.activitiesList = activitiesList;
        this.notesList = notesList;
        this.mediaUploadActivitiesList = mediaUploadActivitiesList;
        this.backgroundHttpClientProvider = backgroundHttpClientProvider;
        this.storageHttpClientProvider = storageHttpClientProvider;
        this.maintenanceHttpClientProvider = maintenanceHttpClientProvider;
        this.desktopBackendHttpClientProvider = desktopBackendHttpClientProvider;
        this.identityHttpClientProvider = identityHttpClientProvider;
        this.settingsProvider = settingsProvider;
        this.fileStoreFactory = fileStoreFactory;
        this.backupSettingsChecker = backupSettingsChecker;
        this.localReaderLifeCycleManager = localReaderLifeCycleManager;
        this.remoteReaderServiceLifeCycleManager = remoteReaderServiceLifeCycleManager;
        this.engineLifeCycleManager = engineLifeCycleManager;
        this.webSocketReaderLifeCycleManager = webSocketReaderLifeCycleManager;
        this.oplogFileStore = oplogFileStore;
        this.systemSuspendedServiceLifeCycleManager = systemSuspendedServiceLifeCycleManager;
        this.applicationEventPublisher = applicationEventPublisher;
        this.systemTrayIconService = systemTrayIconService;
        this.hotFolderManager = hotFolderManager;
        this.javaFXPlatformUtil = javaFXPlatformUtil;
        this.awaitUtils = awaitUtils;
        this.editionChecker = editionChecker;
        this.clientRegistrationService = clientRegistrationService;
        this.backupProcessService = backupProcessService;
        this.logCrashAnalyzer = logCrashAnalyzer;
        this.endlessLoopFixer = endlessLoopFixer;
        this.photoManager = photoManager;
        this.simpleTrackingService = simpleTrackingService;
        this.unsyncedFileFinder = unsyncedFileFinder;
        this.clientHttpUtils = clientHttpUtils;
        this.logSenderService = logSenderService;
        // The credential manager is taken from the settings once, here, and is then used for every
        // later login to store the bearer token.
        this.credentialManager = settingsProvider.get().getCredentialManager();
        this.dataExportEngineLifeCycleManager = dataExportEngineLifeCycleManager;
        this.exportBackendHttpClientProvider = exportBackendHttpClientProvider;
        this.loginHelperController = loginHelperController;
    }

    /**
     * Not synchronized, unlike most listeners; it only forwards the requested screen and its data,
     * which must be non-null for switchToScreen's assertion.
     */
    @EventListener(ChangeScreenUserRequestEvent.class)
    public void onChangeScreenUserRequestEvent(ChangeScreenUserRequestEvent changeScreenUserRequestEvent) {
        Screen<? extends ScreenController> screen = changeScreenUserRequestEvent.getScreen();
        Map<String, Object> data = changeScreenUserRequestEvent.getData();
        switchToScreen(screen, data);
    }

    /**
     * After a successful login this stores the identity data and bearer token and resets every
     * per-user sync setting. It then calls start(), which, with the sync directory just set to
     * null, shows the SYNC_DIRECTORY screen and returns early.
     */
    @EventListener(UserLoggedInEvent.class)
    public synchronized void onUserLoggedInEvent(UserLoggedInEvent userLoggedInEvent) {
        LOG.info("User logged in");

        String bearerToken = userLoggedInEvent.getBearerToken();
        IdentityMeResponse identityMeResponse = userLoggedInEvent.getIdentityMeResponse();
        settingsProvider.update(settings -> {
            settings.setUserid(identityMeResponse.Identifier);
            // The flag stored is the boolean that credentialManager.setBearerToken returns, so
            // later reads of the settings know whether the token went to the credential manager.
            // The token is still also written into the settings on the next line.
            settings.setUseCredentialManager(credentialManager.setBearerToken(bearerToken));
            settings.setBearerToken(bearerToken);

            UserDetails userDetails = new UserDetails();
            userDetails.setLastName(identityMeResponse.LastName);
            userDetails.setFirstName(identityMeResponse.FirstName);
            userDetails.setEmail(identityMeResponse.Email);
            userDetails.setUserName(identityMeResponse.UserName);
            settings.setUserDetails(userDetails);

            // Clearing the sync and backup directories and replacing the selective-sync,
            // log-sender, consistency and LFU/LFD state with fresh objects keeps state from a
            // previous account from leaking into this one. The null sync directory also forces
            // onboarding to run again.
            settings.setSyncDirectory(null);
            settings.setBackupDirectories4(null);
            settings.setLastFullySyncedUploadDateTime(0L);
            settings.setSelectiveSyncSettings(new SelectiveSyncSettings());
            settings.setLogSenderSettings(new LogSenderSettings());
            settings.setConsistencyState(new ConsistencyState());
            settings.setLFUStateSettings2(new LFUStateService.LFUStateSettings());
            settings.setLFDStateSettings2(new LFDStateService.LFDStateSettings());

            AnalyticsSettings analyticsSettings = new AnalyticsSettings();
            analyticsSettings.setAnalyticsIdentifier(identityMeResponse.AnalyticsIdentifier);
            settings.setAnalyticsSettings(analyticsSettings);

            // The file size limit comes from the subscription in the identity response, so a login
            // replaces any earlier limit.
            settings.setFileSizeLimit(identityMeResponse.Subscription.MaxFileSize);
        });

        // Media settings live in a separate store from the main settings, so the pending media
        // upload list is cleared in its own update.
        settingsProvider.updateMediaSettings(mediaSettings -> mediaSettings.setMediaUploadList(null));

        start();
    }

    /**
     * Only persists the chosen directory and installs the hot folder. Working threads start later,
     * when onboarding completes and start() finds both a user id and a sync directory.
     */
    @EventListener(SyncDirectorySelectedEvent.class)
    public synchronized void onSyncDirectorySelectedEvent(SyncDirectorySelectedEvent syncDirectorySelectedEvent) {
        LOG.info("SyncDirectory selected: {}", syncDirectorySelectedEvent.getSyncDirectory());
        Path syncDirectory = syncDirectorySelectedEvent.getSyncDirectory();
        settingsProvider.update(settings -> settings.setSyncDirectory(syncDirectory.toString()));

        hotFolderManager.install();
    }

    /**
     * Second start() of the onboarding flow; with the user id and sync directory now set,
     * initChangingComponents() gets past its screen checks and can start the threads.
     */
    @EventListener(OnboardingCompletedEvent.class)
    public synchronized void onOnboardingCompletedEvent() {
        LOG.info("Onboarding completed");
        start();
    }

    /**
     * Threads are stopped before the paused event goes out, so listeners of that event see the
     * engine already stopped. Resume does the reverse: it announces initialisation first, then
     * starts the threads.
     */
    @EventListener(UserPauseRequestEvent.class)
    public synchronized void onUserPauseRequestEvent() {
        LOG.info("UserPause client");
        stopWorkingThreads();
        applicationEventPublisher.publishEngineUserPausedEvent();
    }

    @EventListener(UserResumeRequestEvent.class)
    public synchronized void onUserResumeRequestEvent() {
        LOG.info("UserResume client");
        applicationEventPublisher.publishEngineInitializingEvent();
        startWorkingThreads();
    }

    /**
     * Same order as the user pause, but the auto-paused event is published, so listeners can tell
     * a user pause from an automatic one.
     */
    @EventListener(AutoPauseRequestEvent.class)
    public synchronized void onAutoPauseRequestEvent() {
        LOG.info("AutoPause client");
        stopWorkingThreads();
        applicationEventPublisher.publishEngineAutoPausedEvent();
    }

    @EventListener(AutoResumeRequestEvent.class)
    public synchronized void onAutoResumeRequestEvent() {
        LOG.info("AutoResume client");
        applicationEventPublisher.publishEngineInitializingEvent();
        startWorkingThreads();
    }

    @EventListener(UserLogoutRequestEvent.class)
    public synchronized void onUserLogoutRequestEvent() {
        LOG.info("User logout after user request");
        logoutUser();
    }

    /**
     * Not synchronized; it just queues a hide of every showing window on the JavaFX thread.
     */
    @EventListener(HideScreenUserRequestEvent.class)
    public void onHideScreenUserRequestEvent() {
        hideScreen();
    }

    /**
     * withForce decides whether cleanupAndExitApplication also schedules a hard JVM exit after the
     * cleanup has had a few seconds to run.
     */
    @EventListener(ExitApplicationRequestEvent.class)
    public synchronized void onExitApplicationRequestEventEvent(ExitApplicationRequestEvent exitApplicationRequestEvent) {
        LOG.info("Exit application request received, force: {}", exitApplicationRequestEvent.withForce());
        cleanupAndExitApplication(exitApplicationRequestEvent.withForce());
    }

    /**
     * This client does not recover here. An outdated version is turned into a restart request of
     * the update kind, and the read and save failures below into an unhandled-state restart
     * request.
     */
    @EventListener(OutdatedClientVersionEvent.class)
    public synchronized void onOutdatedClientVersionEvent() {
        LOG.warn("Outdated client version detected");
        applicationEventPublisher.publishRestartClientRequestUpdateClientEvent();
    }

    @EventListener(SettingsFileReadFailedEvent.class)
    public synchronized void onSettingsFileReadFailedEvent() {
        LOG.warn("Settings file read failed");
        applicationEventPublisher.publishRestartClientRequestUnhandledStateEvent();
    }

    @EventListener(SettingsFileSaveFailedEvent.class)
    public synchronized void onSettingsFileSaveFailedEvent(SettingsFileSaveFailedEvent settingsFileSaveFailedEvent) {
        LOG.error("Settings file save failed", settingsFileSaveFailedEvent.getException());
        applicationEventPublisher.publishRestartClientRequestUnhandledStateEvent();
    }

    /**
     * Reopens the last screen. Cases: lastScreen MAIN_BACKGROUND or MAIN_FOREGROUND always opens
     * MAIN_FOREGROUND. lastScreen WELCOME reopens WELCOME, unless WELCOME is current, flagged as
     * shown and its controller's window is already showing, in which case nothing is published.
     * Any other lastScreen, including null, is only logged.
     */
    @EventListener(ShowApplicationWindowUserRequestEvent.class)
    public synchronized void onShowApplicationWindowUserRequestEvent() {
        boolean showMainScreen = lastScreen != null && (lastScreen == Screen.MAIN_BACKGROUND || lastScreen == Screen.MAIN_FOREGROUND);
        if (showMainScreen) {
            LOG.info("onShowApplicationWindowUserRequestEvent - Show Screen MAIN_BACKGROUND/MAIN_FOREGROUND ");
            applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND);
        } else if (lastScreen != null && lastScreen == Screen.WELCOME) {
            LOG.info("onShowApplicationWindowUserRequestEvent - Do not show Main Screen - lastScreen Screen.WELCOME isShow; {}", lastScreen.isShow());
            // currentScreen is compared by reference to the WELCOME constant; a null
            // currentScreen, as after hideScreen(), skips this check and falls through to
            // publishing.
            if (currentScreen != null && currentScreen == Screen.WELCOME && currentScreen.isShow()) {
                WelcomeController welcomeController = applicationContext.getBean(WelcomeController.class);
                boolean welcomeControllerIsShowing = welcomeController.isWindowsShowing();
                LOG.info("onShowApplicationWindowUserRequestEvent - currentScreen is Welcome, isShow: {} - welcomeControllerIsShowing: {} ", currentScreen.isShow(),
                        welcomeControllerIsShowing);
                if( welcomeControllerIsShowing) {
                    LOG.debug("return no Welcome Show event");
                    return;
                }
                LOG.debug("--> return Welcome Show event -> publishChangeScreenUserRequestEvent");
            }
            applicationEventPublisher.publishChangeScreenUserRequestEvent(lastScreen);
        } else {
            LOG.info("onShowApplicationWindowUserRequestEvent - Do not show Main Screen - lastScreen: {}", lastScreen);
        }
    }

    /**
     * The hide is queued before the switch, so any open window is closed before the LOGIN
     * controller is initialised. switchToScreen would also hide, since LOGIN differs from the
     * current screen.
     */
    @EventListener(TryAgainLoginRequestedEvent.class)
    public synchronized void onTryAgainLoginRequestedEvent() {
        hideScreen();
        switchToScreen(Screen.LOGIN, Collections.emptyMap());
    }

    /**
     * A 401 from the backend is handled like an explicit logout: the server-side logout, the
     * thread shutdown, the settings reset and the return to WELCOME all run.
     */
    @EventListener(UnauthorizedUserEvent.class)
    public synchronized void onUnauthorizedUserEvent() {
        LOG.info("User logout after unauthorized response");
        logoutUser();
    }

    /**
     * Any uncaught throwable reported by the handler registered in initFixedComponents() ends in
     * an unhandled-state restart request rather than an attempt to continue.
     */
    @EventListener(UncaughtThrowableEvent.class)
    public synchronized void onUncaughtThrowableEvent(UncaughtThrowableEvent uncaughtThrowableEvent) {
        LOG.error("Uncaught exception", uncaughtThrowableEvent.getThrowable());
        applicationEventPublisher.publishRestartClientRequestUnhandledStateEvent();
    }

    /**
     * After a system suspend only the remote reader is marked dirty; the working threads keep
     * running and are not restarted here.
     */
    @EventListener(SystemWasSuspendedEvent.class)
    public synchronized void onSystemWasSuspendedEvent(SystemWasSuspendedEvent systemWasSuspendedEvent) {
        LOG.warn("System was suspended: {}", systemWasSuspendedEvent);
        remoteReaderServiceLifeCycleManager.remoteReaderMarkDirty();
    }

    /**
     * If threads were running, they are stopped and started again in the same call; if they were
     * not, nothing happens. initChangingComponents() also calls this directly from inside start(),
     * where the monitor is already held by the same thread, so the reentrant lock does not block.
     */
    @EventListener(SyncDirectoryNotFoundEvent.class)
    public synchronized void onSyncDirectoryNotFoundEvent() {
        LOG.warn("SyncDirectory was not found");

        boolean restartOfWorkingThreadsAreNecessary = workingThreadsAreRunning;
        if (workingThreadsAreRunning) {
            stopWorkingThreads();
        }

        if (restartOfWorkingThreadsAreNecessary) {
            startWorkingThreads();
        }
    }

    /**
     * Each maintenance type wraps its task in a matching restart helper so the task runs while the
     * affected workers are stopped. An unknown type throws IllegalStateException back to the
     * publisher.
     */
    @EventListener(MaintenanceTaskEvent.class)
    public synchronized void onMaintenanceTaskEvent(MaintenanceTaskEvent maintenanceTaskEvent) {
        switch (maintenanceTaskEvent.getMaintenanceType()) {
            case SELECTIVE_SYNC: {
                restartAfterSelectiveSyncChanged(maintenanceTaskEvent.getTask());
            }
            break;
            case BACKUP_FOLDERS_CHANGED: {
                restartAfterBackupFoldersChanged(maintenanceTaskEvent.getTask());
            }
            break;
            case FILE_SIZE_LIMIT_CHANGED: {
                restartAfterFileSizeLimitChanged(maintenanceTaskEvent.getTask());
            }
            break;
            // BACKUP_TAKEOVER reuses the backup-folder restart, but any exception from it,
            // including one from its nested start(), is logged as a warning and swallowed instead
            // of propagating.
            case BACKUP_TAKEOVER: {
                try {
                    restartAfterBackupFoldersChanged(maintenanceTaskEvent.getTask());
                } catch (Exception e) {
                    LOG.warn("Exception restartAfterBackupFoldersChanged {} ", e.getMessage());
                }
            }
            break;
            default: {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * The op-log and temp-directory failures below are all treated alike: log a warning and
     * request an unhandled-state restart.
     */
    @EventListener(OpLogFileCreationFailedEvent.class)
    public synchronized void onOpLogFileCreationFailedEvent() {
        LOG.warn("Oplog file creation failed");
        applicationEventPublisher.publishRestartClientRequestUnhandledStateEvent();
    }

    @EventListener(TemporaryOpLogFileCreationFailedEvent.class)
    public synchronized void onTemporaryOpLogFileCreationFailedEvent() {
        LOG.warn("Temporary oplog file creation failed");
        applicationEventPublisher.publishRestartClientRequestUnhandledStateEvent();
    }

    @EventListener(TemporaryOpLogFileWriteFailedEvent.class)
    public synchronized void onTemporaryOpLogFileWriteFailedEvent() {
        LOG.warn("Temporary oplog write creation failed");
        applicationEventPublisher.publishRestartClientRequestUnhandledStateEvent();
    }

    @EventListener(OpLogFileDeletionFailedEvent.class)
    public synchronized void onOpLogFileDeletionFailedEvent() {
        LOG.warn("Oplog file deletion failed");
        applicationEventPublisher.publishRestartClientRequestUnhandledStateEvent();
    }

    @EventListener(TempDirectoryNotFoundEvent.class)
    public synchronized void onTempDirectoryNotFoundEvent() {
        LOG.warn("Temp directory not found");
        applicationEventPublisher.publishRestartClientRequestUnhandledStateEvent();
    }

    /**
     * Public entry point, also re-entered from onUserLoggedInEvent, onOnboardingCompletedEvent and
     * the backup-folder restart. It returns early, without publishing startup-done, whenever
     * initChangingComponents() reports that onboarding or a missing directory prevents a start.
     */
    public synchronized void start() {
        LOG.info("Start");

        initFixedComponents();

        boolean initChangingComponentsSucceeded = initChangingComponents();
        if (!initChangingComponentsSucceeded) {
            LOG.warn("Cannot start yet, changing components are not initialized yet");
            return;
        }

        // With the paused flag saved, no threads are started and client registration is skipped; a
        // user pause request is published instead, which this class's own pause listener handles
        // by stopping threads and publishing the paused event.
        if (settingsProvider.get().isStatusPaused()) {
            LOG.info("set Paused State on Startup");
            applicationEventPublisher.publishUserPauseRequest();
        } else {
            startWorkingThreads();
            clientRegistrationService.registerClientIfNeeded();
        }

        // The crash-log analyzer needs a UI, so it is initialised only when not headless.
        if (!javaFXPlatformUtil.isHeadless()) {
            logCrashAnalyzer.init();
        }

        LOG.info("Start done");
        applicationEventPublisher.publishStartupDone();

        // Startup data set when the app was launched to show a specific area is replayed only
        // after a full start. initChangingComponents() clears it when no user and no sync
        // directory exist, so it is dropped in that case.
        Map<String, Object> startupData = DesktopClientSpringFxApp.getStartupData();
        if (startupData != null) {
            LOG.info("deferred start data area: {}", startupData);
            applicationEventPublisher.publishShowApplicationArea(startupData);
        }
    }

    /**
     * Called only from the synchronized start(), so the check-then-set on fixedComponentsInitDone
     * runs under the instance lock.
     */
    private void initFixedComponents() {
        if (!fixedComponentsInitDone) {
            SSLContextUtils.init();
            uncaughtThrowableHandler.init();
            runtimeClientSettings.init();
            shutdownHook.init();
            settingsProvider.init();

            fixedComponentsInitDone = true;
        }
    }

    /**
     * Not synchronized. It re-initialises the identity and desktop backend clients with the
     * currently stored token before the edition check, so the check uses the latest credentials.
     */
    public void checkBackupFeatureNow() {
        Settings settings = settingsProvider.get();
        String bearerToken = settings.getBearerToken();
        identityHttpClientProvider.init(bearerToken);
        desktopBackendHttpClientProvider.init(bearerToken);

        editionChecker.checkBackupFeatureNow();
    }

    /**
     * Returns false whenever start() must stop. That happens in four cases: onboarding (no sync
     * directory), a missing enabled backup directory, a missing sync directory, or a failed op-log
     * and settings reset. Each false return has already switched screen, notified the user or
     * triggered a thread restart. True means all stores, clients and services are initialised.
     */
    private boolean initChangingComponents() {
        long start = System.currentTimeMillis();

        // The proxy and the first HTTP clients are set up before the screen decision, so the
        // welcome and onboarding screens can already reach the backend. The token is read once and
        // reused for every client below.
        proxyConfig.init();
        Settings settings = settingsProvider.get();
        String bearerToken = settings.getBearerToken();
        backgroundHttpClientProvider.init(bearerToken);
        desktopBackendHttpClientProvider.init(bearerToken);
        exportBackendHttpClientProvider.init(bearerToken);

        boolean isUserLoggedIn = settings.getUserid() != null;
        boolean hasSyncDirectory = settings.getSyncDirectory() != null;
        // Cases: no user id and no sync directory shows WELCOME and drops deferred startup data; a
        // user id without a sync directory shows SYNC_DIRECTORY. Only these two cases stop here;
        // every other case continues.
        if (!isUserLoggedIn && !hasSyncDirectory) {
            DesktopClientSpringFxApp.clearStartupData();
            switchToScreen(Screen.WELCOME, Collections.emptyMap());
            return false;
        } else if (isUserLoggedIn && !hasSyncDirectory) {
            switchToScreen(Screen.SYNC_DIRECTORY, Collections.emptyMap());
            return false;
        }

        boolean isFirstStartupDone = settings.isFirstStartupDone();
        // The first successful start brings the main window to the foreground once and records
        // that, so later starts open MAIN_BACKGROUND, unless dontSwitchScreen is set.
        if (!isFirstStartupDone) {
            LOG.info("First startup");
            switchToScreen(Screen.MAIN_FOREGROUND, Collections.emptyMap());
            settingsProvider.update(s -> s.setFirstStartupDone(true));
        } else if (!dontSwitchScreen) {
            switchToScreen(Screen.MAIN_BACKGROUND, Collections.emptyMap());
        }

        fileStoreFactory.addSyncDirectory(settings.getSyncDirectory());

        List<BackupDirectory> backupDirectories = settings.getBackupDirectories4();
        boolean hasBackupDirectory = backupDirectories != null;

        // A null backup list means no backups. Stopped entries are skipped, while the first
        // enabled entry whose directory is missing makes the backup service stop that backup and
        // notify the user, and aborts the whole start with false.
        if (hasBackupDirectory) {
            for (BackupDirectory backupDirectory : backupDirectories) {
                if (backupDirectory.isStopped()) {
                    continue;
                }

                Path backupDirectoryPath= new File(backupDirectory.getPath()).toPath();
                String backupDirectoryStorageRoot = backupDirectory.getStorageRoot();

                try {
                    fileStoreFactory.addBackupDirectory(backupDirectoryPath, backupDirectoryStorageRoot);
                } catch (SyncDirectoryNotFoundException e) {
                    backupProcessService.stopAndNotifyUserBackup(backupDirectoryPath, e);
                    return false;
                }
            }
        }

        try {
            // Each store is initialised with the absolute form of its root. A backup store whose
            // root is missing is skipped. The sync store's SyncDirectoryNotFoundException reaches
            // the outer catch, which restarts threads if they were running and aborts with false.
            for (FileStore fileStore : fileStoreFactory.getFileStores()) {
                AbsoluteSyncPath syncDirectoryAbsolutePath;
                if (!fileStore.isSync()) {
                    try {
                        syncDirectoryAbsolutePath = fileStore.getRootDirectory();
                    } catch (SyncDirectoryNotFoundException e) {
                        LOG.debug("BackupDirectory was not found, fileStore: {}", fileStore, e);
                        continue;
                    }
                } else {
                    syncDirectoryAbsolutePath = fileStore.getRootDirectory();
                }
                String syncDirectory = syncDirectoryAbsolutePath.asJavaPath().toAbsolutePath().toString();
                fileStore.init(pathFactory, syncDirectory);
            }
        } catch (SyncDirectoryNotFoundException e) {
            LOG.warn("SyncDirectory was not found", e);
            onSyncDirectoryNotFoundEvent();
            return false;
        }

        // The rest of the clients and the LFD, LFU and selective-sync state services are set up
        // only once the file stores are in place.
        identityHttpClientProvider.init(bearerToken);
        storageHttpClientProvider.init(bearerToken);
        maintenanceHttpClientProvider.init(bearerToken);
        exportBackendHttpClientProvider.init(bearerToken);
        lfdStateService.init();
        lfuStateService.init();
        selectiveSyncService.init();

        // The overlay icon refresher watches the sync store's root, taken from the factory after
        // the stores have been initialised.
        AbsoluteSyncPath syncDirectoryAbsolutePath = fileStoreFactory.getSyncDirectory();
        String syncDirectory = syncDirectoryAbsolutePath.asJavaPath().toAbsolutePath().toString();
        nativeOverlayIconRefreshTriggerService.init(Paths.get(syncDirectory));

        try {
            oplogAndSettingsResetingSyncDirectoryInitializer.init();
        } catch (SyncDirectoryNotFoundException e) {
            LOG.warn("SyncDirectory not found", e);
            onSyncDirectoryNotFoundEvent();
            return false;
        }

        // A failed load of the remote known state does not abort the start: the last fully synced
        // upload time is set to 0 and the state is reset, so the data will be rebuilt from the
        // server.
        try {
            remoteKnownState.init();
        } catch (IllegalStateException e) {
            LOG.error("Sync or Backup directory was not found", e);
            settingsProvider.update(s -> s.setLastFullySyncedUploadDateTime(0L));
            remoteKnownState.reset();
        } catch (SyncDirectoryNotFoundException e) {
            LOG.warn("Sync or Backup directory was not found", e);
            settingsProvider.update(s -> s.setLastFullySyncedUploadDateTime(0L));
            remoteKnownState.reset();
        }

        hotFolderManager.initializeOnApplicationStart();

        editionChecker.checkBackupFeatureInTheBackground();

        LOG.info("initChangingComponents: {} ms", System.currentTimeMillis() - start);
        return true;
    }

    /**
     * Starts one local reader per file store, skipping backup stores whose root is currently
     * missing, then the remote reader, engine, web-socket reader and suspend watcher. The running
     * flag is set only after all of them have started.
     */
    private void startWorkingThreads() {
        for (FileStore fileStore : fileStoreFactory.getFileStores()) {
            if (!fileStore.isSync()) {
                try {
                    fileStore.getRootDirectory(); //first check if BackupDirectory is present or not, if not skip...
                } catch (SyncDirectoryNotFoundException e) {
                    LOG.debug("BackupDirectory was not found, fileStore: {}", fileStore, e);
                    continue;
                }
            }
            localReaderLifeCycleManager.add(fileStore);
            localReaderLifeCycleManager.start(fileStore);
        }

        remoteReaderServiceLifeCycleManager.start();
        engineLifeCycleManager.start();
        webSocketReaderLifeCycleManager.start();
        systemSuspendedServiceLifeCycleManager.start();

        workingThreadsAreRunning = true;
    }

    /**
     * Stops services in the reverse order of startWorkingThreads(): the watchers that feed work
     * come down before the engine, and the local readers last. Local readers are stopped and
     * removed for every store the factory returns.
     */
    private void stopWorkingThreads() {
        LOG.info("Stop of working threads started");
        systemSuspendedServiceLifeCycleManager.stop();
        webSocketReaderLifeCycleManager.stop();
        engineLifeCycleManager.stop();
        remoteReaderServiceLifeCycleManager.stop();
        for (FileStore fileStore : fileStoreFactory.getFileStores()) {
            localReaderLifeCycleManager.stop(fileStore);
            localReaderLifeCycleManager.remove(fileStore);
        }
        workingThreadsAreRunning = false;
        LOG.info("Stop of working threads done");
    }


    /**
     * Data must be non-null, as the assertion states. A hide is queued first unless the same
     * screen is requested again. The queued lambda then records the screen, keeps lastScreen at
     * the last non-null value, and initialises the screen's Spring controller with the show flag,
     * init actions and data. A null screen only hides.
     */
    private void switchToScreen(Screen<? extends ScreenController> screen, Map<String, Object> data) {
        assert data != null;
        if (screen == null || screen != currentScreen) {
            hideScreen();
        }

        javaFXPlatformUtil.runLater(() -> {
            currentScreen = screen;
            lastScreen = currentScreen != null ? currentScreen : lastScreen;

            if (currentScreen != null) {
                Class<? extends ScreenController> controllerClass = currentScreen.getControllerClass();
                ScreenController controller = applicationContext.getBean(controllerClass);
                controller.init(screen.isShow(), screen.getScreenInitActions(), data);
            }
        });
    }

    /**
     * Runs on the JavaFX thread. It hides every showing window, logging a warning when more than
     * one is open, and clears currentScreen but not lastScreen.
     */
    private void hideScreen() {
        javaFXPlatformUtil.runLater(() -> {
            List<Window> openWindows = new ArrayList<>(Stage.getWindows().filtered(Window::isShowing));
            boolean unexpectedNumberOfWindows = openWindows.size() > 1;
            if (unexpectedNumberOfWindows) {
                LOG.warn("Maximum 1 stage should be visible at the same time but: {}", openWindows);
            }
            openWindows.forEach(Window::hide);
            currentScreen = null;
        });
    }

    /**
     * POSTs to the identity logout URI with the identity client, which still carries the bearer
     * token. A 200 and a 401 both mean the session is gone; other codes and IO errors are only
     * logged, so the local logout goes on either way.
     */
    private void performServerSideLogout() {
        CloseableHttpClient identityHttpClient = identityHttpClientProvider.get();
        HttpPost httpPost = new HttpPost(runtimeClientSettings.getIdentityLogoutURI());

        try (CloseableHttpResponse response = clientHttpUtils.execute(identityHttpClient, httpPost)) {
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    LOG.info("Server-side logout successful");
                    break;
                case HttpStatus.SC_UNAUTHORIZED:
                    LOG.info("Token invalid, already logged out");
                    break;
                default:
                    LOG.error("Server-side logout failed. Status code: {}", statusCode);
                    break;
            }
        } catch (IOException e) {
            LOG.error("Server-side logout failed", e);
        }
    }

    /**
     * The server-side logout runs first, while the identity client and settings still hold the
     * user's token. After that the threads, UI lists, registration, op log, settings, hot folder
     * and file stores are torn down, and WELCOME is shown.
     */
    private void logoutUser() {
        performServerSideLogout();

        stopWorkingThreads();

        javaFXPlatformUtil.runLater(() -> {
            activitiesList.reset();
            notesList.reset();
            mediaUploadActivitiesList.reset();
        });

        clientRegistrationService.stop();
        oplogFileStore.reset();
        settingsProvider.reset();

        hotFolderManager.uninstall();
        fileStoreFactory.clear();

        // Tray-icon removal and hot-folder cleanup run on a daemon thread, which cannot keep the
        // JVM alive.
        Thread cleanupInDemonThread = new Thread(() -> {
            systemTrayIconService.removeSystemTrayIcon();
            hotFolderManager.cleanupOnApplicationShutDown();
            workaroundForRaceConditionBetweenPlatformExitAndRemoveSystemTrayIcon();
        });
        cleanupInDemonThread.setName("CleanupWorkerThread");
        cleanupInDemonThread.setDaemon(true);
        cleanupInDemonThread.start();

        // On macOS the logout waits for the cleanup thread: after every 100 ms sleep the counter
        // goes up, and the loop breaks when it passes 20. That makes at most 20 sleeps, about 2 s,
        // before lastScreen is cleared and WELCOME is shown.
        if (SystemUtils.IS_OS_MAC_OSX) {
            int counter = 1;
            while (cleanupInDemonThread.isAlive()) {
                LOG.info("cleanup demonThread isAlive, check counter {}",counter);
                awaitUtils.sleep(100L);
                counter++;
                if( counter > 20 ) {
                    break;
                }
            }
            lastScreen = null;
            LOG.info("set lastScreen to null");
        }

        switchToScreen(Screen.WELCOME, Collections.emptyMap());

    }

    /**
     * Threads are stopped only if they were running, and the unsynced-file list is cleared before
     * the task changes the selective-sync settings. Threads are restarted afterwards only if they
     * had been running, so a paused client stays paused.
     */
    private void restartAfterSelectiveSyncChanged(Runnable task) {
        boolean restartOfWorkingThreadsAreNecessary = workingThreadsAreRunning;
        if (workingThreadsAreRunning) {
            stopWorkingThreads();
        }

        unsyncedFileFinder.clearList(true);
        task.run();

        if (restartOfWorkingThreadsAreNecessary) {
            startWorkingThreads();
        }
    }

    /**
     * The backup folders change the set of file stores, so unlike the other helpers this one
     * always stops threads and reruns the whole start(). The nested start() rebuilds the stores
     * and restarts the threads without moving the user to MAIN_BACKGROUND.
     */
    private void restartAfterBackupFoldersChanged(Runnable task) {
        stopWorkingThreads();
        task.run();

        dontSwitchScreen = true;
        start();
        dontSwitchScreen = false;
    }

    /**
     * Same stop, run and conditional restart pattern as the selective-sync helper, restarting only
     * the working threads without re-running start().
     */
    private void restartAfterFileSizeLimitChanged(Runnable task) {
        boolean restartOfWorkingThreadsAreNecessary = workingThreadsAreRunning;
        if (workingThreadsAreRunning) {
            stopWorkingThreads();
        }

        task.run();

        if (restartOfWorkingThreadsAreNecessary) {
            dontSwitchScreen = true;
            startWorkingThreads();
            dontSwitchScreen = false;
        }
    }

    /**
     * The exit thread removes the tray icon, cleans up the hot folder, waits 100 ms and exits the
     * JavaFX platform. At the same time the calling thread stops the working threads and each
     * background service. With force, a JVM exit follows about 3 s later.
     */
    private void cleanupAndExitApplication(boolean withForce) {
        Thread cleanupInDemonThread = new Thread(() -> {
            systemTrayIconService.removeSystemTrayIcon();
            hotFolderManager.cleanupOnApplicationShutDown();
            workaroundForRaceConditionBetweenPlatformExitAndRemoveSystemTrayIcon();
            javaFXPlatformUtil.exit();
        });
        cleanupInDemonThread.setName("CleanupAndExitApplicationWorkerThread");
        cleanupInDemonThread.setDaemon(true);
        cleanupInDemonThread.start();

        stopWorkingThreads();
        simpleTrackingService.stop();
        editionChecker.stop();
        clientRegistrationService.stop();
        endlessLoopFixer.stop();
        backupSettingsChecker.stop();
        photoManager.stop();
        logSenderService.stop();

        if (withForce) {
            scheduleForceExit(3000);
        }
    }

    /**
     * Exits the JavaFX platform, closes the application context and, after the
     * given delay, terminates the JVM.
     */
    private void scheduleForceExit(int delayMillis) {
        Thread t = new Thread(() -> {
            try {
                Platform.exit();
                if (applicationContext != null) {
                    applicationContext.close();
                }
                // This thread is not a daemon, so it keeps the JVM alive through the delay until
                // System.exit(0). An interrupt during the sleep skips the exit and is only logged.
                Thread.sleep(delayMillis);
                System.exit(0);
            } catch (InterruptedException ex) {
                LOG.debug("InterruptedException during force exit delay", ex);
            }
        }, "ForceExitThread");
        t.start();
    }

    /**
     * A fixed 100 ms pause, run after the tray icon is removed and before the platform exits in
     * the exit path.
     */
    private void workaroundForRaceConditionBetweenPlatformExitAndRemoveSystemTrayIcon() {
        awaitUtils.sleep(100L);
    }

    /**
     * Restarts only the remote reader and the local readers of backup stores around the task,
     * leaving the engine, the web-socket reader and the suspend watcher running.
     */
    private void restartAfterBackupTakeOverChanged(Runnable task) {
        remoteReaderServiceLifeCycleManager.stop();
        for (FileStore fileStore : fileStoreFactory.getFileStores()) {
            if (fileStore.isBackup()) {
                localReaderLifeCycleManager.stop(fileStore);
                localReaderLifeCycleManager.remove(fileStore);
            }
        }
        workingThreadsAreRunning = false;
        LOG.info("Stop of working threads done");

        task.run();

        dontSwitchScreen = true;
        for (FileStore fileStore : fileStoreFactory.getFileStores()) {
            if (fileStore.isBackup()) {
                localReaderLifeCycleManager.start(fileStore);
            }
        }
        remoteReaderServiceLifeCycleManager.start();
        dontSwitchScreen = false;
    }

    /**
     * True only if the working threads are running and a user id and sync directory are both set.
     * Any exception while reading settings also gives false, so callers never see it throw.
     */
    public boolean isApplicationStateActive() {
        try {
            if (!workingThreadsAreRunning) {
                return false;
            }

            Settings settings = settingsProvider.get();
            boolean isUserLoggedIn = settings.getUserid() != null;
            boolean hasSyncDirectory = settings.getSyncDirectory() != null;
            if (!isUserLoggedIn || !hasSyncDirectory) {
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The USB detector screen receives the event's data unchanged; that data must be non-null for
     * switchToScreen's assertion.
     */
    @EventListener(UsbDetectedEvent.class)
    public synchronized void onUsbDetectedEvent(UsbDetectedEvent event) {
        hideScreen();
        switchToScreen(Screen.USB_DETECTOR, event.getData());
    }

    /**
     * After hiding any window, control passes to the login helper controller with the event's
     * data; no screen is switched here.
     */
    @EventListener(ExternaLoginSuccesfulEvent.class)
    public synchronized void onExternaLoginSuccesfulEvent(ExternaLoginSuccesfulEvent event) {
        LOG.info("onExternaLoginSuccesfulEvent received");
        hideScreen();
        loginHelperController.initExternalLoginFlow(event.getData());
    }

    /**
     * Only the area string "backup" is recognised; it opens settings with the backup tab selected.
     * Unknown areas are logged, though any open window has already been hidden by then.
     */
    @EventListener(ShowApplicationAreaEvent.class)
    public synchronized void onShowApplicationAreaEvent(ShowApplicationAreaEvent data) {
        if (data == null || data.getArea() == null) {
            LOG.warn("ShowApplicationAreaEvent data or area is null, cannot switch to area");
            return;
        }

        hideScreen();
        LOG.debug("hideScreen in onShowApplicationAreaEvent");

        switch (data.getArea()) {
            case "backup":
                LOG.info("Open Backup Area");
                applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.SETTINGS_WITH_BACKUP_TAB_SELECTED);
                break;
            default:
                LOG.info("Unknown application area: {}", data.getArea());
        }
    }


    /**
     * Logged in means only that a user id is stored in the settings; the token is not checked.
     */
    private boolean isUserLoggedIn() {
        Settings settings = settingsProvider.get();
        return settings.getUserid() != null;
    }

    /**
     * When the external-login wait ends with no stored user id, the application cleans up and
     * exits with a forced JVM exit; with a user id nothing happens.
     */
    @EventListener(ExitApplicationNotLoggedUserRequestEvent.class)
    public synchronized void onExitApplicationNotLoggedUserRequestEventEvent() {
        LOG.debug("Check for application exit if user not logged in");
        if (!isUserLoggedIn()) {
            LOG.warn("External login timeout expired - User not logged. Proceed with cleanup and exit");
            cleanupAndExitApplication(true);
        } else {
            LOG.info("External login timeout expired - User logged. Nothing to do");
        }
    }

}
