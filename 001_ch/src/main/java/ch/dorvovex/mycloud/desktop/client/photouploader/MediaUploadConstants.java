/*
 * Identifier prefixes that LibraryClient checks on album identifiers and uses to wrap eTags as
 * Base64 asset identifiers.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader;

public final class MediaUploadConstants {
    public static final String ALBUM_IDENTIFIER="Storage::Photos::Project::";
    public static final String PHOTO_ASSET_IDENTIFIER="Storage::Photos::Asset::";
    /**
     * Begins with ALBUM_IDENTIFIER, so it passes LibraryClient's album prefix checks.
     */
    public static final String ALBUM_RECENTLY_UPLOADED = "Storage::Photos::Project::RecentlyUploaded";

    private MediaUploadConstants(){/*hidden default constructor*/}
}
