/*
 * Supplies the JavaFX cell factory for the activity list. Spring builds one instance with the
 * services injected through the constructor. Each time a ListView asks for a cell, call hands
 * those same service references to a new ActivityCell, so all cells of a list share one set of
 * services.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity;

import ch.dorvovex.mycloud.desktop.client.os.clipboard.ClipboardService;
import ch.dorvovex.mycloud.desktop.client.os.filemanager.FileManagerService;
import ch.dorvovex.mycloud.desktop.client.os.notification.NotificationService;
import ch.dorvovex.mycloud.desktop.client.remote.writer.RemoteSharingCommandService;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActivityListCellFactory implements Callback<ListView<ActivityBean>, ListCell<ActivityBean>> {
    /**
     * These services are only held to be forwarded to each new cell; the factory itself calls none
     * of them.
     */
    private final FileManagerService fileManagerService;
    private final SettingsProvider settingsProvider;
    private final RemoteSharingCommandService remoteSharingCommandService;
    private final ClipboardService clipboardService;
    private final NotificationService notificationService;
    private LocalizationService localizationService;
    private RuntimeClientSettings runtimeClientSettings;

    /**
     * Spring injects through this constructor, and call passes the arguments on to ActivityCell in
     * this same order, so adding a dependency means extending both places.
     */
    @Autowired
    public ActivityListCellFactory(FileManagerService fileManagerService,
                                   SettingsProvider settingsProvider,
                                   RemoteSharingCommandService remoteSharingCommandService,
                                   ClipboardService clipboardService,
                                   LocalizationService localizationService,
                                   NotificationService notificationService,
                                   RuntimeClientSettings runtimeClientSettings) {
        this.fileManagerService = fileManagerService;
        this.settingsProvider = settingsProvider;
        this.remoteSharingCommandService = remoteSharingCommandService;
        this.clipboardService = clipboardService;
        this.localizationService = localizationService;
        this.notificationService = notificationService;
        this.runtimeClientSettings = runtimeClientSettings;
    }

    @Override
    public ListCell<ActivityBean> call(ListView<ActivityBean> param) {
        return new ActivityCell(fileManagerService, settingsProvider, remoteSharingCommandService, clipboardService, localizationService, notificationService, runtimeClientSettings);
    }
}
