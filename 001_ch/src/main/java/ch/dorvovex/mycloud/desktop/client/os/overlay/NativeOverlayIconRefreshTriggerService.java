package ch.dorvovex.mycloud.desktop.client.os.overlay;

import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import java.nio.file.Path;

/**
 * Triggers a native refresh of overlay icons.
 */
public interface NativeOverlayIconRefreshTriggerService {
    /**
     * Called with the sync directory before update, which takes paths relative to it.
     */
    void init(Path syncDirectory);
    void update(RelativeSyncPath relativePath);
}
