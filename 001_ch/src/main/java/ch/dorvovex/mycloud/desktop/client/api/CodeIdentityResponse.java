/*
 * Holds a single code value and prints it as JSON-style text. The field is final and initialised
 * to null, and the constructor does not assign it.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class CodeIdentityResponse {
	public final String code = null;

	public CodeIdentityResponse() {
	}

	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder("CodeIdentityResponse", ToStringStyle.JSON_STYLE);
		tsb.append("CodeIdentityResponse", "");
		tsb.append("code", this.code);
		return tsb.toString();
	}
}
