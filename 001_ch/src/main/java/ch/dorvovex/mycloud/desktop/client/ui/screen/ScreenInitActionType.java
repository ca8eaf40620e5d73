/*
 * Kinds of screen setup step; OPEN_TAB is the only constant.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen;

public enum ScreenInitActionType {
    OPEN_TAB
}
