/*
 * Holds path constants for backend calls in groups: files API v1, consistency, logs, backup folder
 * management, then shorter fragments without the "/api" prefix. The private constructor makes the
 * class a constant holder only.
 */
package ch.dorvovex.mycloud.desktop.client.api.endpoints;

/**
 * Backend API endpoint paths used by the client.
 */
public final class DesktopBackendEndpoints {

    /**
     * Every files path in this block and the two blocks below starts with the FILES_GET_CONTENT
     * value, "/api/files/v1".
     */
    public static final String FILES_GET_CONTENT = "/api/files/v1";
    public static final String FILES_GET_PARTIAL_CONTENT = "/api/files/v1/partial";
    public static final String FILES_CREATE = "/api/files/v1/create";
    public static final String FILES_DELETE = "/api/files/v1/delete";
    public static final String FILES_MODIFY = "/api/files/v1/modify";

    public static final String FILES_MOVE_FILE = "/api/files/v1/move-file";
    public static final String FILES_GET_EVENTS = "/api/files/v1/events";
    public static final String FILES_GET_ACTIVE_EVENTS = "/api/files/v1/active-events";
    public static final String FILES_TREE_STRUCTURE = "/api/files/v1/tree";

    /**
     * Large-file paths come as a set: an init path, an upload path, and separate finalize paths
     * for create and modify.
     */
    public static final String FILES_LARGE_INIT = "/api/files/v1/large-init";
    public static final String FILES_LARGE_UPLOAD = "/api/files/v1/large-upload";
    public static final String FILES_LARGE_FINALIZE_CREATE = "/api/files/v1/large-finalize-create";
    public static final String FILES_LARGE_FINALIZE_MODIFY = "/api/files/v1/large-finalize-modify";
    public static final String FILES_TRACK = "/api/files/v1/track";

    /**
     * Ends with a trailing slash, so any value appended to it must not start with "/", or the path
     * gets a double slash.
     */
    public static final String CONSISTENCY_V1 = "/api/consistency/v1/status/";

    public static final String LOG_SEND = "/api/logs/v1";

    public static final String REGISTER_CLIENT = "/api/backup/v1/register-client";

    public static final String PARTLY_TAKEOVER_BACKUP = "/api/backup/v1/partly-takeover-backup";
    public static final String ADD_FOLDER = "/api/backup/v1/add-folder";
    public static final String REMOVE_FOLDER = "/api/backup/v1/remove-folder";
    public static final String GET_FOLDERS = "/api/backup/v1/folders";

    public static final String UPDATE_BACKUP_FOLDER_STATUS = "/api/backup/v1/update-status";
    public static final String UPDATE_BACKUP_MULTIPLE_FOLDER_STATUS = "/api/backup/v1/update-multiple-status";
    public static final String RELOCATE_DIRECTORY = "/api/backup/v1/relocate-directory";

    /**
     * These and the constants below start with "/" but have no "/api" prefix, unlike the constants
     * above.
     */
    public static final String FOLDERS_SIZE = "/size";
    public static final String GET_FOLDERS_METADATA = "/metadata";


    public static final String FILES_EXPORT_BACKUP_FILE_GET_CONTENT = "/object";
    public static final String FILES_EXPORT_BACKUP_FOLDERS_GET_LIST = "/sync/list";

    public static final String FILES_PHOTO_TIMELINE_GET_LIST = "/v2/photos/assets/timeline";
    /**
     * Both download paths end in "/", so they take a trailing path segment directly.
     */
    public static final String FILES_PHOTO_DOWNLOAD = "/download/";
    public static final String FILES_PHOTO_DOWNLOAD_COMPOSITE = "/v3/download/zip/";

    public static final String GET_EXPORT_METADATA_ALBUMS = "/v3/photos/projects";
    public static final String GET_EXPORT_METADATA_COMMENTS = "/comments/takeout/for-user";
    public static final String GET_EXPORT_METADATA_ICLOUD = "/v2/items/ios";
    public static final String GET_EXPORT_METADATA_TAGS = "/tags";
    /**
     * This path already carries a query string, so extra parameters must be joined with "&", not
     * "?". The "$" in "$fields" is written literally.
     */
    public static final String GET_EXPORT_METADATA_TIMELINE = "/v2/photos/assets/timeline?showTLHidden=true&$fields=ALL_FOR_EXPORT";

    private DesktopBackendEndpoints() {
    }
}
