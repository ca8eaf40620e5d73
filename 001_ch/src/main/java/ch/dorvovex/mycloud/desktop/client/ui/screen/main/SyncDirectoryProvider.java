/*
 * Supplies the absolute sync directory; RealSyncDirectoryProvider reads it from settings.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main;

import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;

public interface SyncDirectoryProvider {

    AbsoluteSyncPath getSyncDirectory();

}
