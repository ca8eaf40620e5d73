/*
 * Carries a user id, a size and a modification timestamp for an InitLFU call; the empty
 * constructor leaves them null and zero, and there are no setters.
 */
package ch.dorvovex.mycloud.desktop.client.api;

public class InitLFURequest {

    private String userid;
    private long size;
    private long modificationDateTime;

    public InitLFURequest() {
    }

    public InitLFURequest( String userid, long size, long modificationDateTime) {
        this.userid = userid;
        this.size = size;
        this.modificationDateTime = modificationDateTime;
    }

    public String getUserid() {
        return userid;
    }

    public long getSize() {
        return size;
    }

    public long getModificationDateTime() {
        return modificationDateTime;
    }
}
