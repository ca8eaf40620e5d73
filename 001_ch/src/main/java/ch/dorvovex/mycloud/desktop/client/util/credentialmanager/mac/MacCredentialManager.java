/*
 * Keeps the bearer token in the macOS keychain as one generic password, addressed by the MYCLOUD
 * and DESKTOPCLIENT constants. It is registered as a Spring component only when the
 * ConditionalOnMacos condition holds. The constructor obtains the keychain once. setBearerToken
 * calls getBearerToken first to choose between adding and modifying the entry, and all three
 * methods read, write or delete that same entry.
 */
package ch.dorvovex.mycloud.desktop.client.util.credentialmanager.mac;

import ch.dorvovex.mycloud.desktop.client.util.credentialmanager.CredentialManager;
import ch.dorvovex.mycloud.desktop.client.util.spring.ConditionalOnMacos;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pt.davidafsilva.apple.OSXKeychain;
import pt.davidafsilva.apple.OSXKeychainException;

@Component
@ConditionalOnMacos
public class MacCredentialManager implements CredentialManager {
    /**
     * Together with DESKTOPCLIENT, the fixed pair that identifies the single entry; changing
     * either leaves tokens stored under the old pair out of this class's reach.
     */
    public static final String MYCLOUD = "myCloud";
    public static final String DESKTOPCLIENT = "desktopClient";

    /**
     * Stays null when the keychain cannot be obtained; setBearerToken checks for this and then
     * returns false.
     */
    private OSXKeychain keychain;
    private static final Logger LOG = LoggerFactory.getLogger(MacCredentialManager.class);


    public MacCredentialManager() {
        try {
            this.keychain = OSXKeychain.getInstance();
        } catch (OSXKeychainException e) {
            LOG.error("cannot get keychain {}", e.getMessage());
        }
    }

    @Override
    public boolean setBearerToken(String bearerToken) {
        if (keychain != null) {
            // If an entry already exists, it is modified rather than added again; a read error
            // also yields null here, so it leads to an add attempt.
            String oldBearerToken = getBearerToken();
            if (oldBearerToken == null) {
                try {
                    LOG.debug("set a new token to the keychain.");
                    keychain.addGenericPassword(MYCLOUD, DESKTOPCLIENT, bearerToken);
                    return true;
                } catch (OSXKeychainException e) {
                    LOG.error("cannot set token to keychain {}", e.getMessage());
                }
            } else {
                try {
                    LOG.debug("modify already existing token with a new one.");
                    keychain.modifyGenericPassword(MYCLOUD, DESKTOPCLIENT, bearerToken);
                    return true;
                } catch (OSXKeychainException e) {
                    LOG.error("cannot modify to keychain {}", e.getMessage());
                }
            }
        }
        // Reached when the keychain is null or when either keychain call threw.
        LOG.error("Token could not be saved in the keychain");
        return false;
    }

    @Override
    public String getBearerToken() {
        try {
            Optional<String> token = keychain.findGenericPassword(MYCLOUD, DESKTOPCLIENT);
            // A missing entry and a read error both produce null, and setBearerToken cannot tell
            // the two apart.
            if (!token.isPresent()) return null;
            LOG.debug("read out token from keychain");
            return token.get();
        } catch (OSXKeychainException e) {
            LOG.error("cannot read out token from keychain {}", e.getMessage());
        }
        return null;
    }

    @Override
    public boolean deleteBearerToken() {
        try {
            LOG.debug("remove token from keychain.");
            keychain.deleteGenericPassword(MYCLOUD, DESKTOPCLIENT);
            return true;
        } catch (OSXKeychainException e) {
            LOG.error("cannot delete token from keychain {}", e.getMessage());
            return false;
        }
    }
}
