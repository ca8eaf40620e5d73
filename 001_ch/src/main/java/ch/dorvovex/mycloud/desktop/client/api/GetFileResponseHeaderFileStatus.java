/*
 * File status values, with "File-Status" held as the header field name constant.
 */
package ch.dorvovex.mycloud.desktop.client.api;

public enum GetFileResponseHeaderFileStatus {
    OK, NOT_FOUND, OUTDATED, TRANSFER_FAILED, AUTHORIZATION_FAILED, UNKNOWN_PROBLEM;

    public static final String FILE_STATUS_HEADER_FIELD_NAME = "File-Status";

}
