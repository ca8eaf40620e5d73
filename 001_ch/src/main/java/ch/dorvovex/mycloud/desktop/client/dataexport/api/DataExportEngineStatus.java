/*
 * Mutable snapshot of the export engine's state: engine status, process type, start time, running
 * flag, progress counters, last export directory and the last alert. Its folder, photo and
 * unprocessed-event counters share their names with getters of RemoteFileInfoQueue. getInfo
 * renders most fields into one line of text.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.api;

import ch.dorvovex.mycloud.desktop.client.dataexport.DataExportEngine;

import java.util.Date;

public class DataExportEngineStatus {
    /**
     * Null until setEngineStatus is called, since no default is given.
     */
    private DataExportEngine.Status engineStatus;
    private ExportType.Type processType; // Photos or ALL
    /**
     * Null until a start time is set.
     */
    private Date startTime;
    private boolean isRunning = false;

    // ad comprendre il Progress %
    private long totalBackupFolder = 0;
    /**
     * The matching RemoteFileInfoQueue.getCurrentBackupFolder counts the folders still queued
     * rather than giving an index.
     */
    private long currentBackupFolder = 0;
    private long totalPhotos = 0;
    private long remainingPhoto = 0;
    private long numberOfUnprocessedEvents= 0;

    /**
     * Stays null until an export directory is set.
     */
    private String latestExportDirectory = null;

    /**
     * Progress value kept between updates; zero at construction.
     */
    private int lastRegisteredProgress = 0;
    /**
     * A primitive boolean, so it reads false until it is set.
     */
    private boolean lastPausedWasForced;

    /**
     * Null until an alert type is recorded, while lastAlertMessage starts as an empty string
     * rather than null.
     */
    private ExportType.Type lastAlertMessageExportType = null;
    private String lastAlertMessage = "";

    public DataExportEngine.Status getEngineStatus() {
        return engineStatus;
    }

    public void setEngineStatus(DataExportEngine.Status engineStatus) {
        this.engineStatus = engineStatus;
    }

    public ExportType.Type getProcessType() {
        return processType;
    }

    public void setProcessType(ExportType.Type processType) {
        this.processType = processType;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }


    public long getTotalBackupFolder() {
        return totalBackupFolder;
    }

    public void setTotalBackupFolder(long totalBackupFolder) {
        this.totalBackupFolder = totalBackupFolder;
    }

    public long getCurrentBackupFolder() {
        return currentBackupFolder;
    }

    public void setCurrentBackupFolder(long currentBackupFolder) {
        this.currentBackupFolder = currentBackupFolder;
    }

    public long getTotalPhotos() {
        return totalPhotos;
    }

    public void setTotalPhotos(long totalPhotos) {
        this.totalPhotos = totalPhotos;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public long getRemainingPhoto() {
        return remainingPhoto;
    }

    public void setRemainingPhoto(long remainingPhoto) {
        this.remainingPhoto = remainingPhoto;
    }

    public String getLatestExportDirectory() {
        return latestExportDirectory;
    }

    public void setLatestExportDirectory(String latestExportDirectory) {
        this.latestExportDirectory = latestExportDirectory;
    }

    public ExportType.Type getLastAlertMessageExportType() {
        return lastAlertMessageExportType;
    }

    public void setLastAlertMessageExportType(ExportType.Type lastAlertMessageExportType) {
        this.lastAlertMessageExportType = lastAlertMessageExportType;
    }

    public String getLastAlertMessage() {
        return lastAlertMessage;
    }

    public void setLastAlertMessage(String lastAlertMessage) {
        this.lastAlertMessage = lastAlertMessage;
    }

    public int getLastRegisteredProgress() {
        return lastRegisteredProgress;
    }

    public void setLastRegisteredProgress(int lastRegisteredProgress) {
        this.lastRegisteredProgress = lastRegisteredProgress;
    }

    public long getNumberOfUnprocessedEvents() {
        return numberOfUnprocessedEvents;
    }

    public void setNumberOfUnprocessedEvents(long numberOfUnprocessedEvents) {
        this.numberOfUnprocessedEvents = numberOfUnprocessedEvents;
    }

    /**
     * Leaves out latestExportDirectory and both alert fields; startTime prints through
     * Date.toString, and processType is wrapped in single quotes.
     */
    public String getInfo() {
        return "  > engineStatus=" + engineStatus + ", processType='" + processType + '\'' + ", startTime=" + startTime + ", isRunning=" + isRunning +
                ", lastProgress=" + lastRegisteredProgress + ", totalBackupFolder=" + totalBackupFolder + ", currentBackupFolder=" + currentBackupFolder + ", totalPhotos=" + totalPhotos + ", remainingPhoto=" + remainingPhoto + ", numberOfUnprocessedEvents=" + numberOfUnprocessedEvents +
                ", lastPausedWasForced=" + lastPausedWasForced + " < ";
    }

    public boolean isLastPausedWasForced() {
        return lastPausedWasForced;
    }

    public void setLastPausedWasForced(boolean lastPausedWasForced) {
        this.lastPausedWasForced = lastPausedWasForced;
    }
}
