/*
 * Holds the computer name, uid and a lastUpdated value of a client registration, built either
 * empty or from all three values.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ClientRegistrationSettings {

    private String computerName;
    private String uid;
    private Long lastUpdated;

    public ClientRegistrationSettings() {
    }

    public ClientRegistrationSettings(String computerName, String uid, Long lastUpdated) {
        this.computerName = computerName;
        this.uid = uid;
        this.lastUpdated = lastUpdated;
    }

    /**
     * Equality and hashCode use only computerName and uid, so ("pc", "u1", 1L) equals ("pc", "u1",
     * 2L) and both hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClientRegistrationSettings that = (ClientRegistrationSettings) o;
        return Objects.equals(computerName, that.computerName) && Objects.equals(uid, that.uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(computerName, uid);
    }

    /**
     * lastUpdated is left out of the text as well.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("computerName", computerName)
                .append("uid", uid)
                .toString();
    }

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * No setter exists; the value comes only from the full constructor and may be null.
     */
    public Long getLastUpdated() {
        return lastUpdated;
    }
}
