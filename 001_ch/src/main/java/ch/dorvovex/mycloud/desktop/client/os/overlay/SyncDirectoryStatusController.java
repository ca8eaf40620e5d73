/*
 * Serves GET /sync-directory-status with the configured sync directory string taken from
 * SettingsProvider, logging the value at debug level.
 */
package ch.dorvovex.mycloud.desktop.client.os.overlay;

import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sync-directory-status")
public class SyncDirectoryStatusController {
    private static final Logger LOG = LoggerFactory.getLogger(SyncDirectoryStatusController.class);

    private final SettingsProvider settingsProvider;

    @Autowired
    public SyncDirectoryStatusController(SettingsProvider settingsProvider) {
        this.settingsProvider = settingsProvider;
    }

    @GetMapping(produces = "application/json; charset=utf-8")
    public String getSyncDirectory() {
        // Read on every call, so a changed sync directory setting shows up in the next response.
        Settings settings = settingsProvider.get();
        // Answers with an empty body when no settings exist yet, like FileStatusService,
        // which answers SKIP in that case.
        if (settings == null) {
            LOG.debug("SyncDirectoryStatusController, no settings available");
            return null;
        }
        // A present Settings object without a sync directory also yields null here, the same empty
        // answer as missing settings.
        String syncDirectory = settings.getSyncDirectory();
        LOG.debug("SyncDirectoryStatusController, syncDirectory: {}", syncDirectory);
        return syncDirectory;
    }
}
