/*
 * Keeps the bounded, observable list of recent file activities for the main screen.
 * onTransferUIEventAbstract either advances the first unfinished ActivityBean that matches an
 * event's type, path and size, or creates a new bean when the file store is a sync or backup
 * store. onRemoteFileUIEvent adds a finished bean for each remote change. Both handlers then
 * re-sort with RecentlyStartedActivitiesFirstFinishedActivitiesLaterComparator and trim to
 * MAX_NUMBER_OF_ACTIVITIES. Every List and ObservableList method forwards to one internal
 * FXCollections array list, so listeners attached to this component see each change the handlers
 * make.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.core.DateTimeService;
import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEventType;
import ch.dorvovex.mycloud.desktop.client.event.ui.RemoteFileUIEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.TransferUIEvent;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.RecentlyStartedActivitiesFirstFinishedActivitiesLaterComparator;
import ch.dorvovex.mycloud.desktop.client.util.file.Activity;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilesActivitiesList implements ObservableList<ActivityBean> {
    private final static Logger LOG = LoggerFactory.getLogger(FilesActivitiesList.class);

    /**
     * Entries at index 21 and beyond, in comparator order, are the ones that get trimmed, so at
     * most 21 remain after a handler runs.
     */
    private static final int MAX_NUMBER_OF_ACTIVITIES = 21;
    private final DateTimeService dateTimeService;
    private final LocalizationService localizationService;
    private final FileExtensionIconService fileExtensionIconService;
    /**
     * This is the only real storage, and every list operation below delegates to it. Listeners
     * registered on this class are therefore attached to this inner list, and the change
     * notifications they receive report this list as their source.
     */
    private final ObservableList<ActivityBean> activities;
    private final SettingsProvider settingsProvider;
    private final ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    public FilesActivitiesList(DateTimeService dateTimeService, LocalizationService localizationService, FileExtensionIconService fileExtensionIconService, ApplicationEventPublisher applicationEventPublisher, SettingsProvider settingsProvider) {
        this.dateTimeService = dateTimeService;
        this.localizationService = localizationService;
        this.fileExtensionIconService = fileExtensionIconService;
        this.activities = FXCollections.observableArrayList();
        this.applicationEventPublisher = applicationEventPublisher;
        this.settingsProvider = settingsProvider;
    }

    /**
     * A match needs the same type, the same relative path and an exact size, and only unfinished
     * beans (finished timestamp 0) qualify. findFirst takes the earliest match in the current
     * sorted order, so two pending transfers with the same path and size would both update that
     * one bean.
     */
    public void onTransferUIEventAbstract(TransferUIEvent transferUIEvent) {
        final Optional<ActivityBean> optionalActivity = stream()
                .filter(a -> a.getType() == transferUIEvent.getType())
                .filter(a -> a.getRelativePath().equals(transferUIEvent.getRelativePath()))
                .filter(a -> a.getSize() == transferUIEvent.getSize())
                .filter(a -> a.getFinished() == 0L)
                .findFirst();
        if (optionalActivity.isPresent()) {
            final ActivityBean activityBean = optionalActivity.get();
            TransferUIEvent.EventType eventType = transferUIEvent.getEventType();

            boolean transferStarted = eventType == TransferUIEvent.EventType.DOWNLOAD_STARTED
                    || eventType == TransferUIEvent.EventType.UPLOAD_STARTED;
            boolean transferOngoing = eventType == TransferUIEvent.EventType.DOWNLOAD_ONGOING ||
                    eventType == TransferUIEvent.EventType.UPLOAD_ONGOING;
            boolean transferFinished = eventType == TransferUIEvent.EventType.DOWNLOAD_FINISHED
                    || eventType == TransferUIEvent.EventType.UPLOAD_FINISHED;
            boolean transferFailed = eventType == TransferUIEvent.EventType.DOWNLOAD_FAILED
                    || eventType == TransferUIEvent.EventType.UPLOAD_FAILED;

            boolean deleteStarted = eventType == TransferUIEvent.EventType.DELETE_STARTED;
            boolean deleteFinished = eventType == TransferUIEvent.EventType.DELETE_FINISHED;
            boolean deleteFailed = eventType == TransferUIEvent.EventType.DELETE_FAILED;

            boolean renameStarted = eventType == TransferUIEvent.EventType.RENAME_STARTED;
            boolean renameFinished = eventType == TransferUIEvent.EventType.RENAME_FINISHED;
            boolean renameFailed = eventType == TransferUIEvent.EventType.RENAME_FAILED;

            // Started and ongoing events both only move the progress counter; they never finish
            // the bean.
            if (transferStarted) {
                long alreadyTransferred = transferUIEvent.getAlreadyTransferred();
                activityBean.setAlreadyTransferred(alreadyTransferred);
            } else if (transferOngoing) {
                long alreadyTransferred = transferUIEvent.getAlreadyTransferred();
                activityBean.setAlreadyTransferred(alreadyTransferred);
            } else if (transferFinished) {
                // large uploads from 16 MiB, large downloads from 50 MiB
                boolean isLFU = transferUIEvent.getType() == Activity.Type.UPLOAD && transferUIEvent.getSize() >= 16777216L;
                boolean isLFD = transferUIEvent.getType() == Activity.Type.DOWNLOAD && transferUIEvent.getSize() >= 52428800L;
                if (isLFD || isLFU) {
                    long alreadyTransferred = transferUIEvent.getAlreadyTransferred();
                    boolean largeFileTransferIsOngoing = alreadyTransferred < transferUIEvent.getSize();
                    if (largeFileTransferIsOngoing) {
                        activityBean.setAlreadyTransferred(alreadyTransferred);
                    } else {
                        activityBean.setTransferredFinished();
                    }
                } else {
                    activityBean.setTransferredFinished();
                }
            } else if (deleteStarted || renameStarted) {
                // Delete and rename begin with the counter reset to 0, whatever the event carries.
                activityBean.setAlreadyTransferred(0L);
            } else if (deleteFinished || renameFinished) {
                activityBean.setTransferredFinished();
            } else if (transferFailed || deleteFailed || renameFailed) {
                // A failed operation drops its bean from the list instead of showing it as
                // finished.
                remove(activityBean);
            } else {
                // This branch is reached for any event type not grouped above, so a new
                // TransferUIEvent.EventType needs its own branch here.
                throw new IllegalStateException("Unhandled eventType: " + eventType);
            }
        } else {
            TransferUIEvent.EventType eventType = transferUIEvent.getEventType();

            // No bean matched. An upload or download whose reported progress already equals its
            // size is not listed; for example, a 0-byte file's started event reports 0 of 0 and is
            // dropped. This return also skips the sort and trim below.
            if (transferUIEvent.getSize() == transferUIEvent.getAlreadyTransferred()) {
                final boolean finishedEvent = eventType == TransferUIEvent.EventType.UPLOAD_STARTED
                        || eventType == TransferUIEvent.EventType.UPLOAD_FINISHED
                        || eventType == TransferUIEvent.EventType.DOWNLOAD_STARTED
                        || eventType == TransferUIEvent.EventType.DOWNLOAD_FINISHED;
                if (finishedEvent) {
                    return;
                }
            }

            final FileStore fileStore = transferUIEvent.getFileStore();
            if (fileStore.isSync()) {
                // Sync stores list started and finished events of all four kinds; ongoing and
                // failed events never create a new bean.
                final boolean startedEvent = eventType == TransferUIEvent.EventType.DOWNLOAD_STARTED
                        || eventType == TransferUIEvent.EventType.UPLOAD_STARTED
                        || eventType == TransferUIEvent.EventType.DELETE_STARTED
                        || eventType == TransferUIEvent.EventType.RENAME_STARTED;
                final boolean finishedEvent = eventType == TransferUIEvent.EventType.DOWNLOAD_FINISHED
                        || eventType == TransferUIEvent.EventType.UPLOAD_FINISHED
                        || eventType == TransferUIEvent.EventType.DELETE_FINISHED
                        || eventType == TransferUIEvent.EventType.RENAME_FINISHED;
                if (startedEvent || finishedEvent) {
                    AbsoluteSyncPath directory = transferUIEvent.getFileStore().getRootDirectory();
                    ActivityFeatureType activityFeatureType = getFeatureTypeBasedOnFileStore(transferUIEvent.getFileStore());
                    // No finish call is made here, unlike in the backup branch for
                    // DELETE_FINISHED.
                    ActivityBean activityBean = new ActivityBean(dateTimeService, localizationService, fileExtensionIconService, transferUIEvent.getType(), directory, transferUIEvent.getRelativePath(), activityFeatureType, transferUIEvent.getSize(), transferUIEvent.getAlreadyTransferred(), transferUIEvent.getMessageCreationTimestamp());
                    add(activityBean);
                }
            } else if (fileStore.isBackup()) {
                // Backup stores list only upload and download starts plus upload, download and
                // delete finishes; delete starts, rename starts and rename finishes are logged and
                // skipped.
                final boolean startedEvent = eventType == TransferUIEvent.EventType.DOWNLOAD_STARTED
                        || eventType == TransferUIEvent.EventType.UPLOAD_STARTED;
                final boolean finishedEvent = eventType == TransferUIEvent.EventType.DOWNLOAD_FINISHED
                        || eventType == TransferUIEvent.EventType.UPLOAD_FINISHED
                        || eventType == TransferUIEvent.EventType.DELETE_FINISHED;

                if (startedEvent || finishedEvent) {
                    AbsoluteSyncPath directory = transferUIEvent.getFileStore().getRootDirectory();
                    ActivityFeatureType activityFeatureType = getFeatureTypeBasedOnFileStore(transferUIEvent.getFileStore());
                    ActivityBean activityBean = new ActivityBean(dateTimeService, localizationService, fileExtensionIconService,
                            transferUIEvent.getType(), directory, transferUIEvent.getRelativePath(), activityFeatureType,
                            transferUIEvent.getSize(), transferUIEvent.getAlreadyTransferred(), transferUIEvent.getMessageCreationTimestamp());
                    // A backup DELETE_STARTED never creates a bean, so the delete is marked
                    // finished as soon as its bean is created.
                    if (eventType == TransferUIEvent.EventType.DELETE_FINISHED) {
                        activityBean.setTransferredFinished();
                    }
                    add(activityBean);
                } else {
                    LOG.debug("Skipping ActivityBean for backup: {}", transferUIEvent);
                }
            } else {
                // A store that is neither sync nor backup (treated as MEDIAUPLOAD by
                // getFeatureTypeBasedOnFileStore) never gets a new bean from this method.
                LOG.debug("Skipping ActivityBean for MediaUpload: {}", transferUIEvent);
            }
        }

        // sort activityBeans
        sort(new RecentlyStartedActivitiesFirstFinishedActivitiesLaterComparator());

        // keep at most MAX_NUMBER_OF_ACTIVITIES activities
        if (this.size() > MAX_NUMBER_OF_ACTIVITIES) {
            // Each call adds at most one bean, so removing the single entry at index 21 brings a
            // list of at most 21 back to 21. Because the list is sorted first, the entry the
            // comparator ranks last is the one dropped.
            this.remove(MAX_NUMBER_OF_ACTIVITIES);
        }
    }

    /**
     * Remote changes arrive already complete, so the bean is created with size as transferred and
     * stamped finished at the modification time. The list is then sorted and trimmed.
     */
    public void onRemoteFileUIEvent(RemoteFileUIEvent remoteFileUIEvent) {
        // Only CREATED maps to DOWNLOAD; every other remote event type is shown as a DELETE.
        Activity.Type activityBeanType = remoteFileUIEvent.getEventType() == RemoteFileEventType.CREATED ? Activity.Type.DOWNLOAD : Activity.Type.DELETE;
        AbsoluteSyncPath directory = remoteFileUIEvent.getFileStore().getRootDirectory();
        // Resolving the filename under the store root and then relativizing it back yields a
        // RelativeSyncPath under that root.
        RelativeSyncPath relativePath = directory.relativize(directory.resolveAsFile(remoteFileUIEvent.getFilename()));
        ActivityFeatureType activityFeatureType = getFeatureTypeBasedOnFileStore(remoteFileUIEvent.getFileStore());
        ActivityBean ab = new ActivityBean(dateTimeService, localizationService, fileExtensionIconService, activityBeanType, directory, relativePath, activityFeatureType, remoteFileUIEvent.getSize(), remoteFileUIEvent.getSize(), remoteFileUIEvent.getModificationTime());
        ab.setTransferredFinished(remoteFileUIEvent.getModificationTime());

        add(ab);

        sort(new RecentlyStartedActivitiesFirstFinishedActivitiesLaterComparator());
        if (this.size() > MAX_NUMBER_OF_ACTIVITIES) {
            // Unlike the transfer handler, this removes every entry from index 21 to the end, so a
            // list that grew past the limit through other methods is cut back fully.
            this.remove(MAX_NUMBER_OF_ACTIVITIES, this.size());
        }
    }

    /**
     * Sync is checked before backup, so a store reporting both counts as SYNC; anything else falls
     * through to MEDIAUPLOAD.
     */
    private ActivityFeatureType getFeatureTypeBasedOnFileStore(FileStore fileStore) {
        if (fileStore.isSync()) {
            return ActivityFeatureType.SYNC;
        } else if (fileStore.isBackup()) {
            return ActivityFeatureType.BACKUP;
        }
        return ActivityFeatureType.MEDIAUPLOAD;
    }

    /**
     * Removes all pending, running, or finished activities.
     */
    public void reset() {
        // This delegates to clear, so registered listeners are notified through the inner list.
        clear();
    }

    @Override
    public void addListener(ListChangeListener<? super ActivityBean> listener) {
        activities.addListener(listener);
    }

    @Override
    public void removeListener(ListChangeListener<? super ActivityBean> listener) {
        activities.removeListener(listener);
    }

    @Override
    public boolean addAll(ActivityBean... elements) {
        return activities.addAll(elements);
    }

    @Override
    public boolean setAll(ActivityBean... elements) {
        return activities.setAll(elements);
    }

    @Override
    public boolean setAll(Collection<? extends ActivityBean> col) {
        return activities.setAll(col);
    }

    @Override
    public boolean removeAll(ActivityBean... elements) {
        return activities.removeAll(elements);
    }

    @Override
    public boolean retainAll(ActivityBean... elements) {
        return activities.retainAll(elements);
    }

    /**
     * Removes the half-open range from "from" up to, but not including, "to"; the remote-event
     * trimming relies on this.
     */
    @Override
    public void remove(int from, int to) {
        activities.remove(from, to);
    }

    @Override
    public int size() {
        return activities.size();
    }

    @Override
    public boolean isEmpty() {
        return activities.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return activities.contains(o);
    }

    @Override
    public Iterator<ActivityBean> iterator() {
        return activities.iterator();
    }

    @Override
    public Object[] toArray() {
        return activities.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return activities.toArray(a);
    }

    /**
     * Appends through the varargs addAll, which reports whether the list changed; appending to an
     * array list always changes it, so this returns true.
     */
    @Override
    public boolean add(ActivityBean activityBean) {
        return activities.addAll(activityBean);
    }

    @Override
    public boolean remove(Object o) {
        return activities.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return activities.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends ActivityBean> c) {
        return activities.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends ActivityBean> c) {
        return activities.addAll(index, c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return activities.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return activities.retainAll(c);
    }

    @Override
    public void clear() {
        activities.clear();
    }

    @Override
    public ActivityBean get(int index) {
        return activities.get(index);
    }

    @Override
    public ActivityBean set(int index, ActivityBean element) {
        return activities.set(index, element);
    }

    @Override
    public void add(int index, ActivityBean element) {
        activities.add(index, element);
    }

    @Override
    public ActivityBean remove(int index) {
        return activities.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return activities.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return activities.lastIndexOf(o);
    }

    @Override
    public ListIterator<ActivityBean> listIterator() {
        return activities.listIterator();
    }

    @Override
    public ListIterator<ActivityBean> listIterator(int index) {
        return activities.listIterator(index);
    }

    @Override
    public List<ActivityBean> subList(int fromIndex, int toIndex) {
        return activities.subList(fromIndex, toIndex);
    }

    /**
     * Invalidation listeners are also attached to the inner list, so they fire for changes made
     * through any method of this class.
     */
    @Override
    public void addListener(InvalidationListener listener) {
        activities.addListener(listener);
    }

    @Override
    public void removeListener(InvalidationListener listener) {
        activities.removeListener(listener);
    }
}
