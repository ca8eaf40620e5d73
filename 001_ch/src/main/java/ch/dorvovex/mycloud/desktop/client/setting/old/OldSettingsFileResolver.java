/*
 * Supplies the paths of the two legacy settings files the migrator reads.
 */
package ch.dorvovex.mycloud.desktop.client.setting.old;

import java.nio.file.Path;

public interface OldSettingsFileResolver {
    Path getJavascriptSettingsFileName();

    Path getJavaSettingsFileName();
}
