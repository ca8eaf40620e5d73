/*
 * Reads and writes the locally stored client registration settings; ClientRegistrator reads them
 * at the start of each attempt and writes them back after a successful registration.
 */
package ch.dorvovex.mycloud.desktop.client.api.clientRegistration;

import ch.dorvovex.mycloud.desktop.client.setting.ClientRegistrationSettings;

/**
 * Interface for local persistent storage
 */
public interface ClientRegistrationPersistence {

	ClientRegistrationSettings getRegistrationData();

	void storeRegistrationData(ClientRegistrationSettings clientRegistrationSettings);

}
