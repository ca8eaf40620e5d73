/*
 * Declares an upload manager: addUpload takes a subroot, album identifier and local folder with
 * files and returns a CompletableFuture<Boolean>; the other methods run, stop, cancel or query
 * uploads.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader;

import ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.fileselector.DirectoryAndFiles;

import java.util.concurrent.CompletableFuture;

public interface PhotoManager {

    void runManager();

    CompletableFuture<Boolean> addUpload(String subroot, String albumIdentifier, DirectoryAndFiles localFolderWithFiles);

    void cancelCurrentUpload(boolean cancelUpload);

    boolean hasUploadInProgress();

    void stop();
}
