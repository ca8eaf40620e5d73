/*
 * Mutable int holder for the last remote state hash, the last total error count and a failingSince
 * value; all start at 0, and FileBasedSettingsProvider.reset returns them to 0 by installing a new
 * instance.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

public class ConsistencyState {
    private int lastRemoteStateHash;
    private int lastTotalNumberOfErrors;
    private int failingSince;

    public int getLastRemoteStateHash() {
        return lastRemoteStateHash;
    }

    public void setLastRemoteStateHash(int lastRemoteStateHash) {
        this.lastRemoteStateHash = lastRemoteStateHash;
    }

    public int getLastTotalNumberOfErrors() {
        return lastTotalNumberOfErrors;
    }

    public void setLastTotalNumberOfErrors(int lastTotalNumberOfErrors) {
        this.lastTotalNumberOfErrors = lastTotalNumberOfErrors;
    }

    public int getFailingSince() {
        return failingSince;
    }

    public void setFailingSince(int failingSince) {
        this.failingSince = failingSince;
    }

}
