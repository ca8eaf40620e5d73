/*
 * Turns any click on the tray icon into a screen request: it hides the window if the stage is
 * showing, otherwise it asks for the main screen, with the notes tab selected when the service
 * reports INFO. The listener holds no state of its own and reads the derived state from the
 * service on every click.
 */
package ch.dorvovex.mycloud.desktop.client.os.systemtray;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.MouseClickEventUtils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javafx.stage.Stage;

public class SystemTrayMouseListener extends MouseAdapter {
    private final ApplicationEventPublisher applicationEventPublisher;
    private final SystemTrayIconService systemTrayIconService;
    private final Stage stage;

    public SystemTrayMouseListener(ApplicationEventPublisher applicationEventPublisher, SystemTrayIconService systemTrayIconService, Stage stage) {
        this.applicationEventPublisher = applicationEventPublisher;
        this.systemTrayIconService = systemTrayIconService;
        this.stage = stage;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Read on the AWT event thread; since getSystemTrayIconState is synchronized, this waits
        // for any event handler in progress in the service.
        SystemTrayIconState state = systemTrayIconService.getSystemTrayIconState();
        if (stage.isShowing()) {
            // Always hide the screen if it is shown
            applicationEventPublisher.publishHideScreenUserRequest();
        } else {
            // Only computed on the show path; the resulting map goes along with the screen request
            // unchanged.
            Map<String, Object> data = MouseClickEventUtils.getDataAsMapIfRequired(e);
            if (state == SystemTrayIconState.INFO) {
                // when there is info available in system tray, show notes with tab selected
                applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND_WITH_NOTES_TAB_SELECTED, data);
            } else {
                // otherwise show the main screen
                applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.MAIN_FOREGROUND, data);
            }
        }
    }
}
