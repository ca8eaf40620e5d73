/*
 * Holds one row of the incomplete-export list: the constructor puts the full path, file name,
 * reason text and a text passed as time into JavaFX string properties, and keeps the
 * RemoteFileInfo the row came from. The list cell binds its labels to these properties.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.exportincomplete;

import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ExportIncompleteFileBean {

	private final StringProperty fileNameProperty = new SimpleStringProperty();
	private final StringProperty fullPathProperty = new SimpleStringProperty();
	private final StringProperty reasonProperty = new SimpleStringProperty();
	private final StringProperty timeProperty = new SimpleStringProperty();
	private final StringProperty fileTypeProperty = new SimpleStringProperty();
	/**
	 * The constructor replaces this default with its argument, which may be null; showInBrowser
	 * checks for that before using it.
	 */
	private RemoteFileInfo remoteFileInfo = new RemoteFileInfo();

	public ExportIncompleteFileBean(String fullPath, String filename, String reason, String time,
			RemoteFileInfo remoteFileInfo) {
		this.fullPathProperty.set(fullPath);
		this.fileNameProperty.set(filename);
		this.reasonProperty.set(reason);
		this.timeProperty.set(time);
		this.remoteFileInfo = remoteFileInfo;

	}

	public StringProperty fileNameProperty() {
		return fileNameProperty;
	}

	public StringProperty reasonProperty() {
		return reasonProperty;
	}

	public StringProperty timeProperty() {
		return timeProperty;
	}

	public StringProperty fullPathProperty() {
		return fullPathProperty;
	}

	public RemoteFileInfo getRemoteFileInfo() {
		return remoteFileInfo;
	}
}
