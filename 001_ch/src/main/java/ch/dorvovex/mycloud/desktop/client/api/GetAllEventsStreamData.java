/*
 * Holds one streamed item's path, state, length, four times and ETag in public mutable fields. The
 * numbers start at 0 and the rest at null.
 */
package ch.dorvovex.mycloud.desktop.client.api;

public class GetAllEventsStreamData {

	public enum itemStateAttributes {
		ACTIVE,
		IN_TRASH,
		GONE,
	}

	public String Path = null;
	public itemStateAttributes State = null;
	public long Length = 0;
	public long SourceCreationTime = 0;
	public long SourceModificationTime = 0;
	public long SystemCreationTime = 0;
	public long SystemModificationTime = 0;
	public String ETag = null;

	public GetAllEventsStreamData() {
	}
}
