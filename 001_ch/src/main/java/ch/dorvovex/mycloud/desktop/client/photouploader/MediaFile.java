/*
 * Describes a local media file queued for upload: path, parent folder, album, content eTag, upload
 * flag and a random UUID. The first constructor reads the whole file to compute an MD5 eTag; the
 * second accepts a known eTag and derives the parent folder from the path. Both build a
 * FileMetaInfo from the path, the parent folder and the eTag, recording the file's size and
 * modification time at construction. Equality and hashing use only the eTag, so files with
 * identical content are equal in sets and maps, and files whose hashing failed (null eTag) are all
 * equal to one another.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader;

import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.util.Base64Encoder;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple representation of a media file on disk. Basically this is a POJO class with constructors for creating the
 * media file, getters and the logic for calculating the eTag in the constructor
 */
public class MediaFile {
    private static final Logger LOG = LoggerFactory.getLogger(MediaFile.class);

    private final String filePath;
    private final String parentPath;
    private final FileMetaInfo fileMetaInfo;
    private final MediaAlbum mediaAlbum;
    private final String eTag;
    /**
     * The only mutable field; it starts false and changes only through setUploaded.
     */
    private boolean uploaded;
    /**
     * Tells apart instances that compare equal because they share an eTag.
     */
    private final UUID uuid;

    public MediaFile(String filePath, String parentPath, MediaAlbum mediaAlbum) {
        this.filePath = filePath;
        this.parentPath = parentPath;
        // The eTag and both path fields must be set before buildFileMetaInfo runs, because it
        // reads filePath and parentPath and takes the eTag as an argument.
        this.eTag = calculateETag(filePath);
        this.uploaded = false;
        this.mediaAlbum = mediaAlbum;
        this.fileMetaInfo = buildFileMetaInfo(eTag);
        this.uuid = UUID.randomUUID();
    }

    public MediaFile(String filePath, String eTag, String albumIdentifier) {
        this.filePath = filePath;
        // A path with no parent, such as a bare file name, makes getParent return null and this
        // line throw.
        this.parentPath = Paths.get(filePath).getParent().toString();
        this.eTag = eTag;
        this.uploaded = false;
        // The album is known only by identifier here, so its name and parentPath are null.
        this.mediaAlbum = new MediaAlbum(albumIdentifier);
        this.fileMetaInfo = buildFileMetaInfo(eTag);
        this.uuid = UUID.randomUUID();
    }

    /**
     * Reads the file in 1 MiB chunks, so a 2.5 MiB file is hashed in reads of 1, 1 and 0.5 MiB
     * before -1 ends the loop. The 16-byte digest is returned Base64-encoded; any listed failure
     * is logged and null is returned.
     */
    private static String calculateETag(String filePath) {
        try {
            // create new md5Digest
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            // create buffer for byte array for the digest
            byte[] chunk = new byte[1024 * 1024];
            int bytesRead;
            FileInputStream fileInputStream = new FileInputStream(filePath);
            // read through file
            bytesRead = fileInputStream.read(chunk);
            while (bytesRead != -1) {
                // push read buffer to md5Digest
                md5Digest.update(chunk, 0, bytesRead);
                bytesRead = fileInputStream.read(chunk);
            }
            // close file input stream
            fileInputStream.close();
            // calculate bytes digest
            byte[] bytesHash = md5Digest.digest();

            return Base64Encoder.toStandardBase64(bytesHash);
        } catch (FileNotFoundException e) {
            LOG.error("File not found", e);
        } catch (OutOfMemoryError e) {
            LOG.error("Not enough mem to calculate the ETag ", e);
        } catch (IOException e) {
            LOG.error("IOException occurred", e);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("No suitable MD5 digest implementation found", e);
        }
        return null;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getETag() {
        return eTag;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getParentPath() {
        return parentPath;
    }

    public MediaAlbum getMediaAlbum() {
        return mediaAlbum;
    }

    public FileMetaInfo getFileMetaInfo() {
        return fileMetaInfo;
    }

    private FileMetaInfo buildFileMetaInfo(String eTag) {
        // The relative path is the file's location below parentPath, as used in FileMetaInfo.
        AbsoluteSyncPath file = AbsoluteSyncPath.createFileFromFileSystemPath(Paths.get(filePath));
        RelativeSyncPath relativize = AbsoluteSyncPath.createFileFromFileSystemPath(Paths.get(parentPath)).relativize(file);
        PhotoManagerImpl.MediaFileStore mediaFileStore = new PhotoManagerImpl.MediaFileStore(parentPath);
        // File.length and File.lastModified return 0 for a file that does not exist, so a missing
        // file is recorded with size 0 and timestamp 0.
        File actualFile = new File(filePath);
        return new FileMetaInfo(mediaFileStore, null, relativize, actualFile.length(), actualFile.lastModified(), eTag);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaFile)) {
            return false;
        }
        MediaFile mediaFile = (MediaFile) o;
        // Only the eTag is compared: the path, album, UUID and upload flag are ignored.
        return Objects.equals(getETag(), mediaFile.getETag());
    }

    @Override
    public int hashCode() {
        // Hashes the eTag alone to stay consistent with equals.
        return Objects.hash(getETag());
    }

    @Override
    public String toString() {
        return new ToStringBuilder("MediaFile", ToStringStyle.JSON_STYLE)
                .append("filePath", filePath)
                .append("parentPath", parentPath)
                .append("fileMetaInfo", fileMetaInfo)
                .append("mediaAlbum", mediaAlbum)
                .append("eTag", eTag)
                .append("uuid", uuid)
                .append("uploaded", uploaded)
                .toString();
    }
}
