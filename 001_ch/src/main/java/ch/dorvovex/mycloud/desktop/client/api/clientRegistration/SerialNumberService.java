/*
 * Resolves a serial number for this machine by picking a hardware probe based on the operating
 * system. When the probe yields null, it falls back to a generated string with a "Random-" prefix.
 * getSerialNumber is the entry point and doGetSerialNumber does the OS dispatch. The final value
 * is logged at info level on every call.
 */
package ch.dorvovex.mycloud.desktop.client.api.clientRegistration;

import ch.dorvovex.mycloud.desktop.client.util.RandomUtils;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SerialNumberService {

    private static final Logger LOG = LoggerFactory.getLogger(SerialNumberService.class);

    private final Hardware4Win hardware4Win;
    private final Hardware4Mac hardware4Mac;
    private final RandomUtils randomUtils;

    @Autowired
    public SerialNumberService(Hardware4Win hardware4Win, Hardware4Mac hardware4Mac, RandomUtils randomUtils) {
        this.hardware4Win = hardware4Win;
        this.hardware4Mac = hardware4Mac;
        this.randomUtils = randomUtils;
    }

    /**
     * Never returns null: a null probe result or an unsupported OS becomes "Random-" followed by
     * RandomUtils output. An empty string from a probe is not null and is returned unchanged.
     */
    public String getSerialNumber() {
        String sn = doGetSerialNumber();
        if (sn == null) {
            LOG.warn("Serial number cannot be retrieved. Generating random.");
            sn = "Random-" + randomUtils.getRandomString();
        }
        LOG.info("Serial number is: {}", sn);
        return sn;
    }

    private String doGetSerialNumber() {
        // Only Windows and macOS (with Linux standing in for it) are probed; every other OS falls
        // through to null.
        if (SystemUtils.IS_OS_WINDOWS) {
            return hardware4Win.getSerialNumber();
        } else if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_LINUX) {
            return hardware4Mac.getSerialNumber();
        }
        // On an unsupported OS, this error and the warning in getSerialNumber are both logged on
        // every call.
        LOG.error("Unsupported OS.");
        return null;
    }
}
