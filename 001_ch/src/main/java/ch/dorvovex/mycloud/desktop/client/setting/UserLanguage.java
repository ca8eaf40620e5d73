/*
 * Languages a user can have; the migrator maps lowercase codes onto these.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

public enum UserLanguage {
    DE, FR, IT, EN
}
