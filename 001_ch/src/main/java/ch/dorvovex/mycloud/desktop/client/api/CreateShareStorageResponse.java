/*
 * Holds the identifier returned for a created share storage. The final field starts as null and
 * the empty constructor leaves it so; toString prints it as JSON-style text.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class CreateShareStorageResponse {
	public final String Identifier = null;

	public CreateShareStorageResponse() {

	}

	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder("CreateShareStorageResponse", ToStringStyle.JSON_STYLE);
		tsb.append("CreateShareStorageResponse", "");
		tsb.append("Identifier", this.Identifier);
		return tsb.toString();
	}
}
