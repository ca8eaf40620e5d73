/*
 * Resolves the sync directory from the current settings on each call, turning the stored string
 * into a file system Path and handing it to PathFactory to build an AbsoluteSyncPath.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main;

import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RealSyncDirectoryProvider implements SyncDirectoryProvider {

    private final SettingsProvider settingsProvider;
    private final PathFactory pathFactory;

    @Autowired
    public RealSyncDirectoryProvider(SettingsProvider settingsProvider, PathFactory pathFactory) {
        this.settingsProvider = settingsProvider;
        this.pathFactory = pathFactory;
    }

    @Override
    public AbsoluteSyncPath getSyncDirectory() {
        // Settings are read on every call, so a changed sync directory setting takes effect on the
        // next call without restarting anything; a malformed path string makes Paths.get throw
        // InvalidPathException.
        Settings settings = settingsProvider.get();
        String directoryPathString = settings.getSyncDirectory();
        Path directoryPath = Paths.get(directoryPathString);
        return pathFactory.createDirectoryFromFileSystemPath(directoryPath);
    }

}
