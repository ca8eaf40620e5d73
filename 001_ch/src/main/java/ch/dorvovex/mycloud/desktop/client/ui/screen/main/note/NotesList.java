/*
 * Keeps a newest-first, observable list of note entries for a notes tab, plus a badge canvas
 * counting notes added while that tab was not selected. Handlers for conflict, media, version,
 * storage and data-export events each build localized title and detail text and pick a severity
 * and icon. They all feed a shared addItem path, which renders the icon, skips entries the list
 * already contains, trims the list and updates the unread counter and badge. Each entry carries a
 * UUID: fixed UUIDs let single-instance alerts be found, replaced or removed, and path-derived
 * UUIDs from uuidMap give repeated notes about one file the same id. bindTabSelectedProperty must
 * run before any note is added, because addItem reads the tab property; selecting the tab clears
 * the badge and publishes a notes-seen event.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main.note;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.dataexport.lifecycle.DataExportAlertChangedEvent;
import ch.dorvovex.mycloud.desktop.client.dataexport.lifecycle.DataExportEngineStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.dataexport.lifecycle.DataExportEngineWarningEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.ConflictUIEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.MediaUIEvent;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filters.ignored.SizeFileFilter;
import ch.dorvovex.mycloud.desktop.client.os.systemtray.SystemTrayIconService;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.SyncDirectoryProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.CanvasUtils;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;
import ch.dorvovex.mycloud.desktop.client.util.MD5Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so one shared instance (the default singleton scope) receives
 * all collaborators through the constructor.
 */
@Component
public class NotesList {

    /**
     * Severity stored on each NoteBean; every builder method below chooses it together with a
     * matching icon file.
     */
    public enum NoteType {
        OK,
        WARNING,
        INFO,
        ERROR
    }

    private static final Logger LOG = LoggerFactory.getLogger(NotesList.class);

    /**
     * File names resolved by getContent under fxml/main/note/ on the classpath; several constants
     * name the same file, so update and info notes share one image and conflict and error notes
     * share another.
     */
    private static final String UPDATE_PNG = "info.png";
    private static final String INFO_PNG = "info.png";
    private static final String ERROR_PNG = "error.png";
    private static final String CONFLICT_PNG = "error.png";
    private static final String OK_PNG = "ok.png";
    private static final String WARNING_PNG = "warning.png";

    /**
     * Upper bound on the list length, enforced in addItem after each insertion.
     */
    private static final int MAX_NUMBER_OF_ITEMS = 21;

    private final LocalizationService localizationService;
    private final CanvasUtils canvasUtils;
    private final SyncDirectoryProvider syncDirectoryProvider;
    private final SizeFileFilter sizeFileFilter;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final JavaFXPlatformUtil javaFXPlatformUtil;
    private final SystemTrayIconService systemTrayIconService;
    private final RuntimeClientSettings runtimeClientSettings;
    private final SettingsProvider settingsProvider;

    /**
     * Backing list shown by the notes tab and exposed through listProperty; index 0 always holds
     * the newest entry.
     */
    private final ObservableList<NoteBean> list;
    /**
     * Holds the badge canvas; a new Canvas is set on every change so listeners of the property see
     * a new value.
     */
    private final SimpleObjectProperty<Canvas> numberOfNewNotesCanvas;

    /**
     * Null until bindTabSelectedProperty runs; onNewUpdateScheduled and
     * onVersionWindowsArmAvailable test it to skip adding notes before the UI is bound.
     */
    private ReadOnlyBooleanProperty tabSelectedProperty;

    /**
     * Notes added while the tab was not selected; reset by the tab listener and cleanCircle, and
     * decremented when a replaced single-instance entry is removed.
     */
    private int numberOfNewNotes;

    /**
     * Fixed ids for alerts meant to appear once, so getEntryByUUID and removeEntryByUUID can find,
     * replace or remove them.
     */
    protected static final UUID STORE_ALMOST_FULL_UID = UUID.fromString("840f0846-c560-11ec-9d64-0242ac120002");
    protected static final UUID NEW_RELEASE_AVAILABLE_UID =  UUID.fromString("877f0846-c560-11ec-9d64-0242ac120002");
    protected static final UUID EXPORT_INCOMPLETE_UID =  UUID.fromString("877f0846-c560-11ec-9d64-0242ac120004");
    protected static final UUID RELEASE_FOR_WIN_ON_ARM_AVAILABLE_UID = UUID.fromString("877f0446-c560-11ac-9d64-0242ac130002");
    protected static final UUID SYNC_ISSUES_UID = UUID.fromString("813f0446-c560-11ac-9d64-0242ac130002");

    /**
     * Maps the MD5 hex of a conflict path to the UUID first handed out for it; nothing in this
     * class removes entries, so it holds one key per distinct path seen.
     */
    protected HashMap<String, UUID> uuidMap = new HashMap<String, UUID>();

    @Autowired
    public NotesList(final LocalizationService localizationService,
                     final CanvasUtils canvasUtils,
                     final SyncDirectoryProvider syncDirectoryProvider,
                     final SizeFileFilter sizeFileFilter,
                     final ApplicationEventPublisher applicationEventPublisher,
                     final RuntimeClientSettings runtimeClientSettings,
                     final SettingsProvider settingsProvider,
                     final JavaFXPlatformUtil javaFXPlatformUtil,
                     final SystemTrayIconService systemTrayIconService) {
        this.localizationService = localizationService;
        this.canvasUtils = canvasUtils;
        this.syncDirectoryProvider = syncDirectoryProvider;
        this.sizeFileFilter = sizeFileFilter;
        this.applicationEventPublisher = applicationEventPublisher;
        this.runtimeClientSettings = runtimeClientSettings;
        this.settingsProvider = settingsProvider;
        this.javaFXPlatformUtil = javaFXPlatformUtil;
        this.systemTrayIconService = systemTrayIconService;

        this.list = FXCollections.observableArrayList();
        this.numberOfNewNotes = 0;
        this.numberOfNewNotesCanvas = new SimpleObjectProperty<>(null);

    }

    /**
     * Clears only the notes; the unread counter, the badge and uuidMap keep their current values.
     */
    public void reset() {
        this.list.clear();
    }

    public SimpleObjectProperty<Canvas> numberOfNewNotesCanvasProperty() {
        return numberOfNewNotesCanvas;
    }

    public ObservableList<NoteBean> listProperty() {
        return list;
    }

    /**
     * Routes by event type; any type other than FILE_CONFLICT or FILE_IGNORED throws
     * IllegalStateException before a note is added.
     */
    public void onConflictHappenedOrIgnoredFileFound(final ConflictUIEvent conflictUIEvent) {

        switch (conflictUIEvent.getEventType()) {
            case FILE_CONFLICT:
                // The localized help link is written back onto the event so addFileConflictItem
                // can read it through getHelpLink as the note's link.
                conflictUIEvent.setHelpLink(localizationService.getString("notes_list_file_conflict"));
                addFileConflictItem(conflictUIEvent);
                break;
            case FILE_IGNORED:
                addFileIgnoredItem(conflictUIEvent);
                break;
            default:
                throw new IllegalStateException("onConflictHappenedOrIgnoredFileFound: " + conflictUIEvent.getEventType().name());

        }

        // Fires whenever the counter is above zero, including unread notes left from earlier
        // events; publishing on a new daemon thread keeps the caller from waiting on the publisher
        // and keeps that thread from holding the JVM open.
        if (isNewNotesAvailable()) {
            Thread notesEvent = new Thread(() -> this.applicationEventPublisher.publishNotesAreAvailable());
            notesEvent.setDaemon(true);
            notesEvent.start();
        }


    }

    /**
     * Six upload outcomes build an album summary note, add-to-album and upload failures build a
     * per-file error note, and any other type throws IllegalStateException.
     */
    public void onMediaEvent(final MediaUIEvent mediaUIEvent) {

        switch (mediaUIEvent.getEventType()) {
            case MEDIA_UPLOAD_COMPLETED:
            case MEDIA_UPLOAD_SKIPPED:
            case MEDIA_UPLOAD_DOUBLES_SKIPPED:
            case MEDIA_UPLOAD_CANCELLED_BY_USER:
            case MEDIA_UPLOAD_OUT_OF_QUOTA:
            case MEDIA_UPLOAD_PAYLOAD_TOO_LARGE:
                addMediaUploadEvent(mediaUIEvent);
                break;
            case MEDIA_ADD_TO_ALBUM_FAILED:
            case MEDIA_UPLOAD_FAILED:
                addMediaEventFailedItem(mediaUIEvent);
                break;
            default:
                throw new IllegalStateException("onMediaEvent: " + mediaUIEvent.getEventType().name());

        }

        if (isNewNotesAvailable()) {
            Thread notesEvent = new Thread(() -> this.applicationEventPublisher.publishNotesAreAvailable());
            notesEvent.setDaemon(true);
            notesEvent.start();
        }

    }

    /**
     * Unlike onNewUpdateScheduled this adds the note without checking the tab property, so it must
     * only be called after bindTabSelectedProperty.
     */
    public void onNewVersionInstalled(String versionNumber) {

        addNewVersionInstalledItem(versionNumber);

    }

    /**
     * When the tab is not yet bound the scheduled-update note is dropped, not queued.
     */
    public void onNewUpdateScheduled() {

        if (this.tabSelectedProperty != null) {
            newVersionAvailableToInstall();
        }

    }

    /**
     * Only a change to selected matters: with unread notes it swaps in a blank 14x14 canvas,
     * zeroes the counter and publishes notes-seen. Selecting with zero unread publishes nothing,
     * and deselecting does nothing.
     */
    public void bindTabSelectedProperty(final ReadOnlyBooleanProperty tabSelectedProperty) {
        this.tabSelectedProperty = tabSelectedProperty;
        tabSelectedProperty.addListener(((observable, oldValue, newValue) -> {
            if (newValue && numberOfNewNotes > 0) {
                Canvas emptyCanvas = new Canvas();
                emptyCanvas.setWidth(14d);
                emptyCanvas.setHeight(14d);
                this.numberOfNewNotesCanvas.set(emptyCanvas);
                numberOfNewNotes = 0;
                applicationEventPublisher.publishNotesIsSeen();
            }
        }));
    }

    /**
     * Picks the builder by root cause; any cause not listed throws IllegalStateException.
     */
    private void addFileIgnoredItem(final ConflictUIEvent conflictUIEvent) {

        switch (conflictUIEvent.getRootCause()) {
            case OUT_OF_LOCAL_DISK:
                addOutOfLocalDiskItem(conflictUIEvent);
                break;
            case OUT_OF_REMOTE_QUOTA:
                addOutOfRemoteQuota(conflictUIEvent);
                break;
            case IGNORED_FILE_SIZE:
                addTooBigFileItem(conflictUIEvent);
                break;
            case SELECTIVE_SYNC_IGNORE:
                addSelectiveSyncIgnoreItem(conflictUIEvent);
                break;
            case IGNORED_NAME_SPACES:
                addFileWithSpacesIgnoreItem(conflictUIEvent);
                break;
            default:
                throw new IllegalStateException("addFileIgnoredItem: " + conflictUIEvent.getEventType().name());
        }
    }



    /**
     * Passes a null UUID, so getEntryByUUID and removeEntryByUUID cannot target this note later.
     */
    private void newVersionAvailableToInstall() {
        String notificationText = localizationService.getString("notes_new_version_to_be_installed");
        String detailedText = localizationService.getString("notes_new_version_to_be_installed_detailed_text");

        addItem(NoteType.INFO, UPDATE_PNG, notificationText, detailedText, null, null, null, null, null);
    }




    /**
     * The link is the base web URI with a localized path suffix appended, and the version number
     * becomes the details suffix after the timestamp.
     */
    private void addNewVersionInstalledItem(String versionNumber) {
        String notificationText = localizationService.getString("notes_new_version_installed");
        String link = this.runtimeClientSettings.getBaseWebURI() + localizationService.getString("notes_new_version_installed_link");

        addItem(NoteType.INFO, UPDATE_PNG, notificationText, versionNumber, link, null, null, null, null);

    }


    /**
     * Wraps the configured sync directory string as a one-segment RelativeSyncPath. With no file
     * store given, resolveAbsoluteSyncPath joins it to the directory from SyncDirectoryProvider. A
     * fresh random UUID is used each time, so a repeat is kept out only if NoteBean equality
     * treats it as the same entry.
     */
    private void addOutOfLocalDiskItem(final ConflictUIEvent conflictUIEvent) {
        String notificationText = localizationService.getString("notes_out_of_local_disk");
        String link = localizationService.getString("notes_out_of_local_disk_link");
        String syncDirectory =  settingsProvider.get().getSyncDirectory();


        List<String> syncDirectorySegments = new ArrayList<>();
        syncDirectorySegments.add(syncDirectory);
        RelativeSyncPath rp =  new RelativeSyncPath(syncDirectorySegments);

        addItem(NoteType.ERROR, CONFLICT_PNG, notificationText, null, link, rp, null, conflictUIEvent.getEventType(), UUID.randomUUID());
    }

    /**
     * Same shape as the out-of-local-disk note, differing only in the localized text and link.
     */
    private void addOutOfRemoteQuota(final ConflictUIEvent conflictUIEvent) {
        String notificationText = localizationService.getString("notes_out_of_remote_quota");
        String link = localizationService.getString("notes_out_of_remote_quota_link");
        String syncDirectory =  settingsProvider.get().getSyncDirectory();

        List<String> syncDirectorySegments = new ArrayList<>();
        syncDirectorySegments.add(syncDirectory);
        RelativeSyncPath rp =  new RelativeSyncPath(syncDirectorySegments);

        addItem(NoteType.ERROR, CONFLICT_PNG, notificationText, null, link, rp, null, conflictUIEvent.getEventType(), UUID.randomUUID());
    }

    /**
     * Fills %unit% and %fileSize% in the localized text. Below 1023 the limit stays in MB, e.g.
     * 500 gives "500.0" MB; otherwise it is divided by 1024, e.g. 2048 gives "2.0" GB and 1023
     * gives "0.9990234375" GB.
     */
    private void addTooBigFileItem(final ConflictUIEvent conflictUIEvent) {

        double sizeFileLimit = this.sizeFileFilter.getFileSizeLimitInMb();
        String notificationText = localizationService.getString("notes_too_big_file");

        if (sizeFileLimit < 1023) {
            notificationText = notificationText.replace("%unit%", "MB");
            notificationText = notificationText.replace("%fileSize%", Double.toString(sizeFileLimit));
        }
        else {
            double divider = 1024.0;

            sizeFileLimit = sizeFileLimit / divider;
            notificationText = notificationText.replace("%unit%", "GB");
            notificationText = notificationText.replace("%fileSize%", Double.toString(sizeFileLimit));
        }

        // Every note about the same path string gets the same UUID, here and in the other
        // path-based builders.
        UUID uuid = getUidByStringPathIfUsed(conflictUIEvent.getPath().toString());

        // The title is the file name and the details carry the size message; the folder is
        // resolved against the event's file store root, or against the sync directory when the
        // store is null.
        addItem(NoteType.ERROR, CONFLICT_PNG, conflictUIEvent.getPath().getName(), notificationText, null, conflictUIEvent.getPath(), conflictUIEvent.getFileStore(), conflictUIEvent.getEventType(), uuid);

    }

    /**
     * The link is the help link set on the event by onConflictHappenedOrIgnoredFileFound.
     */
    private void addFileConflictItem(final ConflictUIEvent conflictUIEvent) {

        String detailsText = localizationService.getString("notes_conflict");

        UUID uuid = getUidByStringPathIfUsed(conflictUIEvent.getPath().toString());

        addItem(NoteType.ERROR, CONFLICT_PNG, conflictUIEvent.getPath().getName(), detailsText, conflictUIEvent.getHelpLink(), conflictUIEvent.getPath(), conflictUIEvent.getFileStore(), conflictUIEvent.getEventType(), uuid);
    }

    private void addSelectiveSyncIgnoreItem(final ConflictUIEvent conflictUIEvent) {

        String notificationText = localizationService.getString("notes_selective_sync_ignore");

        UUID uuid = getUidByStringPathIfUsed(conflictUIEvent.getPath().toString());

        addItem(NoteType.ERROR, CONFLICT_PNG, conflictUIEvent.getPath().getName(), notificationText, null, conflictUIEvent.getPath(), conflictUIEvent.getFileStore(), conflictUIEvent.getEventType(), uuid);

    }

    /**
     * The key is the hex MD5 of the path bytes in the platform default charset. The first call for
     * a key stores a random UUID and later calls return it, so two conflicts on "a/b.txt" share
     * one id.
     */
    private UUID getUidByStringPathIfUsed(String conflictPath) {

        // use md5 of path as itemnotes key
        String key = MD5Utils.bytesToHex(MD5Utils.hash(conflictPath.getBytes()));

        if (uuidMap.containsKey(key)) {
            return uuidMap.get(key);
        }

        UUID uuid = UUID.randomUUID();
        uuidMap.put(key, uuid);
        return uuid;
    }

    private void addMediaUploadEvent(final MediaUIEvent mediaUIEvent) {

        // These defaults are never reached in practice, since onMediaEvent routes only the six
        // types the switches below handle.
        String detailsText = "";
        String titleText = "";
        String icon = "";

        String link = "";
        String absolutePath = "";

        NoteType noteType = NoteType.OK;

        // The first switch chooses texts, icon and severity; the second, further down, chooses the
        // link and the folder to show.
        switch (mediaUIEvent.getEventType()) {
            case MEDIA_UPLOAD_COMPLETED:
                detailsText = localizationService.getString("photo_uploader_upload_complete_text");
                titleText = localizationService.getString("photo_uploader_upload_complete_title");
                // %numberOfFiles% is replaced by the event's file count, e.g. 12 puts "12" into
                // the title.
                titleText = titleText.replace("%numberOfFiles%" ,Long.toString(mediaUIEvent.getAmountFiles()));
                detailsText = detailsText.replace("%album_name%", mediaUIEvent.getMediaAlbum().getName());
                icon = OK_PNG;
                noteType = NoteType.OK;
                break;

            case MEDIA_UPLOAD_SKIPPED:
                detailsText = localizationService.getString("photo_uploader_upload_skipped_text");
                titleText = localizationService.getString("photo_uploader_upload_skipped_title");
                titleText = titleText.replace("%numberOfFiles%" ,Long.toString(mediaUIEvent.getAmountFiles()));
                icon = WARNING_PNG;
                noteType = NoteType.WARNING;
                break;

            case MEDIA_UPLOAD_DOUBLES_SKIPPED:
                detailsText = localizationService.getString("photo_uploader_upload_doubles_skipped_text");
                titleText = localizationService.getString("photo_uploader_upload_skipped_title");
                titleText = titleText.replace("%numberOfFiles%" ,Long.toString(mediaUIEvent.getAmountFiles()));
                icon = WARNING_PNG;
                noteType = NoteType.WARNING;
                break;

            case MEDIA_UPLOAD_CANCELLED_BY_USER:
                detailsText = localizationService.getString("photo_uploader_upload_cancelled_by_user_text");
                titleText = localizationService.getString("photo_uploader_upload_cancelled_by_user_title");
                icon = INFO_PNG;
                noteType = NoteType.INFO;
                break;

            case MEDIA_UPLOAD_OUT_OF_QUOTA:
                detailsText = localizationService.getString("notes_some_file_not_uploaded");
                titleText = localizationService.getString("notes_out_of_remote_quota");
                icon = ERROR_PNG;
                noteType = NoteType.ERROR;
                break;

            case MEDIA_UPLOAD_PAYLOAD_TOO_LARGE:
                detailsText = localizationService.getString("notes_some_file_not_uploaded");
                titleText = localizationService.getString("notes_payload_too_large");
                icon = ERROR_PNG;
                noteType = NoteType.ERROR;
                break;

            default:
                break;
        }

        // Completed and cancelled uploads link to the album in the web app: base URI +
        // "/#photos/albums/" + album identifier + "?access_token=" + URL-encoded bearer token,
        // where e.g. "a b+c" is encoded as "a+b%2Bc". absolutePath stays empty for them.
        switch (mediaUIEvent.getEventType()) {
            case MEDIA_UPLOAD_COMPLETED:
            case MEDIA_UPLOAD_CANCELLED_BY_USER:
                link = runtimeClientSettings.getBaseWebURI();
                final String bearerToken = settingsProvider.get().getBearerToken();
                String bearerUriEncoded;

                // The charset-name overload of encode declares UnsupportedEncodingException; UTF-8
                // is a charset every JVM must support, so the raw-token fallback is not expected
                // to run.
                try {
                    bearerUriEncoded = URLEncoder.encode(bearerToken, StandardCharsets.UTF_8.displayName());
                } catch (UnsupportedEncodingException e) {
                    LOG.warn("Error URI encoding the bearer.");
                    bearerUriEncoded = bearerToken;
                }

                link = link.concat("/#photos/albums/" + mediaUIEvent.getMediaAlbum().getIdentifier());
                link = link.concat("?access_token=" +  bearerUriEncoded);
                break;
            case MEDIA_UPLOAD_SKIPPED:
            case MEDIA_UPLOAD_DOUBLES_SKIPPED:
                link = localizationService.getString("notes_file_skipped_link");
                // Skipped, out-of-quota and too-large notes show the album's parent path as the
                // folder.
                absolutePath = mediaUIEvent.getMediaAlbum().getParentPath();
                break;

            case MEDIA_UPLOAD_OUT_OF_QUOTA:
                link = localizationService.getString("notes_out_of_remote_quota_link");
                absolutePath = mediaUIEvent.getMediaAlbum().getParentPath();
                break;

            case MEDIA_UPLOAD_PAYLOAD_TOO_LARGE:
                link = localizationService.getString("notes_payload_too_large_link");
                absolutePath = mediaUIEvent.getMediaAlbum().getParentPath();
                break;

            default:
                break;
        }

        // Calls the string-path overload directly, so no timestamp is put in front of the details,
        // and the album's UUID identifies the note.
        addItem(noteType, icon, titleText, detailsText, link, absolutePath, mediaUIEvent.getEventType(), mediaUIEvent.getMediaAlbum().getUUID());
    }

    /**
     * The title is the file name taken from the media file path through AbsoluteSyncPath; the
     * details are not timestamped, and the media file's UUID identifies the note.
     */
    private void addMediaEventFailedItem(final MediaUIEvent mediaUIEvent) {

        String detailsText = localizationService.getString("photo_uploader_upload_failed_text");
        String helplink = localizationService.getString("photo_uploader_upload_failed_link");
        final AbsoluteSyncPath abs = AbsoluteSyncPath.createFileFromFileSystemPath(Paths.get(mediaUIEvent.getMediaFile().getFilePath()));
        final String fileName = abs.getName();
        addItem(NoteType.ERROR, ERROR_PNG, fileName, detailsText, helplink, mediaUIEvent.getMediaFile().getFilePath(), mediaUIEvent.getEventType(), mediaUIEvent.getMediaFile().getUUID());
    }

    /**
     * Timestamping overload: details become the formatted current time alone, or "time - suffix"
     * when a suffix is given; the relative path is resolved to an absolute string, or to null when
     * absent.
     */
    private void addItem(final NoteType noteType, final String iconFilename, final String notificationText, final String detailsTextSuffix, final String link, final RelativeSyncPath relativePath, final FileStore fileStore, final Object eventType, UUID uuid) {
        String detailsText;
        if (detailsTextSuffix == null) {
            detailsText = now();
        } else {
            detailsText = now() + " - " + detailsTextSuffix;
        }
        final String absolutePath = resolveAbsoluteSyncPath(relativePath, fileStore);
        addItem(noteType, iconFilename, notificationText, detailsText, link, absolutePath, eventType, uuid);
    }

    /**
     * Central insert: scales the icon to a 24x24 canvas, builds the bean and puts it at the top
     * unless list.contains finds an equal bean (NoteBean.equals decides what a duplicate is). Only
     * real additions are logged. It reads tabSelectedProperty, so the tab must be bound first.
     */
    private void addItem(final NoteType noteType, final String iconFilename, final String notificationText, final String detailsText, final String link, final String absolutePath, final Object eventType, UUID uuid) {
        final Canvas canvas = canvasUtils.scale(getContent(iconFilename), 24, 24);
        final NoteBean bean = new NoteBean(noteType, canvas, notificationText, detailsText, link, absolutePath, uuid);

        boolean isAdded = addToObservableListIfDoesNotExist(0, bean);

        if (isAdded) {
            LOG.info("eventType={}, absolutePath={}", eventType != null ? eventType.toString() : null, absolutePath);
        }

        // Items are inserted at index 0, so the list runs newest first. When it grows past
        // MAX_NUMBER_OF_ITEMS, the entry at index 21 (the oldest) is dropped, which keeps at most
        // 21 notes. The unread counter is still incremented for a newly added note after a trim.
        if (list.size() > MAX_NUMBER_OF_ITEMS) {
            list.remove(MAX_NUMBER_OF_ITEMS);
        }
        // The counter and badge change only for a real addition while the tab is not selected; a
        // duplicate, or a note added while the tab is visible, leaves them as they are.
        if (!tabSelectedProperty.get() && isAdded) {
            numberOfNewNotes++;
            renderCanvas();
        }
    }

    /**
     * Badge size and text offset depend on the count: 3 gives a 14x14 circle with "3" drawn at
     * (3.5, 11), and 12 gives an 18x18 circle with "12" at (2.1, 14).
     */
    private void renderCanvas() {

        // Canvas is an orange circle showing the number of new unread notes

        Canvas canvas = new Canvas();
        int statusCircleSize = numberOfNewNotes > 9 ? 18 : 14;
        canvas.setWidth(statusCircleSize);
        canvas.setHeight(statusCircleSize);

        Color orange = new Color(1, 0.5450980392156862, 0.1803921568627451, 1);
        final GraphicsContext graphicsContext2D = canvas.getGraphicsContext2D();
        graphicsContext2D.setFill(orange);
        graphicsContext2D.setStroke(orange);
        graphicsContext2D.fillOval(0, 0, statusCircleSize, statusCircleSize);

        graphicsContext2D.setFill(Color.WHITE);
        graphicsContext2D.setStroke(Color.WHITE);
        graphicsContext2D.setFont(new Font(12));
        if (numberOfNewNotes < 10)
            graphicsContext2D.fillText(Integer.toString(numberOfNewNotes), 3.5, 11);
        else
            graphicsContext2D.fillText(Integer.toString(numberOfNewNotes), 2.1, 14);

        numberOfNewNotesCanvas.set(canvas);
    }

    /**
     * Reads the icon from the classpath; try-with-resources closes the stream after Image has
     * consumed it, and a missing or unreadable file becomes an IllegalStateException.
     */
    private Image getContent(final String iconFilename) {
        final ClassPathResource classPathResource = new ClassPathResource("fxml/main/note/" + iconFilename);
        try (InputStream inputStream = classPathResource.getInputStream()) {
            return new Image(inputStream);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to content of iconFile", e);
        }
    }

    /**
     * Current time in epoch milliseconds, formatted by the localization service; used as the
     * timestamp at the start of note details.
     */
    private String now() {
        return this.localizationService.formatDateTime(Instant.now().toEpochMilli());
    }

    /**
     * A null relative path means the note has no folder and yields null; otherwise the path is
     * joined to the file store root or, without a store, to the sync directory.
     */
    private String resolveAbsoluteSyncPath(final RelativeSyncPath relativeSyncPath, final FileStore fileStore) {
        if (relativeSyncPath == null) {
            return null;
        }

        final AbsoluteSyncPath dir;
        if (fileStore == null) {
            dir = syncDirectoryProvider.getSyncDirectory();
        } else {
            dir = fileStore.getRootDirectory();
        }

        return SyncPathConverter.absolutePath(dir, relativeSyncPath).asJavaPath().toString();
    }

    /**
     * Synchronized on this, the same monitor held by the two data-export listener methods.
     */
    private synchronized boolean isNewNotesAvailable() {
        return numberOfNewNotes > 0;
    }

    /**
     * Returns whether the bean was inserted; the only caller passes index 0.
     */
    private boolean addToObservableListIfDoesNotExist(final int index, final NoteBean newEntry) {
        if(!list.contains(newEntry)) {
            list.add(index, newEntry);
            return true;
        }
        return false;
    }

    /**
     * No lookup of an existing entry is done first, so repeated calls rely on NoteBean equality to
     * avoid a second copy; the link is empty rather than null and the details carry no timestamp.
     */
    public void addAlertStorageAlmostFull() {
        String notificationText = localizationService.getString("storage_almost_full_info");
        String detailsText = localizationService.getString("storage_upgrade_full_action");
        addItem(NoteType.WARNING, WARNING_PNG, notificationText, detailsText, "", null, null, STORE_ALMOST_FULL_UID);
    }

    /**
     * Removes every entry with this UUID, skipping entries without one; the unread counter is not
     * changed.
     */
    public void removeAlertStorageAlmostFull() {
        if(this.list != null && !this.list.isEmpty()) {
            this.list.removeIf(p -> p.getUUID() != null && p.getUUID().equals(STORE_ALMOST_FULL_UID));
        }
    }

    /**
     * Same reset as the tab listener, but without publishing notes-seen.
     */
    public void cleanCircle(){
        Canvas emptyCanvas = new Canvas();
        emptyCanvas.setWidth(14d);
        emptyCanvas.setHeight(14d);
        this.numberOfNewNotesCanvas.set(emptyCanvas);
        numberOfNewNotes = 0;
    }

    /**
     * Keeps one new-release note: if the current entry's details already contain the version
     * string (a substring test) it returns; otherwise the old entry is removed and the counter
     * decremented before the new note is added.
     */
    public void addInfoNewVersionAvailable(String newVersion){
        String notificationText = localizationService.getString("notes_new_version_to_be_installed");
        String detailsText = localizationService.getString("notes_new_version_to_be_installed_detailed_version").replace("%newVersionNumber%", newVersion);
        NoteBean updVersionBean = getEntryByUUID(NEW_RELEASE_AVAILABLE_UID);
        if (updVersionBean != null) {
            if (updVersionBean.detailsTextProperty().getValue().contains(newVersion)) {
                return; // bean with the same version is already there
            } else {
                removeEntryByUUID(NEW_RELEASE_AVAILABLE_UID); // remove bean with older version and decrement counter
                if (numberOfNewNotes > 0) {
                    numberOfNewNotes--;
                }
            }
        }
        addItem(NoteType.INFO, INFO_PNG, notificationText, detailsText, "", null, null, NEW_RELEASE_AVAILABLE_UID);
    }

    /**
     * Removes all matching entries, including entries other than the top one; callers that tracked
     * them as unread must adjust numberOfNewNotes themselves.
     */
    public void removeEntryByUUID(UUID uuid){
        if(this.list != null && !this.list.isEmpty()) {
            this.list.removeIf(p -> p.getUUID() != null && p.getUUID().equals(uuid));
        }
    }

    /**
     * Returns any entry with this UUID, or null when the list is empty or none matches.
     */
    public NoteBean getEntryByUUID(UUID uuid){
        if(this.list != null && !this.list.isEmpty()) {
            return this.list.stream().filter(p -> p.getUUID() != null && p.getUUID().equals(uuid)).findAny().orElse(null);
        }
        return null;
    }


    //Data export
    private void addDataExportSucceededItem(String absolutePath) {
        // now() is passed as the whole details text, so the note shows only the timestamp; the
        // link field carries a fixed marker string and each success gets a new random UUID.
        String notificationText = localizationService.getString("notes_data_export_succeeded");
        addItem(NoteType.OK, OK_PNG, notificationText, now(), "dataexport_ok", absolutePath,null, UUID.randomUUID());
    }

    /**
     * Besides the note, turns the tray icon's data-export alert on.
     */
    private void addDataExportFailedItem() {
        String notificationText = localizationService.getString("notes_data_export_failed");
        addItem(NoteType.ERROR, ERROR_PNG, notificationText, now(), "dataexport_ko", "", null, UUID.randomUUID());
        this.systemTrayIconService.onDataExportAlertChangedEvent(DataExportAlertChangedEvent.alertIsOn());
    }

    private void addDataExportPausedItem() {
        String notificationText = localizationService.getString("notes_data_export_paused");
        addItem(NoteType.ERROR, ERROR_PNG, notificationText, now(), "dataexport_paused", "",null, UUID.randomUUID());
        this.systemTrayIconService.onDataExportAlertChangedEvent(DataExportAlertChangedEvent.alertIsOn());
    }

    private void addDataExportDownloadIncompleteItem() {
        String notificationText = localizationService.getString("notes_data_export_incomplete");
        // Uses the fixed incomplete-export UUID, but unlike the new-release note no existing entry
        // is removed first, so duplicates depend on NoteBean equality.
        addItem(NoteType.ERROR, ERROR_PNG, notificationText, now(), "dataexport_incomplete", "", null, EXPORT_INCOMPLETE_UID);
        this.systemTrayIconService.onDataExportAlertChangedEvent(DataExportAlertChangedEvent.alertIsOn());
    }

    /**
     * Spring calls this for each engine state change; list work is deferred through
     * javaFXPlatformUtil.runLater, not done inside the listener. States not listed add nothing.
     */
    @EventListener(DataExportEngineStateChangedEvent.class)
    public synchronized void onDataExportEngineEventAbstract(DataExportEngineStateChangedEvent engineEvent){

        switch (engineEvent.getState()) {

            case COMPLETED:
                this.javaFXPlatformUtil.runLater(() -> {
                    LOG.debug("event completed {}", engineEvent.getAbsoluteExportPath());
                    addDataExportSucceededItem(engineEvent.getAbsoluteExportPath());
                });
                break;

            case PAUSED:

                // Only forced pauses produce a note; other pauses are ignored.
                if (engineEvent.isForced()) {
                    this.javaFXPlatformUtil.runLater(() -> {
                        LOG.debug("event paused forced {}");
                        addDataExportPausedItem();
                    });
                }
                break;

            case ALERT:

                // An ALERT adds a note only when it carries a DOWNLOAD_INCOMPLETE warning; a
                // missing warning or any other type adds nothing.
                if (engineEvent.getWarningEvent() != null) {
                    if (engineEvent.getWarningEvent().getWarningType().equals(DataExportEngineWarningEvent.WarningType.DOWNLOAD_INCOMPLETE)) {
                        this.javaFXPlatformUtil.runLater(() -> {
                            LOG.debug("event download incomplete {}");
                            addDataExportDownloadIncompleteItem();
                        });
                    }
                }


                break;
            default:
                break;
        }
    }

    /**
     * Every warning type except NETWORK_OFFLINE leads, through runLater, to a failed-export note
     * and the tray alert.
     */
    @EventListener(DataExportEngineWarningEvent.class)
    public synchronized void onDataExportEngineWarningEvent(DataExportEngineWarningEvent warningEvent) {

        warningEvent.getState().toString();
        DataExportEngineWarningEvent.WarningType type = warningEvent.getWarningType();

        if (type == DataExportEngineWarningEvent.WarningType.NETWORK_OFFLINE) {
            return;
        }

        warningEvent.getDetails();    ;
        this.javaFXPlatformUtil.runLater(() -> addDataExportFailedItem());
    }

    /**
     * Same guard as onNewUpdateScheduled: nothing is added before the tab property is bound.
     */
    public void onVersionWindowsArmAvailable() {

        if (this.tabSelectedProperty != null) {
            versionWindowsArmAvailable();
        }

    }

    /**
     * Links to the base web download URI, and its fixed UUID lets the entry be found or removed
     * later.
     */
    private void versionWindowsArmAvailable() {
        String notificationText = this.localizationService.getString("window_arm_detector_alert_title");
        String detailText = this.localizationService.getString("window_arm_detector_alert_text");
        String downloadLink = this.runtimeClientSettings.getBaseWebDownloadURI();

        addItem(NoteType.WARNING, WARNING_PNG, notificationText, detailText, downloadLink, null, null, RELEASE_FOR_WIN_ON_ARM_AVAILABLE_UID);

    }

    /**
     * Collects files ignored for spaces in their names into one entry under SYNC_ISSUES_UID. The
     * first shows the file name and specific text; when an entry already exists, it is replaced by
     * a generic sync-issues title and text, so a second such file turns the note into a summary.
     * No path is passed, so the note has no folder.
     */
    private void addFileWithSpacesIgnoreItem(final ConflictUIEvent conflictUIEvent) {

        String notificationText = localizationService.getString("notes_file_with_spaces_ignore");
        String titlePathName = conflictUIEvent.getPath().getName();

        NoteBean updVersionBean = getEntryByUUID(SYNC_ISSUES_UID);

        if (updVersionBean != null) {
            titlePathName = this.localizationService.getString("notes_file_with_sync_issues_title");
            notificationText = this.localizationService.getString("notes_file_with_sync_issues_text");
            removeEntryByUUID(SYNC_ISSUES_UID); // replace existing sync issues entry and decrement counter
            if (numberOfNewNotes > 0) {
                numberOfNewNotes--;
            }

        }


        addItem(NoteType.ERROR, CONFLICT_PNG, titlePathName, notificationText, "", null, null, conflictUIEvent.getEventType(), SYNC_ISSUES_UID);
    }

}
