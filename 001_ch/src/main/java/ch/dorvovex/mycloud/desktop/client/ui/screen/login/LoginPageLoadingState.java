package ch.dorvovex.mycloud.desktop.client.ui.screen.login;

/*
 * Loading state of the login page
 */
public enum LoginPageLoadingState {
    /**
     * The initial state, used until the page either loads or fails.
     */
    LOADING,
    FAILED,
    LOGIN_PAGE_LOADED,
}
