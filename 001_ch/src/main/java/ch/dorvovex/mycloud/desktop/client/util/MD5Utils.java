/*
 * Static helpers that compute a one-shot MD5 hash of a byte array and render bytes as lowercase
 * hexadecimal text.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import org.apache.commons.codec.binary.Hex;

public final class MD5Utils {
    private MD5Utils() {
    }

    public static MessageDigestMD5 getMD5Digest(){
        return new MessageDigestMD5();
    }

    /**
     * Uses a fresh digest on each call, so calls share no state; null input is rejected before any
     * hashing.
     */
    public static byte[] hash(byte[] content) {
        if (content == null) {
            throw new IllegalArgumentException("Content must not be null");
        }

        MessageDigestMD5 md5Digest = new MessageDigestMD5();
        md5Digest.update(content);
        return md5Digest.getHash();
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("Bytes must not be null");
        }

        return Hex.encodeHexString(bytes);
    }
}
