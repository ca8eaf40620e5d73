/*
 * Runs on Linux only. Checks that two separate SerialNumberService instances return the same
 * serial, and that the serial does not start with "Random-". Also checks that
 * OSUtils.executeCommand gathers a 100,000-character output in full.
 */
package ch.dorvovex.mycloud.desktop.client.api.clientRegistration;

import ch.dorvovex.mycloud.desktop.client.util.OSUtils;
import ch.dorvovex.mycloud.desktop.client.util.RandomUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SerialNumberServiceTest {

    @Test
    @EnabledOnOs(OS.LINUX)
    void serialStaysTheSameAcrossCallsAndInstances() {
        String first = new SerialNumberService(new Hardware4Win(), new Hardware4Mac(), new RandomUtils()).getSerialNumber();
        String again = new SerialNumberService(new Hardware4Win(), new Hardware4Mac(), new RandomUtils()).getSerialNumber();

        assertFalse(first.startsWith("Random-"), first);
        assertEquals(first, again);
    }

    /** The serial is read from a command's output (ioreg on macOS); output larger than the pipe holds is read whole. */
    @Test
    @EnabledOnOs(OS.LINUX)
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void commandOutputLargerThanThePipeIsReadWhole() {
        StringBuilder result = new StringBuilder();

        // The shell turns 100000 zero bytes into 100000 'a' characters, which is more than a pipe
        // buffer holds. If the output were not drained while the command runs, the command would
        // block, and the 30 s timeout on a separate thread would end the test.
        assertTrue(OSUtils.executeCommand("Large output", result, "sh", "-c", "head -c 100000 /dev/zero | tr '\\0' a"));
        // The expected text is a single "Input: " prefix, then the whole output, then one line
        // separator, so the output is collected as one line.
        assertEquals("Input: " + "a".repeat(100_000) + System.lineSeparator(), result.toString());
    }
}
