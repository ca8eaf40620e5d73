/*
 * Single init hook passing a screen its show flag, actions and extras.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen;

import java.util.List;
import java.util.Map;

public interface ScreenController {

    void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> extraData);
}
