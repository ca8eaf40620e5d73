/*
 * Selects the localized wording ActivityBean uses for each status.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity;

public enum ActivityFeatureType {
    SYNC, BACKUP, MEDIAUPLOAD
}
