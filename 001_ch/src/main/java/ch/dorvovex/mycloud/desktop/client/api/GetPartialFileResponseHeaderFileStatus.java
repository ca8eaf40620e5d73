/*
 * The same status values and "File-Status" header name constant, here for partial file responses.
 */
package ch.dorvovex.mycloud.desktop.client.api;

public enum GetPartialFileResponseHeaderFileStatus {
    OK, NOT_FOUND, OUTDATED, TRANSFER_FAILED, AUTHORIZATION_FAILED, UNKNOWN_PROBLEM;

    public static final String FILE_STATUS_HEADER_FIELD_NAME = "File-Status";

}
