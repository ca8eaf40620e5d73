package ch.dorvovex.mycloud.desktop.client.api.clientRegistration;

/**
 * Supplies the ComputerInfo that ClientRegistrator reads on every registration attempt and check.
 */
public interface ComputerInformationProvider {
	ComputerInfo getComputerInfo();
}
