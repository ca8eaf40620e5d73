/*
 * Converts file names to and from a URL-safe form for HTTP parameters. encodeFileName applies
 * UTF-8, then Base64, then URL encoding, and decodeFileName undoes those steps in reverse order,
 * so the two methods are inverses.
 */
package ch.dorvovex.mycloud.desktop.client.util.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public final class HttpParameterUtil {

    private HttpParameterUtil() {
    }

    public static String encodeFileName(String fileName) {
        if (fileName == null) {
            throw new IllegalArgumentException("FileName must not be null");
        }
        try {
            byte[] bytes = fileName.getBytes(StandardCharsets.UTF_8);
            // Base64 turns any name into ASCII, but its '+', '/' and '=' characters still need URL
            // encoding; for example, '+' becomes %2B.
            String base64 = Base64.encodeBase64String(bytes);
            return URLEncoder.encode(base64, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Cannot encode fileName: " + fileName, e);
        }
    }

    public static String decodeFileName(String encodedFileName) {
        if (encodedFileName == null) {
            throw new IllegalArgumentException("EncodedFileName must not be null");
        }
        try {
            String decodedValue = URLDecoder.decode(encodedFileName, StandardCharsets.UTF_8.name());
            // By default the Commons Codec decoder skips characters outside the Base64 alphabet
            // instead of throwing, so malformed input yields garbled text rather than an
            // exception.
            byte[] bytes = Base64.decodeBase64(decodedValue);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Cannot decode fileName: " + encodedFileName, e);
        }
    }

}
