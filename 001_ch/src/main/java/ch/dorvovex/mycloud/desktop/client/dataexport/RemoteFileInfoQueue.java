/*
 * Feeds export work one remote file at a time from three FIFO queues: folder paths still to
 * expand, file entries ready to take, and a priority queue of entries handed back through
 * reAddPriorityPartialContent. getNextItem drains the priority queue first, then the file queue,
 * and when the file queue is empty it calls loadNewItems to fetch the next folder's file list
 * through the reader helper. Each photo or backup entry taken adds its size to a running byte
 * total, which getPercentageOfCompletedEvents divides by the size given to setTotalExpectedSize.
 * Only loadNewItems and reAddPriorityPartialContent are synchronized; the other methods touch the
 * same queues without a lock.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport;

import ch.dorvovex.mycloud.desktop.client.dataexport.api.BackupFolderMetadataListResponse;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;
import ch.dorvovex.mycloud.desktop.client.dataexport.helper.ExportRemoteReaderHelperImpl;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoteFileInfoQueue {
    private static final Logger LOG = LoggerFactory.getLogger(RemoteFileInfoQueue.class);
    private final ExportRemoteReaderHelperImpl exportRemoteReaderHelperImpl;

    @Autowired
    public RemoteFileInfoQueue(ExportRemoteReaderHelperImpl exportRemoteReaderHelperImpl) {
        this.exportRemoteReaderHelperImpl = exportRemoteReaderHelperImpl;
    }

    /**
     * Folder paths waiting to be expanded into file entries; addFolders replaces its contents and
     * loadNewItems takes one path per load.
     */
    private Queue<String> queueBackupFolders = new LinkedList<>();
    private Queue<RemoteFileInfo> queueRemoteFileInfo = new LinkedList<>();
    /**
     * Entries re-added through reAddPriorityPartialContent; getNextItem and hasNext check this
     * queue before the other two.
     */
    private Queue<RemoteFileInfo> queueRemoteFileInfoLFD = new LinkedList<>();

    // Percentage
    private long totalBackupFolder = 0;
    private long totalPhotos = 0;
    private long remainingPhotos = 0;
    /**
     * Byte total that getPercentageOfCompletedEvents divides by; it is zero after
     * clearQueueRemoteFile until it is set again.
     */
    private long totalExpectedSize = 0;
    /**
     * Bytes of backup entries taken by getNextItem so far; this is added to removedTotalPhotosSize
     * to give the completed part of the percentage.
     */
    private long removedTotalBackupFolderSize = 0;
    private long removedTotalPhotosSize = 0;
    /**
     * When true, loadNewItems fetches no further folder, but entries already queued can still be
     * taken.
     */
    private boolean redState = false;


    public void setTotalExpectedSize(long totalExpectedSize){
        this.totalExpectedSize = totalExpectedSize;
    }

    /**
     * Counts folders not yet expanded plus queued file and priority entries, so one folder counts
     * as a single event whatever its size.
     */
    public int getNumberOfUnprocessedEvents(){
        return queueBackupFolders.size() + queueRemoteFileInfo.size() + queueRemoteFileInfoLFD.size();
    }

    public long getTotalBackupFolder(){
        return totalBackupFolder;
    }

    /**
     * Returns how many folder paths are still queued, not the position of the folder in progress.
     */
    public long getCurrentBackupFolder(){
        if(!queueBackupFolders.isEmpty()){
            return queueBackupFolders.size();
        }
        return 0;
    }

    public long getTotalPhotos(){
        return totalPhotos;
    }

    /**
     * Loads at most one folder per call, and only when red state is off, a folder path remains and
     * the file queue is empty, so entries of different folders are not mixed.
     */
    public synchronized void loadNewItems(){
        if(redState){
            return;
        }

        if(queueBackupFolders.isEmpty()){
            return;
        }

        if(!queueRemoteFileInfo.isEmpty()){
            return;
        }

        String nextFolderPath = queueBackupFolders.poll();

        // Checked again after poll because setRedState does not take the lock; the folder path
        // just polled is logged and is not put back.
        if(redState){
            LOG.warn("loadNewItems in redState -->: queueBackupFolders.size: {} nextFolderPath {}", queueBackupFolders.size(), nextFolderPath );
            return;
        }

        BackupFolderMetadataListResponse resp = exportRemoteReaderHelperImpl.getFolderMetadataList(nextFolderPath);
        List<RemoteFileInfo> remoteFileList = resp.getRemoteFileInfoList();

        // A response with no data or no files gives an empty list here, which leads to the
        // recursive call below.
        queueRemoteFileInfo.addAll(remoteFileList);
        // Potrebbe capitare che al primo giro siano tutte e Backup Folder vuote
        if(queueRemoteFileInfo.isEmpty()){
            // Each recursion level moves to the next queued folder, one level per consecutive
            // empty folder, and stops when folders run out; the monitor lock is reentrant, so the
            // nested synchronized call does not block.
            loadNewItems();// Prova a caricare le successive
        }
    }

    /**
     * Resets the queues and the byte counters, but leaves totalBackupFolder, totalPhotos,
     * remainingPhotos and redState as they were.
     */
    public void clearQueueRemoteFile(){
        queueRemoteFileInfo.clear();
        queueRemoteFileInfoLFD.clear();
        queueBackupFolders.clear();
        totalExpectedSize = 0;
        removedTotalBackupFolderSize = 0;
        removedTotalPhotosSize = 0;
    }

    public void addItem(RemoteFileInfo item) {
        queueRemoteFileInfo.add(item);
    }

    public void addItems(List<RemoteFileInfo> remoteFileInfos) {
        queueRemoteFileInfo.addAll(remoteFileInfos);
    }

    /**
     * Replaces any queued folders, and the folder count becomes the size of the new list.
     */
    public void addFolders(List<String> listFolders) {
        queueBackupFolders.clear();
        totalBackupFolder = listFolders.size();
        queueBackupFolders.addAll(listFolders);
    }

    /**
     * Appends to the file queue but sets totalPhotos and remainingPhotos to this list's size only,
     * not to the running total.
     */
    public void addPhotos(List<RemoteFileInfo> photos) {
        queueRemoteFileInfo.addAll(photos);
        totalPhotos = photos.size();
        remainingPhotos = photos.size();
    }

    /**
     * Synchronized like loadNewItems; entries added here are returned by getNextItem ahead of
     * everything else.
     */
    public synchronized void reAddPriorityPartialContent(RemoteFileInfo item) {
        queueRemoteFileInfoLFD.add(item);
    }

    /**
     * Returns null when all three queues are empty, or when the folders just loaded held no files.
     */
    public RemoteFileInfo getNextItem() {

        // Priority entries return before the counters below, so taking one changes neither
        // remainingPhotos nor the byte totals.
        if(!queueRemoteFileInfoLFD.isEmpty()){
            return queueRemoteFileInfoLFD.poll();
        }

        if(queueRemoteFileInfo.isEmpty() && !queueBackupFolders.isEmpty()){
            loadNewItems();
        }

        RemoteFileInfo rfi = queueRemoteFileInfo.poll();

        // The photo and backup checks are independent, so an entry for which both report true
        // updates both counters.
        if(rfi != null && rfi.isPhotoFile()){
            remainingPhotos--;
            removedTotalPhotosSize += rfi.getSize();
        }

        if(rfi != null && rfi.isBackupFile()){
            removedTotalBackupFolderSize += rfi.getSize();
        }

        return rfi;
    }

    /**
     * True only when folders, file entries and priority entries are all exhausted; hasNext returns
     * the opposite.
     */
    public boolean isQueueEmpty(){
        if(queueRemoteFileInfo.isEmpty() && queueBackupFolders.isEmpty() && queueRemoteFileInfoLFD.isEmpty()){
            return true;
        }
        return false;
    }

    public int getSize(){
        return queueRemoteFileInfo.size();
    }

    /**
     * Excludes folders still waiting to be loaded.
     */
    public int getTotalSize(){
        return queueRemoteFileInfo.size() + queueRemoteFileInfoLFD.size();
    }

    /**
     * Checks only the file queue, so it can be true while folders or priority entries remain.
     */
    public boolean isEmpty() {
        return queueRemoteFileInfo.isEmpty();
    }

    /**
     * A queued folder counts as a next item even if loading it yields no files, so getNextItem can
     * still return null after this returns true.
     */
    public boolean hasNext(){
        if(!queueRemoteFileInfoLFD.isEmpty()){
            return true;
        }
        if(queueRemoteFileInfo.isEmpty()){
            if(queueBackupFolders.isEmpty()){
                return false;
            }else{
                return true;
            }
        }else{
            return true;
        }
    }

    public long getRemainingPhotos(){
        return remainingPhotos;
    }

    /**
     * Worked example: with totalExpectedSize 1000 and 250 bytes taken, perc is 25.0 and is
     * truncated to 25; the result is not clamped to 100.
     */
    public int getPercentageOfCompletedEvents(){
        long totalAtStartTime = (totalBackupFolder + totalPhotos);
        long unprocessedEvents = getNumberOfUnprocessedEvents();

        // Nothing registered or nothing left counts as complete
        if(totalAtStartTime == 0 || unprocessedEvents == 0){
            return 100;
        }

        int percentageUnprocessedEvents = 0;
        long totalFilePooledSize = removedTotalBackupFolderSize + removedTotalPhotosSize;

        LOG.debug("totalExpectedSize: {} totalFilePooledSize: {}", totalExpectedSize, totalFilePooledSize);

        try{
            double perc = ((double)totalFilePooledSize / (double)totalExpectedSize) * 100D;
            percentageUnprocessedEvents = (int)(perc);
        }catch (Exception e){
            LOG.error("getPercentageOfCompletedEvents  e: {}", e);
        }

        return percentageUnprocessedEvents;
    }

    public long getEventsTotalAtStartTime(){
        return (totalBackupFolder + totalPhotos);
    }

    /**
     * Only loadNewItems reads this flag; getNextItem keeps handing out entries that are already
     * queued.
     */
    public void setRedState(boolean redState) {
        this.redState = redState;
    }

}
