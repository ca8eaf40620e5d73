/*
 * Stands in for the cloud service (storage): one stored file or folder version, in the form the
 * storage event stream sends. Not the real service.
 */
package ch.dorvovex.mycloud.standin;

/**
 * One state of a path: what the stream's "data:" lines carry and what the event log keeps.
 * Times are epoch milliseconds; SystemModificationTime is when the stand-in recorded this state
 * (the client's lastUploadDateTime and the stream cursor).
 */
public class Item {

    public static final String ACTIVE = "ACTIVE";
    public static final String GONE = "GONE";

    public String Path;
    public String State;
    public long Length;
    public long SourceCreationTime;
    public long SourceModificationTime;
    public long SystemCreationTime;
    public long SystemModificationTime;
    public String ETag;

    public Item() {
    }

    public Item copy() {
        Item c = new Item();
        c.Path = Path;
        c.State = State;
        c.Length = Length;
        c.SourceCreationTime = SourceCreationTime;
        c.SourceModificationTime = SourceModificationTime;
        c.SystemCreationTime = SystemCreationTime;
        c.SystemModificationTime = SystemModificationTime;
        c.ETag = ETag;
        return c;
    }

    public boolean active() {
        return ACTIVE.equals(State);
    }

    public boolean folder() {
        return RemotePaths.isFolder(Path);
    }
}
