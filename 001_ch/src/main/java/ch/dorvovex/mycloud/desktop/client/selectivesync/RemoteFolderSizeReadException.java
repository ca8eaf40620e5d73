/*
 * Checked exception carrying only a message, raised when the folder size listing cannot be read.
 */
package ch.dorvovex.mycloud.desktop.client.selectivesync;

public class RemoteFolderSizeReadException extends Exception {
    private static final long serialVersionUID = -2982265712359684067L;

    public RemoteFolderSizeReadException(String message) {
        super(message);
    }
}
