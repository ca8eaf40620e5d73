/*
 * Names the two kinds of storage device event: removal and connection.
 */
package ch.dorvovex.mycloud.desktop.client.usbdrivedetector.events;

public enum DeviceEventType {
  REMOVED,
  CONNECTED
}
