/*
 * Masks a bearer token for logging by keeping a chosen prefix visible and replacing every
 * remaining character with an asterisk.
 */
package ch.dorvovex.mycloud.desktop.client.util.http;

public final class HttpRequestUtil {

    private HttpRequestUtil() {}

    public static String maskBearerToken(String bearer, int visibleCharsFromLeft) {
        if (bearer == null || bearer.length() == 0) {
            throw new IllegalArgumentException("bearer must not be null or empty");
        }
        if (visibleCharsFromLeft < 0 || visibleCharsFromLeft > bearer.length()) {
            throw new IllegalArgumentException("visibleCharsFromLeft has an invalid value. Must be in range from 0..len(bearer).");
        }
        int bearerLength = bearer.length();
        String visibleChars = bearer.substring(0, visibleCharsFromLeft);
        // The length is preserved: "abcdef" with 2 visible characters gives "ab****". With 0,
        // every character is masked; with the full length, none are.
        String maskedChars = "*".repeat(bearerLength - visibleCharsFromLeft);
        return visibleChars + maskedChars;
    }

}
