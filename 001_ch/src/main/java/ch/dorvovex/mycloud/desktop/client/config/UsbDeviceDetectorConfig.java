package ch.dorvovex.mycloud.desktop.client.config;

import net.samuelcampos.usbdrivedetector.USBDeviceDetectorManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * A singleton bean, so every injection point shares this one manager.
 */
@Configuration
public class UsbDeviceDetectorConfig {

    /**
     * The library class is not a Spring bean itself; Spring calls its close() at shutdown.
     */
    @Bean
    public USBDeviceDetectorManager usbDeviceDetectorManager() {
        return new USBDeviceDetectorManager();
    }
}
