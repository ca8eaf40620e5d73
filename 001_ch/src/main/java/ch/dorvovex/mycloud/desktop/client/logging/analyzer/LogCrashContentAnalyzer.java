/*
 * Reads at most the first 50 lines of a file as UTF-8 and returns them only if at least one line
 * fully matches the given pattern; otherwise, or when opening or reading fails, it returns an
 * empty list.
 */
package ch.dorvovex.mycloud.desktop.client.logging.analyzer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogCrashContentAnalyzer {

    private static final Logger LOG = LoggerFactory.getLogger(LogCrashContentAnalyzer.class);
    private static final int AMOUNT_LINES_TO_CHECK = 50;

    private LogCrashContentAnalyzer() {
    }

    /**
     * The string is compiled before the try in the other overload runs, so an invalid regex throws
     * PatternSyntaxException to the caller instead of giving an empty list.
     */
    public static List<String> getContentIfPatternExists(File file, String regexPattern) {
        return getContentIfPatternExists(file, Pattern.compile(regexPattern));
    }

    public static List<String> getContentIfPatternExists(File file, Pattern regexPattern) {

        try {

            // Bytes that are not valid UTF-8 are skipped instead of failing the read
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            decoder.onMalformedInput(CodingErrorAction.IGNORE)
                .onUnmappableCharacter(CodingErrorAction.IGNORE);

            InputStream input = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(input, decoder);

            // Closing the BufferedReader also closes the wrapped InputStreamReader and
            // FileInputStream.
            try (BufferedReader bufferedReader = new BufferedReader(reader)) {

                List<String> listLines = bufferedReader.lines().limit(AMOUNT_LINES_TO_CHECK).collect(Collectors.toList());

                // Stops at the first matching line, but the whole list read is returned, not just
                // the match.
                boolean patternMatches = listLines.stream()
                        .filter(line -> regexPattern.matcher(line).matches())
                        .findFirst()
                        .isPresent();
                if (patternMatches) {
                    return listLines;
                }
            }

        } catch (Exception e) {
            LOG.warn("Not able to stream and parse the content of a log crash file: {}", e);
        }

        // Collections.emptyList() is immutable, so callers must not add to this result.
        return Collections.emptyList();
    }
}
