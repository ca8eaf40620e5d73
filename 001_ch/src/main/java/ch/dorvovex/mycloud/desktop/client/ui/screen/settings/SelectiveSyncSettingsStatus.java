package ch.dorvovex.mycloud.desktop.client.ui.screen.settings;

/**
 * Which view the selective sync panel currently shows.
 */
public enum SelectiveSyncSettingsStatus {
    SPINNER,
    TREE,
    // Display error occurred during the last remote tree read
    ERROR,
    // Display empty tree without folder hierarchy
    EMPTY_TREE
}
