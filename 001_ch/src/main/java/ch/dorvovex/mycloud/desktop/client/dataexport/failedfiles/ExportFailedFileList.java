/*
 * Keeps two pieces of export-failure state: a map from string keys to FilterResultTimestamp
 * values, and a separate list of RemoteFileInfo items. Callers read and change both through the
 * getters and setters. clearList empties only the map. printIt logs a sample of the map.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.failedfiles;

import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.EngineStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.unsynced.FilterResultTimestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class ExportFailedFileList {
    private static final Logger LOG = LoggerFactory.getLogger(ExportFailedFileList.class);

    /**
     * getFailedFilesList hands out this very map, so callers change it in place. Nothing here
     * synchronizes access to it.
     */
    private final Map<String, FilterResultTimestamp> fileStatusMap = new HashMap<>();
    /**
     * setErrorList replaces this list outright. clearList leaves it as it is.
     */
    private ArrayList<RemoteFileInfo> errorList = new ArrayList<RemoteFileInfo>();

    public Map<String, FilterResultTimestamp> getFailedFilesList() {
        return fileStatusMap;
    }

    public ArrayList<RemoteFileInfo> getErrorList() {
        return errorList;
    }

    public void setErrorList(ArrayList<RemoteFileInfo> errorList) {
        this.errorList = errorList;
    }

    public void printIt() {
        if(!fileStatusMap.isEmpty()) {
            // limit(20) caps the entries written to the log. HashMap iteration order is
            // unspecified, so which 20 appear can differ between calls.
            LOG.info("unsynced File List size: {} print some of them {}", fileStatusMap.size(), fileStatusMap.entrySet().stream().limit(20).collect(Collectors.toList()));
        }
    }

    @EventListener(EngineStateChangedEvent.class)
    public synchronized void onEngineStateChangedEvent(EngineStateChangedEvent engineStateChangedEvent) {
    }

    public void clearList() {
        LOG.info("Clear list of unsyncedFileFinder");
        this.fileStatusMap.clear();
    }

}
