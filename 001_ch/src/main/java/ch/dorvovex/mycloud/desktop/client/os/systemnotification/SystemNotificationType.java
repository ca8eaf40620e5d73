/*
 * Kinds of system notification the controller's switch tells apart: USB device insertion and
 * removal.
 */
package ch.dorvovex.mycloud.desktop.client.os.systemnotification;

public enum SystemNotificationType {
    USB_DEVICE_ADDED,
    USB_DEVICE_REMOVED;
}
