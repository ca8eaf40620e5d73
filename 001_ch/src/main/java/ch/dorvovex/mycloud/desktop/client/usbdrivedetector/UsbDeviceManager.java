/*
 * Declares the start and stop operations of a USB device detector.
 */
package ch.dorvovex.mycloud.desktop.client.usbdrivedetector;

public interface UsbDeviceManager  {
     void runManager();
     void stop();
}
