/*
 * Declares an empty message type with no fields or behaviour of its own.
 */
package ch.dorvovex.mycloud.desktop.client.api;

public class AskForEventsMessage {
}
