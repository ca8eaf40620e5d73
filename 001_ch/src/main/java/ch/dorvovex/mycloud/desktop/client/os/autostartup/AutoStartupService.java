/*
 * Contract for enabling, disabling and checking the application's start at user login.
 */
package ch.dorvovex.mycloud.desktop.client.os.autostartup;

public interface AutoStartupService {
	void registerApplication();

	void unregisterApplication();

	boolean isApplicationRegistered();

}
