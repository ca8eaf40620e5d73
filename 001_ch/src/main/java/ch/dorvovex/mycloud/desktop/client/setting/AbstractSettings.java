/*
 * Base for settings objects that carry an LFUStateService.LFUStateSettings value; the field is
 * package-private, so classes in this package can reach it directly.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

import ch.dorvovex.mycloud.desktop.client.local.LFUStateService;

public abstract class AbstractSettings {

    LFUStateService.LFUStateSettings lfuStateSettings2;

    public LFUStateService.LFUStateSettings getLFUStateSettings2() {
        return lfuStateSettings2;
    }

    public void setLFUStateSettings2(LFUStateService.LFUStateSettings lfuStateSettings) {
        this.lfuStateSettings2 = lfuStateSettings;
    }
}
