/*
 * Origins a request can have: the user, the system, or the endless-loop check.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

public enum RequestSource {
    USER,
    SYSTEM,
    CHECK_ENDLESS_LOOP
}
