/*
 * Shows on the notes status bar whether unsynced files need attention, based on a flag from
 * UnsyncedFilesNotesTabEvent that is rechecked against UnsyncedFileFinder each time the bar is
 * drawn. Events cause a redraw only when they change the flag, and bind stores the targets and
 * asks for a redraw; both paths defer the drawing through runLater. Drawing returns early while
 * the text properties are unbound. With unsynced files it shows an attention icon and a details
 * link in place of the second text; otherwise an idle text and the current time.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main;

import ch.dorvovex.mycloud.desktop.client.core.DateTimeService;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UnsyncedFilesNotesTabEvent;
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

@Component
public class NotesStatusBarService {

    private static final Logger LOG = LoggerFactory.getLogger(NotesStatusBarService.class);

    private final LocalizationService localizationService;
    private final DateTimeService dateTimeService;
    private final CanvasUtils canvasUtils;
    private final JavaFXPlatformUtil javaFXPlatformUtil;

    /**
     * Boxed but set to false in the constructor, so the comparison with the event value unboxes
     * without meeting null.
     */
    private Boolean unsyncedFilesAvailable;
    private StringProperty statusText;
    private StringProperty statusText2;
    private Labeled icon;
    private BooleanProperty iconVisibleProperty;
    private BooleanProperty statusText2VisibleProperty;
    private BooleanProperty linkToListVisibleProperty;
    private final UnsyncedFileFinder unsyncedFileFinder;

    @Autowired
    public NotesStatusBarService(LocalizationService localizationService, DateTimeService dateTimeService, CanvasUtils canvasUtils, JavaFXPlatformUtil javaFXPlatformUtil, UnsyncedFileFinder unsyncedFileFinder) {
        this.localizationService = localizationService;
        this.dateTimeService = dateTimeService;
        this.canvasUtils = canvasUtils;
        this.javaFXPlatformUtil = javaFXPlatformUtil;
        this.unsyncedFilesAvailable = false;
        this.unsyncedFileFinder = unsyncedFileFinder;
    }

    @EventListener(UnsyncedFilesNotesTabEvent.class)
    public synchronized void onUnsyncedFilesNotesTabEvent(UnsyncedFilesNotesTabEvent event) {
        boolean unsyncedFilesAvailableFromEvent = event.isUnsyncedFilesAvailable();
        // A repeated value, such as two true events in a row, causes no redraw.
        if (unsyncedFilesAvailableFromEvent == unsyncedFilesAvailable)
            return;

        unsyncedFilesAvailable = unsyncedFilesAvailableFromEvent;
        updateStatusBar();
    }

    /**
     * The link visibility parameter is stored as linkToListVisibleProperty.
     */
    public synchronized void bind(StringProperty statusText, StringProperty statusText2, Labeled icon, BooleanProperty iconVisibleProperty, BooleanProperty statusText2VisibleProperty, BooleanProperty unsyncedFilesLinkVisibileProperty) {
        this.statusText = statusText;
        this.statusText2 = statusText2;
        this.icon = icon;
        this.iconVisibleProperty = iconVisibleProperty;
        this.statusText2VisibleProperty = statusText2VisibleProperty;
        this.linkToListVisibleProperty = unsyncedFilesLinkVisibileProperty;
        updateStatusBar();
    }

    /**
     * Every redraw, including the one from bind, is deferred through runLater.
     */
    public void updateStatusBar() {
        javaFXPlatformUtil.runLater(this::updateStatusBarInternal);
    }

    private void updateStatusBarInternal() {
        // Both conditions are needed: files reported by the last event but no longer found by the
        // finder show the idle state, while the flag stays true, so a later true event does not
        // redraw.
        if (unsyncedFilesAvailable && unsyncedFileFinder.doUnsyncedFilesStillExist()) {
            updateForUnsyncedFiles();
        } else {
            updateForNoUnsyncedFiles();
        }
    }

    private void updateForUnsyncedFiles() {
        LOG.info("updateForUnsyncedFiles");
        // Only the texts are checked; the visibility properties are used without a check, so bind
        // is expected to set all of them together.
        if (statusText == null || statusText2 == null)
            return;

        statusText.set(localizationService.getString("unsynced_file_notes_tab"));
        statusText2.set(localizationService.getString("unsynced_files_notes_tab_show_details"));
        // The second text is hidden while the details link is shown, and the idle branch swaps
        // them back.
        statusText2VisibleProperty.set(false);
        linkToListVisibleProperty.set(true);
        updateIcon("fxml/main/statusbar-attention.png", "-fx-cursor: pointer");
        showIcon();

    }

    private void updateForNoUnsyncedFiles() {
        LOG.info("updateForNoUnsyncedFiles");
        if (statusText == null || statusText2 == null)
            return;

        statusText.set(localizationService.getString("state_idle"));
        long currentTime = dateTimeService.now();
        // The current time at redraw, formatted with a four-digit year.
        statusText2.set(localizationService.formatDateTimeYear4digit(currentTime));
        linkToListVisibleProperty.set(false);
        statusText2VisibleProperty.set(true);
        updateIcon("fxml/main/statusbar-up-to-date.png", "-fx-cursor: pointer");
        showIcon();
    }

    private void showIcon() {
        iconVisibleProperty.set(true);
    }

    private void hideIcon() {
        iconVisibleProperty.set(false);
    }

    private void hideLink() {
        linkToListVisibleProperty.set(true);
    }

    /**
     * Skips the graphic when no icon is bound; a null style leaves the current style untouched.
     */
    private void updateIcon(String classPathPngFile, String style) {
        if (icon == null)
            return;

        canvasUtils.setGraphic(classPathPngFile, icon);
        if (style != null) {
            icon.setStyle(style);
        }
    }

}
