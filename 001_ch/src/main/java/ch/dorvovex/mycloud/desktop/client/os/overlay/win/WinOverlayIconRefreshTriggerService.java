/*
 * Tells the Windows shell that a synced item and each of its ancestors up to the sync root have
 * changed, so their overlay icons are redrawn. init resolves and stores the sync root; update then
 * turns each relative path into an absolute one under that root and hands it to SHChangeNotify.
 * init has to run before update, because the root is read from a field that only init sets.
 */
package ch.dorvovex.mycloud.desktop.client.os.overlay.win;

import ch.dorvovex.mycloud.desktop.client.os.condition.WinCondition;
import ch.dorvovex.mycloud.desktop.client.os.overlay.NativeOverlayIconRefreshTriggerService;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(WinCondition.class)
public class WinOverlayIconRefreshTriggerService implements NativeOverlayIconRefreshTriggerService {
    /**
     * Shell event id for a single item whose attributes changed; it is the first SHChangeNotify
     * argument.
     */
    private static final long SHCNE_UPDATEITEM = 0x00002000;
    /**
     * Flag telling SHChangeNotify that the item pointers are null-terminated wide-character path
     * strings.
     */
    private static final int SHCNF_PATHW = 5;

    private final PathFactory pathFactory;

    /**
     * Null until init runs; volatile, so a root set on one thread is visible to update calls made
     * on others.
     */
    private volatile AbsoluteSyncPath syncDirectory;

    @Autowired
    public WinOverlayIconRefreshTriggerService(PathFactory pathFactory) {
        this.pathFactory = pathFactory;
    }

    @Override
    public void init(Path syncDirectory) {
        this.syncDirectory = pathFactory.createDirectoryFromFileSystemPath(syncDirectory);
    }

    @Override
    public void update(RelativeSyncPath relativeSyncPath) {
        updateInternal(relativeSyncPath);
        RelativeSyncPath parentRelativePath = relativeSyncPath.getParent();
        // The depth check comes after the notification, so the depth-0 path is also notified
        // before the loop returns.
        while (true) {
            updateInternal(parentRelativePath);
            //0 means is the current directory and you can't get any more up than that :)
            boolean noParent = parentRelativePath.depth() == 0;
            if (noParent) {
                return;
            }
            parentRelativePath = parentRelativePath.getParent();
        }
    }

    private void updateInternal(RelativeSyncPath relativeSyncPath) {
        AbsoluteSyncPath fileAbsolutePath = SyncPathConverter.absolutePath(syncDirectory, relativeSyncPath);
        Path path = fileAbsolutePath.asJavaPath();
        String absolutePath = path.toFile().getAbsolutePath();
        NativeString nativeString = new NativeString(absolutePath);
        Pointer filePointer = nativeString.getPointer();
        // The second item pointer is null because an update-item event concerns only the one path.
        Shell32.INSTANCE.SHChangeNotify(new WinDef.LONG(SHCNE_UPDATEITEM), new WinDef.UINT(SHCNF_PATHW), new WinDef.LPVOID(filePointer), new WinDef.LPVOID(Pointer.NULL));
    }
}
