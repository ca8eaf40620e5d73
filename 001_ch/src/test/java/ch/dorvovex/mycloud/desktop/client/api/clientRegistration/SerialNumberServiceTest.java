package ch.dorvovex.mycloud.desktop.client.api.clientRegistration;

import ch.dorvovex.mycloud.desktop.client.util.RandomUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class SerialNumberServiceTest {

    @Test
    @EnabledOnOs(OS.LINUX)
    void serialStaysTheSameAcrossCallsAndInstances() {
        String first = new SerialNumberService(new Hardware4Win(), new Hardware4Mac(), new RandomUtils()).getSerialNumber();
        String again = new SerialNumberService(new Hardware4Win(), new Hardware4Mac(), new RandomUtils()).getSerialNumber();

        assertFalse(first.startsWith("Random-"), first);
        assertEquals(first, again);
    }
}
