/*
 * Returns an identifier for this machine. On Linux it is the trimmed content of /etc/machine-id;
 * elsewhere it is the platform serial number parsed from ioreg output. Both paths return null
 * rather than throwing when nothing usable is found.
 */
package ch.dorvovex.mycloud.desktop.client.api.clientRegistration;

import ch.dorvovex.mycloud.desktop.client.util.OSUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Gets hardware information for the mac os; Linux, standing in for it, reads its machine id.
 */
@Component
public class Hardware4Mac {
    private static final Logger LOG = LoggerFactory.getLogger(Hardware4Mac.class);

    /**
     * Captures the quoted value after the IOPlatformSerialNumber key and allows any whitespace
     * around the equals sign; the captured value cannot contain a double quote.
     */
    private static final Pattern PLATFORM_SERIAL_NUMBER = Pattern.compile("\"IOPlatformSerialNumber\"\\s*=\\s*\"([^\"]+)\"");
    private static final Path MACHINE_ID = Paths.get("/etc/machine-id");

    /**
     * Null when the value cannot be read.
     */
    public String getSerialNumber() {
        if (SystemUtils.IS_OS_LINUX) {
            return readMachineId();
        }
        // ioreg -rd1 -c IOPlatformExpertDevice lists "IOPlatformSerialNumber" = "<serial>"
        final StringBuilder output = new StringBuilder();
        OSUtils.executeCommand("Retrieving platform serial number", output, "ioreg", "-rd1", "-c", "IOPlatformExpertDevice");
        Matcher matcher = PLATFORM_SERIAL_NUMBER.matcher(output);
        // find stops at the first match, so only the first serial in the output is used; output
        // with no match gives null.
        return matcher.find() ? matcher.group(1) : null;
    }

    private String readMachineId() {
        try {
            String machineId = new String(Files.readAllBytes(MACHINE_ID), StandardCharsets.UTF_8).trim();
            // A blank file is treated like an unreadable one, so callers get null rather than an
            // empty identifier.
            return machineId.isEmpty() ? null : machineId;
        } catch (IOException e) {
            LOG.warn("Cannot read {}: {}", MACHINE_ID, e.getMessage());
            return null;
        }
    }
}
