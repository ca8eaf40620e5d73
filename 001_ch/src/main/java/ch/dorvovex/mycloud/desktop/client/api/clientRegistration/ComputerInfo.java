package ch.dorvovex.mycloud.desktop.client.api.clientRegistration;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Holds the computer name, serial number, MAC address and user name that ClientRegistrator uses to
 * match this machine and build its registration. The fields are public and mutable, and toString
 * prints all four in JSON style.
 */
public class ComputerInfo {
	public String computerName;
	public String serialNumber;
	public String macAddress;
	public String userName;

	public ComputerInfo(final String computerName, final String serialNumber, final String macAddress, final String userName) {
		this.computerName = computerName;
		this.serialNumber = serialNumber;
		this.macAddress = macAddress;
		this.userName = userName;
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder("ComputerInfo", ToStringStyle.JSON_STYLE)
			.append("ComputerInfo", "")
			.append("computerName", computerName)
			.append("serialNumber", serialNumber)
			.append("macAddress", macAddress)
			.append("userName", userName)
			.toString();		
	}
}
