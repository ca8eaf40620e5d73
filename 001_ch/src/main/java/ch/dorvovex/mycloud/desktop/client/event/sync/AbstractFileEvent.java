/*
 * Base class for sync file events. It holds the file store, a count of how often the event has
 * been re-added, and a millisecond time kept as waitUntil. Subclasses supply the type, path, size
 * and timestamp, and build a retried copy in retry(), using getNewWaitUntil for the new wait time.
 */
package ch.dorvovex.mycloud.desktop.client.event.sync;

import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

public abstract class AbstractFileEvent {

    private static final long MAX_POSTPONE_TIME = 1000 * 60 * 60 * 60; // 60 hours
    private final FileStore fileStore;
    private final int numberReAdds;
    private final long waitUntil;

    public AbstractFileEvent(FileStore fileStore, int numberReAdds, long waitUntil) {
        this.fileStore = fileStore;
        this.numberReAdds = numberReAdds;
        this.waitUntil = waitUntil;
    }

    public abstract FileEventType getFileEventType();

    public abstract RelativeSyncPath getRelativePath();

    public final FileStore getFileStore() {
        return fileStore;
    }

    public abstract long getSize();

    public final int getNumberOfReAdds() {
        return numberReAdds;
    }

    public abstract AbstractFileEvent retry();

    public final long getWaitUntil() {
        return waitUntil;
    }

    /**
     * Backoff in three tiers, capped at 60 hours: under 5 re-adds waits n seconds, 5 to 9 waits 5n
     * seconds, and 10 or more waits n minutes. For example, n=7 gives now+35000 ms and n=20 gives
     * now+1200000 ms.
     */
    protected long getNewWaitUntil(int numberReAdds) {
        if (numberReAdds < 5) {
            return System.currentTimeMillis() + Math.min(numberReAdds * 1000L, MAX_POSTPONE_TIME);
        } else if (numberReAdds < 10) {
            return System.currentTimeMillis() + Math.min(numberReAdds * 1000L * 5, MAX_POSTPONE_TIME);
        } else {
            return System.currentTimeMillis() + Math.min(numberReAdds * 1000L * 60, MAX_POSTPONE_TIME);
        }
    }

    public abstract long getWhen();

}
