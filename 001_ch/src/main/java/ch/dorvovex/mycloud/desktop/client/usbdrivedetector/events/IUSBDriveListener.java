/*
 * Callback type, usable as a lambda, that receives a storage event from the USB drive detector
 * library.
 */
package ch.dorvovex.mycloud.desktop.client.usbdrivedetector.events;

import net.samuelcampos.usbdrivedetector.events.USBStorageEvent;

@FunctionalInterface
public interface IUSBDriveListener {
    void usbDriveEvent(USBStorageEvent e);
}
