/*
 * Keeps one event-based watch service per file store and drives each service's lifecycle under
 * this object's monitor, since every public method is synchronized. add picks the watcher for the
 * running OS; start makes the local reader service the consumer and launches the watcher. stop
 * halts it and clears queued events, and remove stops it and drops it from the list. A scheduled
 * task pushes the full-sync event into every registered watcher, and areFirstWalksDone reports
 * whether all of them have started.
 */
package ch.dorvovex.mycloud.desktop.client.local.reader;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.local.reader.mac.MacDirectoryWatchService;
import ch.dorvovex.mycloud.desktop.client.local.reader.win.JavaDirectoryWatchService;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class LocalReaderLifeCycleManager {

    private static final Logger LOG = LoggerFactory.getLogger(LocalReaderLifeCycleManager.class);

    private final SettingsProvider settingsProvider;
    private final LocalReaderService localReaderService;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final PathFactory pathFactory;
    /**
     * Registered services, at most one per equal file store; accessed only inside synchronized
     * methods.
     */
    private final List<EventBasedDirectoryWatchService> directoryWatchServices;

    @Autowired
    public LocalReaderLifeCycleManager(LocalReaderService localReaderService,
                                       PathFactory pathFactory,
                                       ApplicationEventPublisher applicationEventPublisher,
                                       SettingsProvider settingsProvider) {
        this.localReaderService = localReaderService;
        this.pathFactory = pathFactory;
        this.applicationEventPublisher = applicationEventPublisher;
        this.directoryWatchServices = new ArrayList<>();
        this.settingsProvider = settingsProvider;
    }

    /**
     * Runs 10 minutes after scheduling and then 10 minutes after each run ends.
     * onFileCreated(null) makes each service queue its full-sync event.
     */
    @Scheduled(fixedDelay = 600_000, initialDelay = 600_000)
    public synchronized void triggerDeepScanPeriodically() {
        LOG.info("Trigger deep scan");
        directoryWatchServices.forEach(path -> path.onFileCreated(null));
    }

    public synchronized boolean areFirstWalksDone() {
        // allMatch on an empty list is true, so with no stores registered this reports done; a
        // single added but unstarted store makes it false.
        return directoryWatchServices.stream().allMatch(DirectoryWatchService::isFirstWalkDone);
    }

    /**
     * A second add for an equal file store is logged and ignored, so each store has at most one
     * service. Only Windows, macOS and Linux are supported; any other OS throws.
     */
    public synchronized void add(FileStore fileStore) {
        LOG.info("Add: {}", fileStore);
        Optional<EventBasedDirectoryWatchService> optionalDirectoryWatchService = getDirectoryWatchService(fileStore);
        if(optionalDirectoryWatchService.isPresent()) {
            List<FileStore> fileStores = directoryWatchServices.stream().map(DirectoryWatchService::getFileStore).collect(Collectors.toList());
            LOG.info("Cannot add FileStore since it is already added! SyncFileStores: {}, fileStore: {}", fileStores, fileStore);
            return;
        }

        final EventBasedDirectoryWatchService directoryWatchService;
        // Linux has no FSEvents, so it takes the JDK watcher the Windows side uses.
        if (SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_LINUX) {
            directoryWatchService = new JavaDirectoryWatchService(pathFactory, fileStore);
        } else if (SystemUtils.IS_OS_MAC_OSX) {
            directoryWatchService = new MacDirectoryWatchService(pathFactory, fileStore);
        } else {
            throw new IllegalStateException("Unknown OS: " + SystemUtils.OS_NAME);
        }

        // Only registered here; the service stays idle until start(fileStore) is called.
        directoryWatchServices.add(directoryWatchService);
        LOG.info("Added: {}", fileStore);
    }

    public synchronized void remove(FileStore fileStore) {
        LOG.info("Remove: {}", fileStore);
        Optional<EventBasedDirectoryWatchService> optionalDirectoryWatchService = getDirectoryWatchService(fileStore);
        if(!optionalDirectoryWatchService.isPresent()) {
            List<FileStore> fileStores = directoryWatchServices.stream().map(DirectoryWatchService::getFileStore).collect(Collectors.toList());
            LOG.info("Cannot remove FileStore since it was not found or already removed! SyncFileStores: {}, fileStore: {}", fileStores, fileStore);
            return;
        }

        DirectoryWatchService directoryWatchService = optionalDirectoryWatchService.get();
        // Stops before removal so no reader thread is left running for a service no longer in the
        // list; unlike stop(fileStore), this does not call removeAllEvents.
        directoryWatchService.stop();

        directoryWatchServices.remove(directoryWatchService);
        LOG.info("Removed: {}", fileStore);
    }

    public synchronized void start(FileStore fileStore) {
        LOG.info("Start: {}", fileStore);
        Optional<EventBasedDirectoryWatchService> optionalDirectoryWatchService = getDirectoryWatchService(fileStore);
        if(!optionalDirectoryWatchService.isPresent()) {
            List<FileStore> fileStores = directoryWatchServices.stream().map(DirectoryWatchService::getFileStore).collect(Collectors.toList());
            // Starting an unknown store throws, whereas stop and remove only log.
            throw new IllegalStateException("Cannot start FileStore since it was not found! SyncFileStores: " + fileStores + ", fileStore:" + fileStore);
        }

        DirectoryWatchService directoryWatchService = optionalDirectoryWatchService.get();
        // isFirstWalkDone serves as the started flag, so a repeated start returns here without
        // touching the consumer.
        boolean isStarted = directoryWatchService.isFirstWalkDone();
        if(isStarted) {
            return;
        }

        // The consumer must be in place before start, since the reader's callbacks push into it.
        directoryWatchService.setEventConsumer(localReaderService);

        try {
            directoryWatchService.start();
        } catch (SyncDirectoryNotFoundException e) {
            // A missing sync directory is not rethrown. stop resets the flag and clears queued
            // events; the monitor is reentrant, so this nested call does not block. Listeners then
            // learn of it through the published event, and the service stays registered.
            stop(fileStore);

            applicationEventPublisher.publishSyncDirectoryNotFoundEvent(e);
            return;
        }
        LOG.info("Started: {}", fileStore);
    }

    public synchronized void stop(FileStore fileStore) {
        LOG.info("Stop: {}", fileStore);
        Optional<EventBasedDirectoryWatchService> optionalDirectoryWatchService = getDirectoryWatchService(fileStore);
        if(!optionalDirectoryWatchService.isPresent()) {
            List<FileStore> fileStores = directoryWatchServices.stream().map(DirectoryWatchService::getFileStore).collect(Collectors.toList());
            LOG.debug("Cannot stop FileStore since it was not found or already removed! SyncFileStores: {}, fileStore: {}", fileStores, fileStore);
            return;
        }

        DirectoryWatchService directoryWatchService = optionalDirectoryWatchService.get();
        directoryWatchService.stop();
        // Clears the reader service's queued events after the watcher is stopped; the call names
        // no store.
        localReaderService.removeAllEvents();
        LOG.info("Stopped: {}", fileStore);
    }

    private Optional<EventBasedDirectoryWatchService> getDirectoryWatchService(FileStore fileStore) {
        // Matches by FileStore.equals and takes the first hit; add keeps equal duplicates out of
        // the list.
        return directoryWatchServices.stream().filter(dws -> dws.getFileStore().equals(fileStore)).findFirst();
    }

}
