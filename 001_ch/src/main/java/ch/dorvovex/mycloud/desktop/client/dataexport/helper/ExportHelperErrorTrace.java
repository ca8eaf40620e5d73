/*
 * Collects RemoteFileInfo entries that failed during an export, in two lists. Entries added before
 * goRetryMode go to errorList, and entries added after it go to errorRetryList. A trace built with
 * enabled false ignores every add and never reports full. initialize resets both lists and leaves
 * retry mode. Nothing here is synchronized.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.helper;

import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportHelperErrorTrace{
    private static final Logger LOG = LoggerFactory.getLogger(ExportHelperErrorTrace.class);
    /**
     * isFull becomes true once errorList holds 100 entries. errorRetryList has no cap.
     */
    private static final int MAX_ERRORS = 100;
    private final boolean IS_ENABLED;

    public ExportHelperErrorTrace(boolean enabled) {
        this.IS_ENABLED = enabled;
    }

    private ArrayList<RemoteFileInfo> errorList = new ArrayList<RemoteFileInfo>();
    private ArrayList<RemoteFileInfo> errorRetryList = new ArrayList<RemoteFileInfo>();
    private boolean retryMode = false;

    public void initialize(){
        errorList.clear();
        errorRetryList.clear();
        retryMode = false;
    }

    public void add(RemoteFileInfo remoteFileEvent){
        if(!IS_ENABLED)
            return;

        if (remoteFileEvent.alreadyRetry()){}
        // The mode fixed by goRetryMode decides which list receives the entry.
        if(retryMode)
            errorRetryList.add(remoteFileEvent);
        else
            errorList.add(remoteFileEvent);
    }

    public void goRetryMode() {
        retryMode = true;
    }

    public int size(){
        return errorList.size();
    }
    public int errorRetryListSize(){
        return errorRetryList.size();
    }


    /**
     * Only first-pass errors count toward the limit.
     */
    public boolean isFull(){
        if(!IS_ENABLED)
            return false;
        else
            return errorList.size() >= MAX_ERRORS;
    }

    public boolean isEmpty(){
        return errorList.isEmpty();
    }

    public boolean isRetryListEmpty() {
        return errorRetryList.isEmpty();
    }

    /**
     * True only while not yet in retry mode and with at least one first-pass error. After
     * goRetryMode it is always false, which ends a retry loop.
     */
    public boolean errorsToRetry() {
        if(errorList.isEmpty()){
            return false;
        }
        if(retryMode){
            return false;
        }
        return true;
    }

    public void printAll() {
        for(RemoteFileInfo f: errorList) {
            LOG.info("ErrorTrace - file: {}  path: {}", f.getType(), f.getRemoteCompleteFilePath());
        }
    }

    public void errorListPrintAll() {
        for(RemoteFileInfo f: errorList) {
            LOG.info("ErrorTrace - file: {}  path: {}", f.getType(), f.getRemoteCompleteFilePath());
        }
    }

    /**
     * Returns the live list. Changes made by callers show up here.
     */
    public ArrayList<RemoteFileInfo> getErrorList() {
        return errorList;
    }

    public ArrayList<RemoteFileInfo> getErrorRetryList() {
        return errorRetryList;
    }

}
