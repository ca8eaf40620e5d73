/*
 * Satisfies the native overlay refresh contract on macOS with two methods that only write a trace
 * log entry, because overlay state is picked up by polling rather than pushed on each change. The
 * bean exists only when MacCondition matches.
 */
package ch.dorvovex.mycloud.desktop.client.os.overlay.mac;

import ch.dorvovex.mycloud.desktop.client.os.condition.MacCondition;
import ch.dorvovex.mycloud.desktop.client.os.overlay.NativeOverlayIconRefreshTriggerService;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(MacCondition.class)
public class MacOverlayIconRefreshTriggerService implements NativeOverlayIconRefreshTriggerService {

    private static final Logger LOG = LoggerFactory.getLogger(MacOverlayIconRefreshTriggerService.class);

    /**
     * Nothing is stored from the sync directory, so update works even if init was never called.
     */
    @Override
    public void init(Path syncDirectory) {
        LOG.trace("Skipped since MAC_OSX implementation works with polling. SyncDirectory: {}", syncDirectory);
    }

    @Override
    public void update(RelativeSyncPath relativeSyncPath) {
        LOG.trace("Skipped since MAC_OSX implementation works with polling. RelativeSyncPath: {}", relativeSyncPath);
    }
}
