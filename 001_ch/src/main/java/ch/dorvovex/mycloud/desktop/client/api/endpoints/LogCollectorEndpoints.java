/*
 * Holds paths for sending errors and logs, each in a plain form and a "/unauthenticated" form.
 */
package ch.dorvovex.mycloud.desktop.client.api.endpoints;

public final class LogCollectorEndpoints {
    public final static String ERROR = "/error";
    public final static String UNAUTHENTICATED_ERROR = "/unauthenticated/error";
    public final static String LOG = "/log";
    public final static String UNAUTHENTICATED_LOG = "/unauthenticated/log";

    private LogCollectorEndpoints() {

    }
}
