/*
 * Declares sending a named tracking event when needed, plus a stop call.
 */
package ch.dorvovex.mycloud.desktop.client.tracking;

public interface TrackingService {

	void callTrackingApiIfNeeded(String event);

	void stop();
}
