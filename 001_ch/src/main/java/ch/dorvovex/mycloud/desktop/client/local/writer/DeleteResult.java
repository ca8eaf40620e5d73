/*
 * Outcomes a delete attempt can report; DiskWriterService.delete returns three of them.
 */
package ch.dorvovex.mycloud.desktop.client.local.writer;

public enum DeleteResult {
    DONE, TEMPORARY_FAILURE, REJECTED, FOLDER_NOT_EMPTY;
}
