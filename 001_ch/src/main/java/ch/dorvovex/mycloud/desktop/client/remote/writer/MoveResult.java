/*
 * Lists the outcomes a move operation can report, from success to failures.
 */
package ch.dorvovex.mycloud.desktop.client.remote.writer;

public enum MoveResult {
    MOVED, SOURCE_NOT_FOUND, SOURCE_OUTDATED, TEMPORARY_FAILURE, UNKNOWN_FAILURE;
}
