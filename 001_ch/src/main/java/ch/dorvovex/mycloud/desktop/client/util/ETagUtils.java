package ch.dorvovex.mycloud.desktop.client.util;

import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ETagUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ETagUtils.class);

    private ETagUtils() {
    }

    public static String getETag(byte[] content) {
        // The ETag is the standard Base64 text of the MD5 digest of the content.
        return Base64Encoder.toStandardBase64(MD5Utils.hash(content));
    }

    /**
     * Same ETag as getETag(byte[]), read from the file in chunks. A directory has an empty ETag,
     * and so has a file that cannot be read; the label names the caller in the log.
     */
    public static String getETag(String callerLabel, Path file) {
        if (Files.isDirectory(file)) {
            return "";
        }
        MessageDigestMD5 md5Digest = MD5Utils.getMD5Digest();
        byte[] buffer = new byte[64 * 1024];
        try (InputStream inputStream = Files.newInputStream(file)) {
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                md5Digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            LOG.warn("{}: cannot calculate the ETag of {}", callerLabel, file, e);
            return "";
        }
        return Base64Encoder.toStandardBase64(md5Digest.getHash());
    }

    public static String getETag(String callerLabel, FileStore fileStore, FileMetaInfo fileMetaInfo) {
        return getETag(callerLabel, SyncPathConverter.absolutePath(fileStore.getRootDirectory(), fileMetaInfo.relativePath).asJavaPath());
    }
}
