package ch.dorvovex.mycloud.desktop.client.os.autostartup;

import ch.dorvovex.mycloud.desktop.client.os.condition.LinuxCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Linux only: there is no login item service to register with, so the app is never registered
 * and both requests are only logged.
 */
@Component
@Conditional(LinuxCondition.class)
public class LinuxStartupService implements AutoStartupService {

	private static final Logger LOG = LoggerFactory.getLogger(LinuxStartupService.class);

	@Override
	public void registerApplication() {
		LOG.info("Linux: autostart is not available on this host, nothing registered.");
	}

	@Override
	public void unregisterApplication() {
		LOG.info("Linux: autostart is not available on this host, nothing to unregister.");
	}

	@Override
	public boolean isApplicationRegistered() {
		// Always false, matching registerApplication, which registers nothing. A register call
		// followed by this check still reports false.
		return false;
	}

}
