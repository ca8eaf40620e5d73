/*
 * Source of the user's current UI language for localization lookups.
 */
package ch.dorvovex.mycloud.desktop.client.ui.localization;

import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;

public interface UserLanguageProvider {
    UserLanguage getUserLanguage();
}
