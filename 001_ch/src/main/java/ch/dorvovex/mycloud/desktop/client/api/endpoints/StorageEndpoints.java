/*
 * Holds path constants for creating share links and for the sync event stream.
 */
package ch.dorvovex.mycloud.desktop.client.api.endpoints;

public final class StorageEndpoints {

    public static final String CREATE_SHARE = "/sharing/links";
    public static final String EVENTS_STREAM = "/v3/sync/stream";
}
