/*
 * Static helper that hides the window ControlsFX Utils returns for a null owner.
 */
package ch.dorvovex.mycloud.desktop.client.os.notification;

import org.controlsfx.tools.Utils;

public final class NotificationUtil {
    private NotificationUtil() {

    }

    public static void hideDialog() {
        Utils.getWindow(null).hide();
    }
}
