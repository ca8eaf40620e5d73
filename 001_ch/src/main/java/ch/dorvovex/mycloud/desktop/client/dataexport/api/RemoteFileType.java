/*
 * Holds the FileType enum that RemoteFileInfo uses to pick subfolders, relative paths and type
 * checks.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.api;

public class RemoteFileType {
    public enum FileType {
        BACKUP, PHOTO, FILE
    }
}
