/*
 * Produces Settings from legacy settings files; an empty Optional means no Settings were produced.
 */
package ch.dorvovex.mycloud.desktop.client.setting.old;

import ch.dorvovex.mycloud.desktop.client.setting.Settings;

import java.util.Optional;

public interface SettingsMigrator {
    Optional<Settings> migrateOldSettings();
}
