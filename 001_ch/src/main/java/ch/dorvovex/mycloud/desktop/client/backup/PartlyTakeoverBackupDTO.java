/*
 * Extends TakeoverBackupDTO with two lists for a partial takeover: directories to relocate and
 * directories to continue. Besides the no-arg constructor it can be built in three ways: by
 * copying the five base fields from an existing TakeoverBackupDTO, by passing those fields
 * directly, or by passing them together with both lists. The overridden accessors behave like the
 * inherited ones, and toString prints the base fields plus both lists.
 * BackupProcessService.partlyTakeoverBackup takes this type.
 */
package ch.dorvovex.mycloud.desktop.client.backup;

import ch.dorvovex.mycloud.desktop.client.ui.screen.util.ContinueBackupDirectoryStore;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.RelocateBackupDirectoryStore;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class PartlyTakeoverBackupDTO extends TakeoverBackupDTO {

    private List<RelocateBackupDirectoryStore> relocateBackupDirectoryStoreList;
    private List<ContinueBackupDirectoryStore> continueBackupDirectoryStoreList;

    /**
     * Leaves every field null, including both lists.
     */
    public PartlyTakeoverBackupDTO() {
    }

    /**
     * Copies only the five base fields; both lists stay null until their setters are called.
     */
    public PartlyTakeoverBackupDTO(TakeoverBackupDTO takeoverBackupDTO) {
        this.takeoverUid = takeoverBackupDTO.getTakeoverUid();
        this.computerName = takeoverBackupDTO.getComputerName();
        this.serialNumber = takeoverBackupDTO.getSerialNumber();
        this.macAddress = takeoverBackupDTO.getMacAddress();
        this.osUsername = takeoverBackupDTO.getOsUsername();
    }

    /**
     * Works like the copy constructor but takes raw values, and the lists again stay null.
     */
    public PartlyTakeoverBackupDTO(String takeoverUid, String computerName, String serialNumber, String macAddress, String osUsername) {
        this.takeoverUid = takeoverUid;
        this.computerName = computerName;
        this.serialNumber = serialNumber;
        this.macAddress = macAddress;
        this.osUsername = osUsername;
    }

    /**
     * Stores the given lists by reference, so later changes the caller makes to them show up here.
     */
    public PartlyTakeoverBackupDTO(String takeoverUid, String computerName, String serialNumber, String macAddress, String osUsername, List<RelocateBackupDirectoryStore> relocateBackupDirectoryStoreList, List<ContinueBackupDirectoryStore> continueBackupDirectoryStoreList) {
        this.takeoverUid = takeoverUid;
        this.computerName = computerName;
        this.serialNumber = serialNumber;
        this.macAddress = macAddress;
        this.osUsername = osUsername;
        this.relocateBackupDirectoryStoreList = relocateBackupDirectoryStoreList;
        this.continueBackupDirectoryStoreList = continueBackupDirectoryStoreList;
    }

    /**
     * Reads and writes the same protected fields as the base accessors do.
     */
    @Override
    public String getTakeoverUid() {
        return takeoverUid;
    }

    @Override
    public void setTakeoverUid(String takeoverUid) {
        this.takeoverUid = takeoverUid;
    }

    @Override
    public String getComputerName() {
        return computerName;
    }

    @Override
    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public String getOsUsername() {
        return osUsername;
    }

    @Override
    public void setOsUsername(String osUsername) {
        this.osUsername = osUsername;
    }

    /**
     * Returns the stored list itself, which is null unless it was set.
     */
    public List<RelocateBackupDirectoryStore> getRelocateBackupDirectoryStoreList() {
        return relocateBackupDirectoryStoreList;
    }

    public void setRelocateBackupDirectoryStoreList(List<RelocateBackupDirectoryStore> relocateBackupDirectoryStoreList) {
        this.relocateBackupDirectoryStoreList = relocateBackupDirectoryStoreList;
    }

    public List<ContinueBackupDirectoryStore> getContinueBackupDirectoryStoreList() {
        return continueBackupDirectoryStoreList;
    }

    public void setContinueBackupDirectoryStoreList(List<ContinueBackupDirectoryStore> continueBackupDirectoryStoreList) {
        this.continueBackupDirectoryStoreList = continueBackupDirectoryStoreList;
    }

    /**
     * The lists are printed through their own toString, so how their elements look depends on
     * those element types.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("takeoverUid", takeoverUid)
                .append("computerName", computerName)
                .append("serialNumber", serialNumber)
                .append("macAddress", macAddress)
                .append("osUsername", osUsername)
                .append("relocateBackupDirectoryStoreList", relocateBackupDirectoryStoreList)
                .append("continueBackupDirectoryStoreList", continueBackupDirectoryStoreList)
                .toString();
    }
}
