/*
 * Describes a share request as a list of item strings plus a permission fixed to "Read", and
 * prints both as JSON-style text.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class CreateShareStorageRequest {
	public final List<String> Items;
	/**
	 * The same for every instance; no constructor can choose another permission.
	 */
	public final String Permissions = "Read";

	public CreateShareStorageRequest(List<String> Items) {
		this.Items = Items;
	}

	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder("CreateShareStorageRequest", ToStringStyle.JSON_STYLE);
		tsb.append("CreateShareStorageRequest", "");
		tsb.append("Items", this.Items);
		tsb.append("Permissions", this.Permissions);
		return tsb.toString();
	}

}
