/*
 * Keeps a newest-first list of media upload activities for the UI and updates its entries as
 * transfer events arrive. Every ObservableList method is forwarded to one wrapped JavaFX
 * observable list, so listeners registered here also see changes made by the event handler. The
 * only exception is add(ActivityBean), which inserts at index 0 instead of appending. The event
 * handler does one of three things: it marks every started but unfinished entry as cancelled,
 * updates the first matching open entry, or creates a new entry for a start or finish event. It
 * then trims the list by one element past the cap.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main.mediaupload;

import ch.dorvovex.mycloud.desktop.client.core.DateTimeService;
import ch.dorvovex.mycloud.desktop.client.event.ui.MediaUploadTransferUIEvent;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity.ActivityBean;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity.ActivityFeatureType;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity.FileExtensionIconService;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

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
public class MediaUploadActivitiesList implements ObservableList<ActivityBean> {

    private static final Logger LOG = LoggerFactory.getLogger(MediaUploadActivitiesList.class);

    /**
     * Cap checked once per event. New entries go to the front, so when the size reaches 101 the
     * entry at index 100 is the oldest one.
     */
    private static final int MAX_NUMBER_OF_ACTIVITIES = 100;

    private final DateTimeService dateTimeService;
    private final LocalizationService localizationService;
    private final FileExtensionIconService fileExtensionIconService;

    /**
     * Backing list. Every list, query and listener call is forwarded here, so JavaFX change and
     * invalidation events come from this list.
     */
    private final ObservableList<ActivityBean> activities;

    private final SerializerUtils serializerUtils;


    @Autowired
    public MediaUploadActivitiesList(final DateTimeService dateTimeService, final LocalizationService localizationService, final FileExtensionIconService fileExtensionIconService, final SerializerUtils serializerUtils) {
        this.dateTimeService = dateTimeService;
        this.localizationService = localizationService;
        this.fileExtensionIconService = fileExtensionIconService;
        this.activities = FXCollections.observableArrayList();
        this.serializerUtils=serializerUtils;
    }



    /**
     * Updates or creates entries from one transfer event, then applies the size cap. Entries are
     * found by matching on content, not by any id carried in the event.
     */
    public void onMediaUploadTransferUIEventAbstract(MediaUploadTransferUIEvent transferUIEvent) {
        LOG.info("Received transferUIEvent={}", serializerUtils.toJSON(transferUIEvent));
        // Cancellation ignores the event's path and size. Every entry with a nonzero started value
        // and a zero finished value is marked cancelled.
        if (transferUIEvent.getEventType() == MediaUploadTransferUIEvent.EventType.MEDIA_UPLOAD_CANCELLED){
            LOG.info("upload cancelled");
            this.stream()
                    .filter((a)->a.getStarted()!=0L)
                    .filter((a)->a.getFinished()==0L)
                    .forEach((a)->a.setTransferredCancelled());
        }else {


            // An entry matches when its type, relative path and size are equal to the event's, it
            // is not flagged as already used, and its finished value is zero. findFirst walks from
            // index 0, so the newest match wins. For example, if the same 5000-byte file was
            // started twice, the later entry at index 0 is updated.
            Optional<ActivityBean> optionalActivity = this.stream()
                    .filter((a) ->a.getType() == transferUIEvent.getType())
                    .filter((a) -> a.getRelativePath().equals(transferUIEvent.getRelativePath()))
                    .filter((a) -> a.getSize() == transferUIEvent.getSize())
                    .filter((a) -> !a.getActivityBeanAlreadyUsed())
                    .filter((a)->a.getFinished()==0)
                    .findFirst();
            if (optionalActivity.isPresent()) {
                ActivityBean activityBean = optionalActivity.get();
                MediaUploadTransferUIEvent.EventType eventType = transferUIEvent.getEventType();

                // Started and ongoing both copy the event's transferred byte count onto the entry.
                // Cancellation was handled above, so any enum value not listed here throws.
                switch (eventType) {
                    case MEDIA_UPLOAD_STARTED:
                        long alreadyTransferred = transferUIEvent.getAlreadyTransferred();
                        activityBean.setAlreadyTransferred(alreadyTransferred);
                        break;
                    case MEDIA_UPLOAD_ONGOING:
                        alreadyTransferred = transferUIEvent.getAlreadyTransferred();
                        activityBean.setAlreadyTransferred(alreadyTransferred);
                        break;
                    case MEDIA_UPLOAD_FINISHED:
                        activityBean.setTransferredFinished();
                        break;
                    case MEDIA_UPLOAD_FAILED:
                        activityBean.setTransferredFailed();
                        break;
                    case MEDIA_UPLOAD_OUT_OF_QUOTA:
                        activityBean.setOutOfQuota();
                        break;
                    case MEDIA_UPLOAD_PAYLOAD_TOO_LARGE:
                        activityBean.setFileTooLarge();
                        break;
                    default:
                        throw new IllegalStateException("Unhandled eventType: " + eventType);
                }
            } else {
                // No open entry matched. Only a started or finished event adds the new bean. For
                // other types, such as ongoing, failed or out of quota, the bean is built and then
                // discarded.
                MediaUploadTransferUIEvent.EventType eventType = transferUIEvent.getEventType();

                final boolean startedEvent = eventType == MediaUploadTransferUIEvent.EventType.MEDIA_UPLOAD_STARTED;
                final boolean finishedEvent = eventType == MediaUploadTransferUIEvent.EventType.MEDIA_UPLOAD_FINISHED;

                // The entry records the file store's root directory together with the event's
                // relative path.
                final AbsoluteSyncPath directory = transferUIEvent.getFileStore().getRootDirectory();
                final ActivityFeatureType activityFeatureType = ActivityFeatureType.MEDIAUPLOAD;

                        ActivityBean activityBean = new ActivityBean(this.dateTimeService, this.localizationService, this.fileExtensionIconService,
                                transferUIEvent.getType()
                                , directory
                                , transferUIEvent.getRelativePath()
                                , activityFeatureType
                                , transferUIEvent.getSize()
                                , transferUIEvent.getAlreadyTransferred()
                                , transferUIEvent.getMessageCreationTimestamp()
                        );

                if (startedEvent){
                    this.add(activityBean);
                }

                // A finished event with no earlier entry is added already marked finished. The two
                // flags cannot both be true, so at most one add happens per event.
                if (finishedEvent){
                    LOG.info("directly finished");
                    activityBean.setTransferredFinished();
                    this.add(activityBean);
                }


            }
        }
        // Removes only the single element at index 100. After one add the list holds 100 entries
        // again, but if bulk methods grew it further, each event trims just one extra element.
        if (this.size() > MAX_NUMBER_OF_ACTIVITIES) {
            this.remove(MAX_NUMBER_OF_ACTIVITIES);
        }
    }


    /**
     * Goes through clear, so registered listeners receive a removal change for all entries.
     */
    public void reset() {
        clear();
    }

    /**
     * Listeners attach to the backing list, so they observe changes made through this wrapper and
     * through the event handler alike.
     */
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
     * Removes the half-open range from inclusive to exclusive on the backing list.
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
     * Adds the element at the first position of the list.
     *
     * @param activityBean the {@link ActivityBean} to be added.
     */
    @Override
    public boolean add(ActivityBean activityBean) {

        // Always returns true. Inserting at index 0 keeps the newest entry first, which is what
        // makes the cap's removal at index 100 drop the oldest entry.
        activities.add(0, activityBean);
        return true;
    }

    @Override
    public boolean remove(Object o) {
        return activities.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return activities.containsAll(c);
    }

    /**
     * Unlike add(ActivityBean), this appends at the end, so bulk-added elements sit after the
     * existing ones and are treated as older.
     */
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

    /**
     * Inserts at the given index, so it does not keep the newest-first order that
     * add(ActivityBean) maintains.
     */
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
     * Invalidation listeners are forwarded as well and fire on any change to the backing list.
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
