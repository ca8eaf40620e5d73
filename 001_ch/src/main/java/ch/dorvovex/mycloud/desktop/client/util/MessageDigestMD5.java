/*
 * Incremental MD5 hashing: a caller feeds bytes through either update overload, then reads the
 * result as raw bytes or as hex text. Reading the hash completes the digest and resets it, so each
 * read closes one hash and the next update starts a new one.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDigestMD5 {
    private static final Logger LOG = LoggerFactory.getLogger(MessageDigestMD5.class);

    private MessageDigest md5;

    public MessageDigestMD5() {
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.reset();
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Unable to create an instance of MD5 message digest algorithm", e);
        }
    }

    public void update(byte[] buffer) {
        md5.update(buffer);
    }

    public void update(byte[] buffer, int offset, int length) {
        md5.update(buffer, offset, length);
    }

    public byte[] getHash() {
        return this.md5.digest();
    }

    public String getHashString() {
        byte[] finalState = getHash();

        StringBuilder hexString = new StringBuilder();
        for (byte b : finalState) {
            // Masking with 0xFF maps a negative byte to 0..255, and a single digit gets a leading
            // zero, e.g. 0x0A gives "0a".
            String s = Integer.toHexString(0xFF & b);
            if (s.length() == 1) {
                hexString.append('0');
            }
            hexString.append(s);
        }

        return hexString.toString();
    }

    @Override
    public String toString() {
        // Calling toString also completes and resets the digest, just as getHash does.
        return getHashString();
    }
}
