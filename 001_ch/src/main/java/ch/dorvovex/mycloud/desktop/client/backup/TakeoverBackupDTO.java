/*
 * Describes the computer taking over a backup: a takeover uid plus its computer name, serial
 * number, MAC address and OS username, all plain mutable strings. The fields are protected so that
 * PartlyTakeoverBackupDTO can set them directly in its constructors.
 */
package ch.dorvovex.mycloud.desktop.client.backup;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class TakeoverBackupDTO {
    protected String takeoverUid;
    protected String computerName;
    protected String serialNumber;
    protected String macAddress;
    protected String osUsername;

    /**
     * Prints all five fields by name, which makes a takeover request readable in logs.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("takeoverUid", takeoverUid)
                .append("computerName", computerName)
                .append("serialNumber", serialNumber)
                .append("macAddress", macAddress)
                .append("osUsername", osUsername)
                .toString();
    }

    /**
     * Leaves all fields null, to be filled in through the setters.
     */
    public TakeoverBackupDTO() {
    }

    public TakeoverBackupDTO(String takeoverUid, String computerName, String serialNumber, String macAddress, String osUsername) {
        this.takeoverUid = takeoverUid;
        this.computerName = computerName;
        this.serialNumber = serialNumber;
        this.macAddress = macAddress;
        this.osUsername = osUsername;
    }

    public String getTakeoverUid() {
        return takeoverUid;
    }

    public void setTakeoverUid(String takeoverUid) {
        this.takeoverUid = takeoverUid;
    }

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getOsUsername() {
        return osUsername;
    }

    public void setOsUsername(String osUsername) {
        this.osUsername = osUsername;
    }

}
