/*
 * Callback contract: handle one remote file's info, returning a boolean.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport;

import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;

public interface DataExportFileEventHandler {
	boolean handle(RemoteFileInfo remoteFileInfo);
}
