/*
 * Turns one entry of a remote event stream into a RemoteFileEvent for the desktop side. The
 * entry's state picks the event type and flags, and its length decides file or folder. Its
 * forward-slash server path is split into a desktop root and a root-relative path written with
 * backslashes. Only paths under /Drive/ or /Backup/ are accepted; any other path throws
 * IllegalStateException.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import ch.dorvovex.mycloud.desktop.client.api.GetAllEventsResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetAllEventsStreamData;
import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEventType;

import org.apache.commons.lang3.StringUtils;

public final class RemoteFileEventUtils {
    private static final String MONO_DRIVE_PREFIX = "/Drive/";
    private static final String MONO_BACKUP_PREFIX = "/Backup/";

    private static final String DESKTOP_DRIVE_ROOT = "\\Drive\\.";
    /**
     * Each pair of backslashes collapses to one when used as a replaceFirst replacement, giving
     * \Backup\, which is the same length as /Backup/.
     */
    private static final String DESKTOP_BACKUP_ROOT_PREFIX = "\\\\Backup\\\\";

    private RemoteFileEventUtils() {

    }

    public static GetAllEventsResponse.RemoteFileEvent createFileMetaInfoFromGetAllEventsStreamResponse(String userid, GetAllEventsStreamData getAllEventsStreamData) {
        // A zero length is handled as a folder, so size 0 and an empty ETag are stored.
        boolean isFile = getAllEventsStreamData.Length != 0;
        boolean isActive = false;
        boolean isDeleted = false;
        GetAllEventsResponse.RemoteFileEvent rfe = new GetAllEventsResponse.RemoteFileEvent();
        switch (getAllEventsStreamData.State) {
            case GONE:
            case IN_TRASH:
                isActive = false;
                isDeleted = true;
                rfe.setEventType(RemoteFileEventType.DELETED);
                break;
            case ACTIVE:
                isActive = true;
                isDeleted = false;
                rfe.setEventType(RemoteFileEventType.CREATED);
                break;
            // Any other state leaves the event type unset and both flags false.
            default:

                break;
        }
        String desktopRoot = convertMonoPathToDesktopRoot(getAllEventsStreamData.Path);
        String desktopRelativePath = convertMonoPathToDesktopRelativePath(getAllEventsStreamData.Path);
        if (isFile) { // file
            rfe.setFileMetaInfo(userid, desktopRoot, desktopRelativePath, getAllEventsStreamData.Length, getAllEventsStreamData.SourceModificationTime, getAllEventsStreamData.SystemModificationTime, isDeleted, isActive, getAllEventsStreamData.ETag);
        } else { // folder
            rfe.setFileMetaInfo(userid, desktopRoot, desktopRelativePath, 0, getAllEventsStreamData.SourceModificationTime, getAllEventsStreamData.SystemModificationTime, isDeleted, isActive, "");
        }
        return rfe;
    }


    private static String convertMonoPathToDesktopRelativePath(String monoPath) {
        if (monoPath.startsWith(MONO_DRIVE_PREFIX)) {
            // For example /Drive/a/b.txt gives a\b.txt, /Drive/docs/ gives docs\. and /Drive/
            // alone gives \. so a trailing separator always gets a dot.
            String converted = monoPath.substring(MONO_DRIVE_PREFIX.length()).replace('/', '\\');
            converted = converted.isEmpty() ? "\\" : converted;
            return converted.endsWith("\\") ? converted + "." : converted;

        } else if (monoPath.startsWith(MONO_BACKUP_PREFIX)) {
            //In case we have e.g. /Backup/Cozy App Files/ABC
            int indexOfRelativePathForwardSlash = StringUtils.ordinalIndexOf(monoPath, "/", 5);
            // The fifth slash marks where the relative part begins, so /Backup/A/B/C/d.txt gives
            // d.txt. With fewer slashes, as in /Backup/Cozy App Files/ABC, the path counts as the
            // root itself and \. is returned.
            boolean noRelativePath = indexOfRelativePathForwardSlash == -1;
            if (noRelativePath) {
                return "\\.";
            }
            String converted = monoPath.substring(indexOfRelativePathForwardSlash + 1).replace('/', '\\');
            converted = converted.isEmpty() ? "\\" : converted;
            return converted.endsWith("\\") ? converted + "." : converted;
        } else {
            throw new IllegalStateException("Unexpected mono path: " + monoPath);
        }
    }

    //Drive root is always Drive
    //Backup root can contain multiple folder levels e.g. /Backup/Device/Folder
    private static String convertMonoPathToDesktopRoot(String monoPath) {
        final boolean isDrive = monoPath.startsWith(MONO_DRIVE_PREFIX);
        if (isDrive) {
            return DESKTOP_DRIVE_ROOT;
        }
        final boolean isBackup = monoPath.startsWith(MONO_BACKUP_PREFIX);
        if (isBackup) {
            //In case we have e.g. /Backup/Cozy App Files/ABC
            int indexOfRelativePathForwardSlash = StringUtils.ordinalIndexOf(monoPath, "/", 5);
            boolean noRelativePath = indexOfRelativePathForwardSlash == -1;
            if (noRelativePath) {
                return monoPath.replaceFirst("/Backup/", DESKTOP_BACKUP_ROOT_PREFIX).replace('/', '\\') + ".";
            }
            // Cuts at the fifth slash's index, which still lines up because the replacement kept
            // the length; /Backup/A/B/C/d.txt gives \Backup\A\B\C\.
            return monoPath.replaceFirst("/Backup/", DESKTOP_BACKUP_ROOT_PREFIX).substring(0, indexOfRelativePathForwardSlash).replace('/', '\\') + "\\."; //\\Backup\\Cozy App Files\\.
        } else {
            throw new IllegalStateException("Neither Drive nor Backup prefix found. MonoPath is invalid: " + monoPath);
        }
    }
}
