/*
 * Lists the reasons an exported file can fail: a generic error, a network error or a missing file.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.api;

public class ExportFileFailureType {

    public enum Reason {
        GENERIC,
        NETWORK_ERROR,
        FILE_NOT_FOUND
    }
}
