/*
 * Contract for sending named tracking events, with optional details and view, and for stopping.
 */
package ch.dorvovex.mycloud.desktop.client.tracking;

public interface ClientSideTrackingService {

    void callTrackingApi(String eventName);

    void callTrackingApi(String eventName, String eventDetails, String view);

    void stop();
}
