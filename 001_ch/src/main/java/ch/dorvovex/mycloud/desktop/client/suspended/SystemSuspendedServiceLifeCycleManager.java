/*
 * Passes start and stop straight through to the suspended-system monitor service. Its own lock
 * makes calls made through this manager run one at a time.
 */
package ch.dorvovex.mycloud.desktop.client.suspended;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemSuspendedServiceLifeCycleManager {

	private final SystemSuspendedService systemSuspendedService;

	@Autowired
	public SystemSuspendedServiceLifeCycleManager(SystemSuspendedService systemSuspendedService) {
		this.systemSuspendedService = systemSuspendedService;
	}

	public synchronized void start() {
		systemSuspendedService.start();
	}

	public synchronized void stop() {
		systemSuspendedService.stop();
	}
}
