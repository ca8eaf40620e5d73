/*
 * Uploads a chosen set of local media files into a cloud album and keeps the pending file list in
 * the media settings, so that an interrupted upload can be resumed at the next start. addUpload,
 * or resumeUpload after startup, prepares the run and submits one upload task per file, plus at
 * most one add-to-album task, to a fixed pool of five threads. The futures of these tasks are
 * gathered in two shared sets. backgroundTask polls those sets every two seconds; once nothing is
 * pending it reports the results and skip counts, clears all state and the persisted list, and
 * shuts the pool down. Each finished-upload event removes its file from the persisted list, while
 * cancelCurrentUpload and stop interrupt the pool and flag the run's shared terminator.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MediaUploadStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MediaUploadWarningEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MediaUploadWarningState;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.StartupDone;
import ch.dorvovex.mycloud.desktop.client.event.ui.MediaUploadTransferUIEvent;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.local.LFUStateService;
import ch.dorvovex.mycloud.desktop.client.local.reader.LocalReaderService;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestAlbumDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestPhotosDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.exception.PhotoUploaderMatchException;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.PhotoManagerExecutorServiceTerminator;
import ch.dorvovex.mycloud.desktop.client.setting.MediaItem;
import ch.dorvovex.mycloud.desktop.client.setting.MediaUpload;
import ch.dorvovex.mycloud.desktop.client.setting.MediaUploadSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.fileselector.DirectoryAndFiles;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Spring singleton whose fields are written and read from pool threads, event listeners and the
 * caller's thread. A non-null mediaAlbum marks a run as started; resetAllVariables ends the run by
 * nulling it.
 */
@Component
public class PhotoManagerImpl implements PhotoManager {

    private static final Logger LOG = LoggerFactory.getLogger(PhotoManagerImpl.class);

    /**
     * Pool size. While backgroundTask polls, it holds one of these threads, and the preparation
     * callable holds another until it returns.
     */
    private static final int MAX_THREADS = 5;
    /**
     * Polling interval of backgroundTask, in milliseconds.
     */
    private static final int SLEEP_TIME = 2000;

    private final SettingsProvider settingsProvider;
    private final LibraryClient libraryClient;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final SerializerUtils serializerUtils;
    private final JavaFXPlatformUtil javaFXPlatformUtil;
    private final LFUStateService lfuStateService;
    private final LocalReaderService localReaderService;

    /**
     * resetAllVariables replaces uploadResults under this lock instead of clearing it, and readers
     * take their copies under the same lock.
     */
    private final Object uploadResultsLock = new Object();
    private Set<CompletableFuture<MediaUploadResult>> uploadResults = Collections.synchronizedSet(new HashSet<>());
    /**
     * Album of the current run; hasUploadInProgress and cancelCurrentUpload treat null as no run.
     */
    private MediaAlbum mediaAlbum;
    /**
     * Count of files the server already had, reported as skipped by backgroundTask and zeroed by
     * resetAllVariables.
     */
    private int numberOfAlreadyOnServer;
    /**
     * Count of chosen files that shared an ETag with another chosen file, reported as skipped
     * doubles.
     */
    private int numberOfDoubles;
    /**
     * Future of the latest addUpload or resumeUpload; cancelCurrentUpload cancels it.
     */
    private CompletableFuture<Boolean> addUploadResult;

    private final Object addToAlbumResultsLock = new Object();
    private Set<CompletableFuture<AddMediaToAlbumResult>> addToAlbumResults = Collections.synchronizedSet(new HashSet<>());

    /**
     * Not final: addUpload swaps in a new pool once this one has been shut down.
     */
    private ExecutorService executorService;

    /**
     * Created fresh for each run and handed to every upload task of that run, so the flags set by
     * stop or cancelCurrentUpload reach the tasks that are running.
     */
    private PhotoManagerExecutorServiceTerminator photoManagerExecutorServiceTerminator;

    @Autowired
    public PhotoManagerImpl(SettingsProvider settingsProvider, LibraryClient libraryClient, ApplicationEventPublisher applicationEventPublisher, SerializerUtils serializerUtils, JavaFXPlatformUtil javaFXPlatformUtil, LFUStateService lfuStateService, LocalReaderService localReaderService) {
        this.settingsProvider = settingsProvider;
        this.libraryClient = libraryClient;
        this.applicationEventPublisher = applicationEventPublisher;
        this.serializerUtils = serializerUtils;
        this.javaFXPlatformUtil = javaFXPlatformUtil;
        this.lfuStateService = lfuStateService;
        this.localReaderService = localReaderService;

        // The pool exists from construction on, so the startup listener and runManager can submit
        // work at once.
        initializeExecutorService();
    }

    @EventListener(StartupDone.class)
    public synchronized void onResumeMediaUploadEvent() {
        MediaUploadSettings mediaUploadSettings = settingsProvider.getMediaSettings();
        if (mediaUploadSettings.getMediaUploadList() != null && mediaUploadSettings.getMediaUploadList().size() > 0) {
            MediaUpload mediaUpload = mediaUploadSettings.getMediaUploadList().get(0);
            if (mediaUpload.getMediaItemList().size() > 0) {
                LOG.info("Pending Media uploads found - trying to resume upload of {} files", mediaUploadSettings.getMediaUploadList().get(0).getMediaItemList().size());
                CompletableFuture<Boolean> addUploadResult = resumeUpload();
                // The callback runs whether the resume succeeded or failed. Because resumeUpload's
                // callable adds every upload future before it completes, backgroundTask, submitted
                // here, sees all of them.
                addUploadResult.whenCompleteAsync((a, t) -> {
                    if (a != null) {
                        LOG.info("Result: {}", a);
                    }
                    if (t != null) {
                        LOG.error("Exception: ", t);
                    }
                    executorService.submit(this::backgroundTask);
                });
            }
        }
    }

    @EventListener(MediaUploadStateChangedEvent.class)
    public synchronized void onEngineStateChangedEvent(MediaUploadStateChangedEvent mediaUploadStateChangedEvent) {
    }

    @EventListener(MediaUploadWarningEvent.class)
    public synchronized void onEngineStateMediaUploadWarning(MediaUploadWarningEvent mediaUploadWarningEvent) {
        // Only insufficient storage stops the run; it is cancelled with cancelledByUser false, so
        // no user-cancel event is published.
        if (mediaUploadWarningEvent.getState() == MediaUploadWarningState.INSUFFICIENT_STORAGE) {
            LOG.warn("Media upload warning: Insufficient storage space available. Stopping further uploads.");
            cancelCurrentUpload(false);
        }
    }

    @Override
    public void runManager() {
        // If no task has been started, backgroundTask finds nothing pending and at once resets
        // state and shuts the pool down; addUpload then creates a new pool.
        executorService.submit(this::backgroundTask);
    }

    @Override
    public CompletableFuture<Boolean> addUpload(final String albumIdentifier, final String albumName, final DirectoryAndFiles dirAndFiles) {
        // After a cancel or a finished run the pool is shut down, and submitting to it would be
        // rejected, so a new one is created first.
        if (isExecutorTerminatedOrShutdown()) {
            initializeExecutorService();
        }
        addUploadResult = new CompletableFuture<>();
        // All preparation, including the server calls, runs on a pool thread. The returned future
        // completes with true once the upload tasks are submitted, not when they finish, and
        // completes exceptionally if any step throws. mediaAlbum is set inside this callable, so
        // hasUploadInProgress can still be false right after addUpload returns.
        runCallableAsync(() -> {
            List<String> dirOrFiles = new ArrayList<>();

            if (dirAndFiles.getFilesList() != null) {
                dirOrFiles.addAll(dirAndFiles.getFilesList().stream().map(File::getAbsolutePath).collect(Collectors.toSet()));
            }
            // Null when no parent directory was given; it is passed on to MediaAlbum as is.
            String parentPath = (dirAndFiles.getParentDir() != null ? dirAndFiles.getParentDir().getAbsolutePath() : null);
            mediaAlbum = new MediaAlbum(albumName, true, albumIdentifier, parentPath);

            // Files are ordered by size, smallest first, before the upload tasks are built. Each file
            // is rooted at its own folder, as resumeUpload builds it, so a large upload's state
            // is found again at the next start.
            List<MediaFile> fileETagList = dirAndFiles.getFilesList().stream().sorted(Comparator.comparingLong(File::length)).map(f -> new MediaFile(f.getAbsolutePath(), f.getParent(), mediaAlbum)).collect(Collectors.toList());
            // Distinct ETags of the chosen files; comparing this count with the file count below
            // yields the number of doubles.
            Set<String> toBeUploadedUniqueETagString = fileETagList.stream().map(MediaFile::getETag).collect(Collectors.toSet());
            List<MediaUpload> mediaUploadSettingsList = new ArrayList<>();
            // Deduplicates through MediaFile equality; collecting into a HashSet does not keep the
            // size order of fileETagList.
            final Set<MediaFile> uniqueFileETagList = fileETagList.stream().collect(Collectors.toSet());

            final List<MediaItem> toBeUploadedFilePathList = uniqueFileETagList.stream().map(o -> new MediaItem(o.getFilePath(), o.getETag())).collect(Collectors.toList());

            // A single entry for this album replaces whatever list was persisted before, and
            // onResumeMediaUploadEvent reads it back as entry 0.
            MediaUpload mediaUploadSettingsEntity = new MediaUpload(albumIdentifier, toBeUploadedFilePathList);
            mediaUploadSettingsList.add(mediaUploadSettingsEntity);
            settingsProvider.updateMediaSettings(settings -> settings.setMediaUploadList(mediaUploadSettingsList));

            LOG.info("Added new media to upload: {}", mediaUploadSettingsEntity.getMediaItemList());

            // Example: five files of which two share an ETag give four distinct ETags, so
            // numberOfDoubles becomes 1.
            if (toBeUploadedUniqueETagString.size() < fileETagList.size()) {
                numberOfDoubles = fileETagList.size() - toBeUploadedUniqueETagString.size();
                LOG.warn("Amount of found duplicates: {}", fileETagList.size() - toBeUploadedUniqueETagString.size());
            }

            // check if photos hashes have been already uploaded
            Set<String> alreadyUploadedETags = libraryClient.verifyPhotos(toBeUploadedUniqueETagString);
            // Every ETag the server already holds counts as skipped, including those that are only
            // added to the album below.
            numberOfAlreadyOnServer = alreadyUploadedETags.size();
            LOG.info("Already uploaded ETags: " + serializerUtils.toJSON(alreadyUploadedETags));

            // ETags already in the target album; a list, so each contains call scans it.
            List<String> photosEtagInSpecifiedAlbum = libraryClient.getAllPhotosOfAlbum(albumIdentifier).getAssets().stream().map(RequestPhotosDTO::getETag).collect(Collectors.toList());
            LOG.info("All media files found on the album count: {} {}", photosEtagInSpecifiedAlbum.size(), serializerUtils.toJSON(photosEtagInSpecifiedAlbum));

            //remove photos that have been already uploaded & are in the specified album from the media upload settings
            fileETagList.stream()
                    .filter(m -> alreadyUploadedETags.contains(m.getETag()))
                    .filter(m -> photosEtagInSpecifiedAlbum.contains(m.getETag()))
                    .collect(Collectors.toSet())
                    .forEach(m -> {
                        try {
                            removeFromList(mediaAlbum, m);
                        } catch (PhotoUploaderMatchException e) {
                            LOG.warn("Cannot remove media file {}", e.getMessage());
                        }
                    });

            //get photos that are already uploaded but are NOT in the specified album!
            Set<String> uploadedButNotInSpecificAlbum = alreadyUploadedETags.stream().filter(p -> !photosEtagInSpecifiedAlbum.contains(p)).collect(Collectors.toSet());
            if (!uploadedButNotInSpecificAlbum.isEmpty()) {
                LOG.info("Media files that are already uploaded and should just be added to album count:  {} {}", uploadedButNotInSpecificAlbum.size(), serializerUtils.toJSON(uploadedButNotInSpecificAlbum));
                PhotoAddToAlbumImpl addToAlbum = new PhotoAddToAlbumImpl(libraryClient, mediaAlbum, uploadedButNotInSpecificAlbum);
                startAddMediaToAlbum(addToAlbum);
            }

            // remove files that have been already uploaded or are added to the album from upload list
            Set<MediaFile> notUploadedFiles = getNotUploadedFilePath(fileETagList, alreadyUploadedETags, uploadedButNotInSpecificAlbum);
            LOG.info("Not uploaded (yet) media files (size={}): {}", notUploadedFiles.size(), serializerUtils.toJSON(notUploadedFiles));

            if (notUploadedFiles.size() > 0) {
                // A new terminator per run, so flags from an earlier run do not affect these
                // tasks.
                this.photoManagerExecutorServiceTerminator = new PhotoManagerExecutorServiceTerminator();
                // The parallel stream only submits the tasks; each one runs on the pool with its
                // own future via startUploadMedia.
                notUploadedFiles.stream()
                        .map(f -> new PhotoUploadImpl(applicationEventPublisher, libraryClient, mediaAlbum, f, lfuStateService, localReaderService, photoManagerExecutorServiceTerminator))
                        .parallel()
                        .forEach(f -> startUploadMedia(f));
            }
            return true;
        }, addUploadResult);
        return addUploadResult;
    }

    /**
     * Resumes persisted entry 0, rebuilding each MediaFile from the stored path, ETag and album
     * identifier. The server is not asked again which files it already has; every stored file is
     * uploaded again. The album must still exist on the server; its name and identifier rebuild
     * mediaAlbum, with no parent path.
     */
    public CompletableFuture<Boolean> resumeUpload() {
        addUploadResult = new CompletableFuture<>();
        final String albumIdentifier = settingsProvider.getMediaSettings().getMediaUploadList().get(0).getAlbumIdentifier();
        final List<MediaItem> uploadList = settingsProvider.getMediaSettings().getMediaUploadList().get(0).getMediaItemList();
        final List<MediaFile> mediaFiles = uploadList.stream().map(f -> new MediaFile(f.getPath(), f.geteTag(), albumIdentifier)).collect(Collectors.toList());

        final List<RequestAlbumDTO> existingAlbums = libraryClient.getExistingAlbums();
        final Optional<RequestAlbumDTO> optCurrentAlbum = existingAlbums.stream()
                .filter(a -> a.getIdentifier().equals(albumIdentifier))
                .findFirst();
        // A missing album fails every stored file, asynchronously, and clears both the pending
        // list and the large-upload state so that the same entry is not resumed again. The
        // returned future completes once those failure events are published.
        if (optCurrentAlbum.isEmpty()) {
            LOG.warn("Resume Media Upload: Album with identifier '{}' does not exist!", albumIdentifier);
            runCallableAsync(() -> {
                mediaFiles.forEach(applicationEventPublisher::publishMediaUploadFailed);
                return true;
            }, addUploadResult);

            settingsProvider.updateMediaSettings(mediaUploadSettings -> mediaUploadSettings.setMediaUploadList(null));
            settingsProvider.updateMediaSettings(mediaUploadSettings -> mediaUploadSettings.setLFUStateSettings2(null));
            return addUploadResult;
        }
        final RequestAlbumDTO currentAlbum = optCurrentAlbum.get();
        mediaAlbum = new MediaAlbum(currentAlbum.getName(), true, currentAlbum.getIdentifier(), null);
        this.photoManagerExecutorServiceTerminator = new PhotoManagerExecutorServiceTerminator();
        // Number of upload futures not yet done at this moment, published as the busy count before
        // any task of this run is submitted.
        int amountOfEvents = Long.valueOf(getNotYetCompleted()).intValue();
        applicationEventPublisher.publishMediaUploadBusyEvent(amountOfEvents);

        runCallableAsync(() -> {
            mediaFiles.stream()
                    .map(f -> new PhotoUploadImpl(applicationEventPublisher, libraryClient, mediaAlbum, f, lfuStateService, localReaderService, photoManagerExecutorServiceTerminator))
                    .parallel()
                    .forEach(f -> startUploadMedia(f));
            return true;
        }, addUploadResult);
        return addUploadResult;
    }

    /**
     * Keeps files whose ETag is in neither set; collecting into a set also merges equal MediaFile
     * objects.
     */
    private Set<MediaFile> getNotUploadedFilePath(final List<MediaFile> fileETagList, final Set<String> alreadyUploadedETags, final Set<String> photosEtagAlreadyInAlbum) {
        return fileETagList.stream()
                .filter(e -> !alreadyUploadedETags.contains(e.getETag()) &&
                        !photosEtagAlreadyInAlbum.contains(e.getETag()))
                .collect(Collectors.toSet());
    }

    @Override
    public void cancelCurrentUpload(boolean cancelledByUser) {
        if (mediaAlbum != null) {
            LOG.info("Canceled photo uploads to album: {}", mediaAlbum.getIdentifier());
            if (cancelledByUser) {
                // The count passed with a user cancel is zero.
                applicationEventPublisher.publishMediaUploadCancelledByUser(mediaAlbum, 0L);
            }

            // Running tasks are interrupted and queued ones never start; addUpload creates a new
            // pool for the next run.
            executorService.shutdownNow(); // sends interrupt()
            // Also clears the persisted pending list, so a cancelled upload is not resumed at the
            // next start.
            resetAllVariables();

            applicationEventPublisher.publishMediaUploadIdleEvent();
            applicationEventPublisher.publishMediaUploadCancelled();

            // The argument true is passed, but cancelling a CompletableFuture does not interrupt
            // the thread running its callable; the pool interrupt above handles that.
            if (addUploadResult != null) {
                addUploadResult.cancel(true);
            }

            // Server-side transfers are stopped through the client in addition to the interrupted
            // local tasks.
            libraryClient.cancelCurrentUploads();
            if (this.photoManagerExecutorServiceTerminator != null) {
                this.photoManagerExecutorServiceTerminator.setCancelled(true);
            }
        }
    }

    @Override
    public boolean hasUploadInProgress() {
        if (mediaAlbum != null) {
            LOG.info("Upload in progress for album={}", serializerUtils.toJSON(mediaAlbum));
            return true;
        }
        return false;
    }

    @Override
    public void stop() {
        // The terminator is marked first, so a run woken by the interrupt already sees it.
        if (photoManagerExecutorServiceTerminator != null) {
            this.photoManagerExecutorServiceTerminator.setTerminated(true);
        }
        executorService.shutdownNow(); // sends interrupt() to all wait states
    }

    @EventListener(MediaUploadTransferUIEvent.class)
    public void removeSuccessfullyUploadPhotoFromList(MediaUploadTransferUIEvent transferUIEvent) throws PhotoUploaderMatchException {
        if (transferUIEvent.getEventType() != MediaUploadTransferUIEvent.EventType.MEDIA_UPLOAD_FINISHED)
            return;

        MediaAlbum mediaAlbum = transferUIEvent.getMediaFile().getMediaAlbum();
        MediaFile mediaFile = transferUIEvent.getMediaFile();
        removeFromList(mediaAlbum, mediaFile);
    }

    // Upload tasks finish at the same time; one removal at a time, so none is lost from the list.
    public synchronized void removeFromList(MediaAlbum mediaAlbum, MediaFile mediaFile) throws PhotoUploaderMatchException {
        // The list returned from the settings is changed in place below and then written back.
        List<MediaUpload> mediaUploadList = settingsProvider.getMediaSettings().getMediaUploadList();

        // A missing list is stored as an empty one, and nothing is removed.
        if (mediaUploadList == null) {
            settingsProvider.updateMediaSettings(settings -> settings.setMediaUploadList(new ArrayList<>()));
            return;
        }
        if (mediaUploadList.isEmpty()) {
            return;
        }

        //GET MediaUploadSettings object
        Optional<MediaUpload> optionalPhotoUploaderMatchingAlbumIdentifier = findMediaUploadMatchingAlbumIdentifier(mediaUploadList, mediaAlbum.getIdentifier());
        if (optionalPhotoUploaderMatchingAlbumIdentifier.isPresent()) {
            MediaUpload photoUploaderMatchingAlbumIdentifier = optionalPhotoUploaderMatchingAlbumIdentifier.get();

            //GET List of MediaItem to upload
            List<MediaItem> mediaItemsList = photoUploaderMatchingAlbumIdentifier.getMediaItemList();

            //GET MediaItem to remove
            Optional<MediaItem> itemToRemove = mediaItemsList.stream().filter(i -> i.getPath().equals(mediaFile.getFilePath())).findFirst();
            if (itemToRemove.isPresent()) {
                mediaItemsList.remove(itemToRemove.get());
                //If the MediaItem list is EMPTY we CAN remove the MediaUploadSettings
                if (mediaItemsList.isEmpty()) {
                    mediaUploadList.remove(photoUploaderMatchingAlbumIdentifier);
                }

                settingsProvider.updateMediaSettings(settings -> settings.setMediaUploadList(mediaUploadList));

                LOG.info("removed photo {} from album {}", mediaFile.getFilePath(), mediaAlbum.getIdentifier());
            }
        }
    }

    /**
     * Searches by album identifier and returns the single match, throwing when there are zero or
     * several matches instead of returning an empty Optional.
     */
    private Optional<MediaUpload> findMediaUploadMatchingAlbumIdentifier(List<MediaUpload> mediaUploadList, String albumIdentifier) throws PhotoUploaderMatchException {
        List<MediaUpload> resultMediaUploadSearches = filterMediaUploadList(mediaUploadList, isEqualsAlbumIdentifier(albumIdentifier)).collect(Collectors.toList());

        if (resultMediaUploadSearches.size() > 1) {
            throw new PhotoUploaderMatchException("Found more than one MediaUploadSettings entry with the same albumIdentifier");
        }

        if (resultMediaUploadSearches.isEmpty()) {
            throw new PhotoUploaderMatchException("Found none MediaUploadSettings entry with the same albumIdentifier");
        }

        return resultMediaUploadSearches.stream().findFirst();
    }

    private Stream<MediaUpload> filterMediaUploadList(List<MediaUpload> mediaUploadSettingsList, Predicate<MediaUpload> predicate) {
        // A null list yields no matches, so the caller throws its "none" exception.
        if (mediaUploadSettingsList == null) {
            return Stream.empty();
        }
        return mediaUploadSettingsList.stream().filter(predicate);
    }

    private Predicate<MediaUpload> isEqualsAlbumIdentifier(String albumIdentifier) {
        // Compares the stored identifier with the given one by equals.
        return mediaUploadSettings -> mediaUploadSettings.getAlbumIdentifier().equals(albumIdentifier);
    }

    /**
     * Runs on a pool thread and waits until no future in either set is pending. Because
     * resetAllVariables replaces the sets, a reset elsewhere lets the loop see new, empty sets and
     * end.
     */
    private void backgroundTask() {
        while (allNotCompleted()) {
            sleep(SLEEP_TIME);
        }

        // After stop the program is quitting: the pending list and the large-upload state stay in
        // mediaUploadSettings.json, so the upload resumes at the next start.
        if (photoManagerExecutorServiceTerminator != null && photoManagerExecutorServiceTerminator.isTerminated()) {
            return;
        }

        // After cancelCurrentUpload has shut the pool down, the completion event is skipped. In
        // that case only the skip counters below can still be reported.
        if (!isExecutorTerminatedOrShutdown()) {
            LOG.info("Media upload finished. uploaded: {}", uploadResults.size());
            // Counts results whose media file reports uploaded. A future that failed is logged and
            // counted as not uploaded. Example: seven futures, five uploaded, one failed and one
            // returned not uploaded give a count of 5.
            long count = uploadResults
                    .stream()
                    .filter(ur -> {
                        try {
                            return ur.get().getMediaFile().isUploaded();
                        } catch (InterruptedException e) {
                            LOG.error("Thread was interrupted", e);
                        } catch (ExecutionException e) {
                            LOG.error("Unable to receive result of task.", e);
                        }
                        return false;
                    }).count();

            if (count > 0L) {
                applicationEventPublisher.publishMediaUploadComplete(mediaAlbum, count);
            }
        }

        // Both skip counts are reported even when nothing was uploaded.
        if (numberOfAlreadyOnServer > 0) {
            LOG.info("Media files skipped because already in mycloud. skipped: {}", numberOfAlreadyOnServer);
            applicationEventPublisher.publishMediaUploadSkipped(mediaAlbum, numberOfAlreadyOnServer);
        }
        if (numberOfDoubles > 0) {
            LOG.info("Media files skipped because already uploaded. skipped: {}", numberOfDoubles);
            applicationEventPublisher.publishMediaUploadDoublesSkipped(mediaAlbum, numberOfDoubles);
        }
        // The reset comes after all tasks are done, so the persisted list is cleared only once the
        // run has ended. shutdownNow then also interrupts this thread, which is about to return.
        resetAllVariables();
        executorService.shutdownNow();

        // The idle event is published on the JavaFX application thread.
        javaFXPlatformUtil.runLater(() -> applicationEventPublisher.publishMediaUploadIdleEvent());
    }

    private void startUploadMedia(PhotoUploadImpl photoUpload) {
        LOG.info("startUploadMedia: {}", photoUpload.getMediaFile().getFilePath());

        // The future is added to the set after submission; backgroundTask waits on it like on
        // every other future in the set.
        CompletableFuture<MediaUploadResult> result = new CompletableFuture<>();
        runCallableAsync(photoUpload, result);
        uploadResults.add(result);
    }

    /**
     * A failed add only logs a warning; its future still has to finish before backgroundTask ends
     * the run.
     */
    private void startAddMediaToAlbum(PhotoAddToAlbumImpl addToAlbum) {
        LOG.info("startAddMediaToAlbum");
        CompletableFuture<AddMediaToAlbumResult> result = new CompletableFuture<>();
        runCallableAsync(addToAlbum, result);
        result.whenCompleteAsync((r, t) -> {
            // Treated as failed when the task threw, or when it returned an album that reports not
            // created.
            if (t != null || (r != null && r.getMediaAlbum() != null && !r.getMediaAlbum().isCreated())) {
                LOG.warn("Add to album failed.");
            }
        });
        addToAlbumResults.add(result);
    }

    /**
     * Runs the callable on the pool and passes its value or exception to the given future. First
     * it publishes a busy event with the number of upload futures not yet done at the moment the
     * task starts. If the pool is already shut down, runAsync throws RejectedExecutionException to
     * the caller, and the future is never completed.
     */
    private <T> void runCallableAsync(final Callable<T> callable, final CompletableFuture<T> result) {
        CompletableFuture.runAsync(() -> {
            try {
                int amountOfEvents = Long.valueOf(getNotYetCompleted()).intValue();
                applicationEventPublisher.publishMediaUploadBusyEvent(amountOfEvents);
                result.complete(callable.call());
            } catch (Exception e) {
                LOG.error("runCallableAsync Exception: {}", e);
                result.completeExceptionally(e);
            }
        }, executorService);
    }

    private boolean allNotCompleted() {
        // A set that is empty counts as completed.
        boolean isUploadResultsNotCompleted = false;
        boolean isAddToAlbumResultsNotCompleted = false;

        if (!uploadResults.isEmpty()) {
            isUploadResultsNotCompleted = filterMediaUploadNotYetCompleted().count() > 0;
        }
        if (!addToAlbumResults.isEmpty()) {
            isAddToAlbumResultsNotCompleted = filterAddToAlbumNotYetCompleted().count() > 0;
        }
        return isUploadResultsNotCompleted || isAddToAlbumResultsNotCompleted;
    }

    private Stream<CompletableFuture<MediaUploadResult>> filterMediaUploadNotYetCompleted() {
        // Copies the set under the lock, so the filtering does not run over a set that other
        // threads are changing.
        synchronized (uploadResultsLock) {
            return new ArrayList<>(uploadResults).stream().filter(r -> !r.isDone()).collect(Collectors.toList()).stream();
        }
    }

    private Stream<CompletableFuture<AddMediaToAlbumResult>> filterAddToAlbumNotYetCompleted() {
        // Same snapshot as above, for the add-to-album futures.
        synchronized (addToAlbumResultsLock) {
            return new ArrayList<>(addToAlbumResults).stream().filter(r -> !r.isDone()).collect(Collectors.toList()).stream();
        }
    }

    private Stream<CompletableFuture<MediaUploadResult>> filterUploadNotYetDone() {
        synchronized (uploadResultsLock) {
            return uploadResults.stream().filter(r -> !checkIsDoneAndUploaded(r)).collect(Collectors.toList()).stream();
        }
    }

    private long getNotYetCompleted() {
        // Counts upload futures not done in a copy taken under the lock; this count feeds the busy
        // events.
        synchronized (uploadResultsLock) {
            return new ArrayList<>(uploadResults).stream().filter(r -> !r.isDone()).count();
        }
    }

    private boolean checkIsDoneAndUploaded(CompletableFuture<MediaUploadResult> r) {
        try {
            if (r.isDone()) {
                if (r.isCompletedExceptionally()) {
                    return false;
                }
                return r.get().getMediaFile().isUploaded();
            }
        } catch (InterruptedException e) {
            LOG.error("Thread was interrupted", e);
        } catch (ExecutionException e) {
            LOG.error("Unable to receive result of task.", e);
        }
        return false;
    }

    private void sleep(int sleepTime) {
        try {
            // Catching the exception clears the interrupt status, so after shutdownNow
            // backgroundTask keeps polling until its sets report nothing pending.
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            LOG.error("Thread was interrupted", e);
        }
    }

    /**
     * Ends a run. The sets are replaced rather than cleared, so copies already taken are not
     * affected. The persisted pending list is emptied and the large-upload state is cleared.
     */
    private void resetAllVariables() {
        LOG.info("Resetting all variables.");
        synchronized (uploadResultsLock) {
            uploadResults = Collections.synchronizedSet(new HashSet<>());
        }
        synchronized (addToAlbumResultsLock) {
            addToAlbumResults = Collections.synchronizedSet(new HashSet<>());
        }
        mediaAlbum = null;
        numberOfAlreadyOnServer = 0;
        numberOfDoubles = 0;
        settingsProvider.updateMediaSettings((mediaUploadSettings) -> mediaUploadSettings.setMediaUploadList(new ArrayList<>()));
        settingsProvider.updateMediaSettings((mediaUploadSettings) -> mediaUploadSettings.setLFUStateSettings2(null));
    }

    private boolean isExecutorTerminatedOrShutdown() {
        // True as soon as shutdown or shutdownNow has been called, even before the tasks have
        // finished.
        return executorService.isTerminated() || executorService.isShutdown();
    }

    private void initializeExecutorService() {
        // Creates a new fixed pool; the previous pool, if any, is no longer referenced by this
        // class.
        executorService = Executors.newFixedThreadPool(MAX_THREADS);
    }

    /**
     * A FileStore that holds only a root directory path; it is neither sync nor backup, and has no
     * temp directory or Java file.
     */
    static class MediaFileStore implements FileStore {
        private final String root;

        MediaFileStore(final String root) {
            this.root = root;
        }

        @Override
        public void init(final PathFactory pathFactory, final String directoryPath) {

        }

        @Override
        public boolean isSync() {
            return false;
        }

        @Override
        public boolean isBackup() {
            return false;
        }

        @Override
        public String getRoot() {
            return root;
        }

        @Override
        public File getSyncDirectoryJavaFile() {
            return null;
        }

        @Override
        public AbsoluteSyncPath getRootDirectory() {
            // Builds the root directory from the stored string on each call.
            return AbsoluteSyncPath.createFileFromFileSystemPath(Paths.get(root));
        }

        @Override
        public AbsoluteSyncPath getTempDirectoryAbsolutePath() {
            return null;
        }

        @Override
        public RelativeSyncPath getTempDirectoryRelativePath() {
            return null;
        }

        @Override
        public String toString() {
            // Renders the root in JSON style under the name MediaFileStore.
            return new ToStringBuilder("MediaFileStore", ToStringStyle.JSON_STYLE)
                    .append("root", root)
                    .toString();
        }
    }
}
