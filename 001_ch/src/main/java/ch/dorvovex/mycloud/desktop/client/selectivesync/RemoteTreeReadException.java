/*
 * Checked, message-only exception for failing to read the remote tree structure.
 */
package ch.dorvovex.mycloud.desktop.client.selectivesync;

public class RemoteTreeReadException extends Exception {
    private static final long serialVersionUID = -2962265712359684067L;

    public RemoteTreeReadException(String message) {
        super(message);
    }
}
