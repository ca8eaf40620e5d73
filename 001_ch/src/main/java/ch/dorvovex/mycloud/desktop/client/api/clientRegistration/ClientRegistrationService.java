package ch.dorvovex.mycloud.desktop.client.api.clientRegistration;

/**
 * Interface for client registration service
 */
public interface ClientRegistrationService {

	void registerClientIfNeeded();

	void stop();

}
