/*
 * Carries five identity values of this computer, all final and set once in the constructor, with
 * getters that return them unchanged. No field is checked, so any of them may be null.
 */
package ch.dorvovex.mycloud.desktop.client.backup;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Identity of this computer sent when registering it for backup; a null clientUid asks the server
 * for a new registration.
 */
public class RegisterClientDTO {
    private final String clientUid;
    private final String computerName;
    private final String serialNumber;
    private final String macAddress;
    private final String osUsername;

    public RegisterClientDTO(String clientUid, String computerName, String serialNumber, String macAddress, String osUsername) {
        this.clientUid = clientUid;
        this.computerName = computerName;
        this.serialNumber = serialNumber;
        this.macAddress = macAddress;
        this.osUsername = osUsername;
    }

    @Override
    public String toString() {
        // Unlike the response types, this uses ToStringBuilder's default style, so the text begins
        // with the class name and identity hash code and is not JSON.
        return new ToStringBuilder(this)
                .append("clientUid", clientUid)
                .append("computerName", computerName)
                .append("serialNumber", serialNumber)
                .append("macAddress", macAddress)
                .append("osUsername", osUsername)
                .toString();
    }

    public String getClientUid() {
        return clientUid;
    }

    public String getComputerName() {
        return computerName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getOsUsername() {
        return osUsername;
    }
}
