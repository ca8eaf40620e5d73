/*
 * Spring component that the JavaFX ListView uses to create note cells; it receives the services
 * once through injection and passes the same instances into every NoteCell it builds.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main.note;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.dataexport.DataExportService;
import ch.dorvovex.mycloud.desktop.client.os.browser.BrowserService;
import ch.dorvovex.mycloud.desktop.client.os.filemanager.FileManagerService;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.OpenInBrowser;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.ConfirmationController;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NoteListCellFactory implements Callback<ListView<NoteBean>, ListCell<NoteBean>> {

    private final BrowserService browserService;
    private final FileManagerService fileManagerService;
    private final LocalizationService localizationService;
    private final OpenInBrowser openInBrowser;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final ConfirmationController confirmationController;

    private final DataExportService dataExportService;

    /**
     * Spring supplies each service bean here. They are kept only so they can be passed into each
     * new cell.
     */
    @Autowired
    public NoteListCellFactory(BrowserService browserService, FileManagerService fileManagerService,
                               LocalizationService localizationService, OpenInBrowser openInBrowser,
                                                           ApplicationEventPublisher applicationEventPublisher,
                                                           ConfirmationController confirmationController,
                                                           DataExportService dataExportService) {
        this.browserService = browserService;
        this.fileManagerService = fileManagerService;
        this.localizationService = localizationService;
        this.openInBrowser = openInBrowser;
        this.applicationEventPublisher = applicationEventPublisher;
        this.confirmationController = confirmationController;
        this.dataExportService = dataExportService;
        
    }

    /**
     * The ListView calls this when it needs a new cell, and each call makes a new NoteCell.
     * Existing cells are reused for other notes through updateItem, not through this method.
     */
    @Override
    public ListCell<NoteBean> call(final ListView<NoteBean> param) {
        return new NoteCell(browserService, fileManagerService, localizationService, openInBrowser,
                applicationEventPublisher, confirmationController, dataExportService);
    }

}
