/*
 * Contract for reading and updating general and media settings through consumers, and for
 * resetting sync status or everything.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

import java.util.function.Consumer;

public interface SettingsProvider {

    void init();

    Settings get();

    MediaUploadSettings getMediaSettings();

    void update(Consumer<Settings> consumer);

    void updateMediaSettings(Consumer<MediaUploadSettings> consumer);

    void resetSyncStatus();

    void reset();

}
