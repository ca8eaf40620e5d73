// Stands in for the install4j launcher API (com.install4j.api.context.UserCanceledException),
// which no registry serves.
package com.install4j.api.context;

/**
 * Thrown when the user cancels an action of the launcher, such as an update check.
 */
public class UserCanceledException extends Exception {
}
