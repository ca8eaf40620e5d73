/*
 * Mutable holder for a relocation record: a path, an old and a new local path, a new display name
 * and an active flag, each read and written only through plain getters and setters that do no
 * checks.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.util;

public class RelocateBackupDirectoryStore {

	private String path;
	private String oldLocalPath;
	private String newLocalPath;
	private String newDisplayName;
	/**
	 * Stays false unless the five-argument constructor or setActive sets it.
	 */
	private boolean active;

	public RelocateBackupDirectoryStore() {
	}

	public RelocateBackupDirectoryStore(String path, String oldLocalPath, String newLocalPath, String newDisplayName, boolean active) {
		this.path = path;
		this.oldLocalPath = oldLocalPath;
		this.newLocalPath = newLocalPath;
		this.newDisplayName = newDisplayName;
		this.active = active;
	}

	/**
	 * Sets only the two local paths; path and newDisplayName stay null and active stays false
	 * until their setters are called.
	 */
	public RelocateBackupDirectoryStore(String oldLocalPath, String newLocalPath) {
		this.oldLocalPath = oldLocalPath;
		this.newLocalPath = newLocalPath;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getOldLocalPath() {
		return oldLocalPath;
	}

	public void setOldLocalPath(String oldLocalPath) {
		this.oldLocalPath = oldLocalPath;
	}

	public String getNewLocalPath() {
		return newLocalPath;
	}

	public void setNewLocalPath(String newLocalPath) {
		this.newLocalPath = newLocalPath;
	}

	public String getNewDisplayName() {
		return newDisplayName;
	}

	public void setNewDisplayName(String newDisplayName) {
		this.newDisplayName = newDisplayName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
