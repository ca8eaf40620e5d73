package ch.dorvovex.mycloud.desktop.client.util.credentialmanager.linux;

import ch.dorvovex.mycloud.desktop.client.os.condition.LinuxCondition;
import ch.dorvovex.mycloud.desktop.client.util.credentialmanager.CredentialManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Linux has no credential store here: no token is ever taken, so callers keep it in the settings
 * file, and none is ever found.
 */
@Component
@Conditional(LinuxCondition.class)
public class LinuxCredentialManager implements CredentialManager {
    private static final Logger LOG = LoggerFactory.getLogger(LinuxCredentialManager.class);

    @Override
    public boolean setBearerToken(String bearerToken) {
        LOG.debug("No credential store on this host, the token stays in the settings file.");
        return false;
    }

    @Override
    public String getBearerToken() {
        return null;
    }

    /**
     * Nothing is ever held, so nothing is left after a delete.
     */
    @Override
    public boolean deleteBearerToken() {
        return true;
    }
}
