package ch.dorvovex.mycloud.desktop.client.util;

public final class ETagUtils {

    private ETagUtils() {
    }

    public static String getETag(byte[] content) {
        // The ETag is the standard Base64 text of the MD5 digest of the content.
        return Base64Encoder.toStandardBase64(MD5Utils.hash(content));
    }
}
