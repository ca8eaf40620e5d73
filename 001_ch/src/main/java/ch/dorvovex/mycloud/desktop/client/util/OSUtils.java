/*
 * Runs external commands and reads OS facts. executeCommand is the core: it starts a process,
 * collects its stdout and stderr and appends them to the caller's StringBuilder as lines prefixed
 * "Warn: " and "Input: ". getOS and queryWinRegistryStringValue parse that text, and the bitness
 * checks gate the registry command name.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OSUtils {
    private static final Logger LOG = LoggerFactory.getLogger(OSUtils.class);

    private OSUtils() {

    }

    /**
     * On Windows the ProgramFiles(x86) environment variable must exist; on macOS os.arch must
     * contain "64". Any other OS throws IllegalStateException.
     */
    public static boolean is64BitOs() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return System.getenv("ProgramFiles(x86)") != null;
        } else if (SystemUtils.IS_OS_MAC_OSX) {
            return System.getProperty("os.arch").contains("64");
        } else {
            throw new IllegalStateException("Unknown OS: " + SystemUtils.OS_NAME);
        }
    }

    /**
     * Discards the captured output and reports only whether the command ran.
     */
    public static boolean executeCommand(String name, String... cmd) {
        return executeCommand(name, new StringBuilder(), cmd);
    }

    public static String getOS() {
        String osVersion = "";
        if (SystemUtils.IS_OS_MAC_OSX) {
            final String[] command = {"sw_vers", "-productVersion"};
            final StringBuilder result = new StringBuilder();
            executeCommand("Read out correct Mac OS Version.", result, command);
            osVersion = result.toString();
            // Strips the newline and the "Input: " prefix that executeCommand adds, so plain
            // output keeps just the version. If that leaves nothing, the JVM's os.version is used
            // instead.
            osVersion = osVersion.replace("\n", "");
            osVersion = osVersion.replace("Input: ", "");
        }

        if (osVersion.isEmpty()) {
            return SystemUtils.OS_ARCH + "/" + SystemUtils.OS_NAME + "/" + SystemUtils.OS_VERSION;
        }
        return SystemUtils.OS_ARCH + "/" + SystemUtils.OS_NAME + "/" + osVersion;
    }

    public static boolean isJvm64BitMode() {
        return "64".equals(System.getProperty("sun.arch.data.model"));
    }

    @SuppressWarnings("java:S5443")
    public static String queryWinRegistryStringValue(String key, String value) {
        final StringBuilder output = new StringBuilder();

        // The command name is computed before executeCommand is called, so on a 32-bit JVM or OS
        // it throws and no process starts.
        OSUtils.executeCommand("Retrieving registry key " + key, output, "cmd", "/C", getPlatformDependentRegCommand(),
                "query", key, "/v", value);
        Scanner scanner = new Scanner(output.toString());
        while (scanner.hasNext()) {
            final String token = scanner.next();
            LOG.info("token: {}", token);
            // Returns the rest of the line after the first REG_SZ token, trimmed; "    MyValue
            // REG_SZ    some text" gives "some text". With no REG_SZ token the result is null.
            if (token.equals("REG_SZ")) {
                if (scanner.hasNextLine()) {
                    return scanner.nextLine().trim();
                } else {
                    return null;
                }
            }

        }
        return null;
    }

    /**
     * Returns true once the process has finished, whatever its exit code. It returns false if
     * starting, reading or waiting fails, and the error text is then appended as an "Error: "
     * line.
     */
    public static boolean executeCommand(String name, StringBuilder result, String... cmd) {
        LOG.info("{}: {}", name, cmd);
        InputStream inputStream = null;
        InputStream errorStream = null;
        try {
            ProcessBuilder pb;
            pb = new ProcessBuilder(cmd);
            Process process = pb.start();
            inputStream = process.getInputStream();
            errorStream = process.getErrorStream();
            // Output is drained before waiting, stderr on its own thread, so a command that fills
            // its pipe buffer cannot block here.
            final InputStream processError = errorStream;
            final CompletableFuture<byte[]> errorBytes = CompletableFuture.supplyAsync(() -> readAll(processError));
            // The in-memory copies let the finally block read the buffered output rather than the
            // live pipes.
            inputStream = new ByteArrayInputStream(IOUtils.toByteArray(inputStream));
            errorStream = new ByteArrayInputStream(errorBytes.join());
            process.waitFor();
            return true;
        } catch (InterruptedException | IOException e) {
            LOG.error("Error occurred", e);
            result.append("Error: ").append(e.getMessage()).append(System.lineSeparator());
            return false;
        } finally {
            try {
                // Runs on success and on failure alike, appending stderr before stdout; blank
                // streams add nothing.
                final String error = errorStream != null ? IOUtils.toString(errorStream, StandardCharsets.UTF_8) : "";
                if (!StringUtils.isBlank(error)) {
                    LOG.warn("Warn: {}", error.trim());
                    result.append("Warn: ").append(error.trim()).append(System.lineSeparator());
                }

                final String input = inputStream != null ? IOUtils.toString(inputStream, StandardCharsets.UTF_8) : "";
                if (!StringUtils.isBlank(input)) {
                    LOG.info("Input: {}", input.trim());
                    result.append("Input: ").append(input.trim()).append(System.lineSeparator());
                }
            } catch (IOException e) {
                LOG.error("Unexpected error", e);
            }
        }
    }

    /**
     * Yields "reg.exe" only when both the JVM and the OS are 64-bit and otherwise throws
     * IllegalStateException.
     */
    public static String getPlatformDependentRegCommand() {
        if (!OSUtils.isJvm64BitMode()) {
            throw new IllegalStateException("Only 64bit JVM is supported");
        }

        final boolean is64BitOs = OSUtils.is64BitOs();
        if (!is64BitOs) {
            throw new IllegalStateException("Only 64bit OS is supported");
        }

        return "reg.exe";
    }

    /**
     * Returns an empty array on a read failure, so the future joined in executeCommand still
     * completes normally.
     */
    private static byte[] readAll(InputStream stream) {
        try {
            return IOUtils.toByteArray(stream);
        } catch (IOException e) {
            LOG.error("Unexpected error", e);
            return new byte[0];
        }
    }



}
