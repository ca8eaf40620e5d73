package ch.dorvovex.mycloud.desktop.client.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public final class Base64Encoder {

    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private Base64Encoder() {
    }

    /**
     * Standard alphabet with '=' padding, e.g. "a" gives "YQ==".
     */
    public static String toStandardBase64(byte[] bytes) {
        return Base64.encodeBase64String(bytes);
    }

    /**
     * Standard alphabet without the '=' padding, e.g. "a" gives "YQ".
     */
    public static String toBase64WithoutEqualsAtTheEnd(byte[] bytes) {
        // stripEnd removes only trailing '=' characters, at most two. For example, "ab" gives
        // "YWI", while "abc" gives "YWJj", which has no padding to remove.
        return StringUtils.stripEnd(toStandardBase64(bytes), "=");
    }

    /**
     * Encodes a storage path for the "p" query parameter: the UTF-8 bytes, whatever the platform
     * charset, as Base64 without padding, the form of the fixed "L0JhY2t1cC8" for "/Backup/".
     */
    public static String encodePathToMonoCompatibleBase64(String path) {
        return toBase64WithoutEqualsAtTheEnd(path.getBytes(StandardCharsets.UTF_8));
    }
}
