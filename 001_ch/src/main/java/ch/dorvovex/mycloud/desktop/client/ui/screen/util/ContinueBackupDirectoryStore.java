package ch.dorvovex.mycloud.desktop.client.ui.screen.util;

/**
 * One backup directory of a taken-over computer and whether its backup is continued (active) or
 * left untouched; written as {"path": ..., "active": ...} in the takeover request.
 */
public class ContinueBackupDirectoryStore {

	private final String path;
	private final boolean active;

	/**
	 * Immutable. An inactive directory is still sent, with active false, rather than left out.
	 */
	public ContinueBackupDirectoryStore(String path, boolean active) {
		this.path = path;
		this.active = active;
	}

	public String getPath() {
		return path;
	}

	public boolean isActive() {
		return active;
	}

}
