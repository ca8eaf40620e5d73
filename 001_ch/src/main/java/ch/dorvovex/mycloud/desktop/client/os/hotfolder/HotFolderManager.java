/*
 * Contract for adding and removing the sync folder's file-browser integration, plus application
 * start and shutdown hooks.
 */
package ch.dorvovex.mycloud.desktop.client.os.hotfolder;

public interface HotFolderManager {

    void install();

    void uninstall();

    void initializeOnApplicationStart();

    void cleanupOnApplicationShutDown();
}
