package ch.dorvovex.mycloud.desktop.client.util.credentialmanager.linux;

import ch.dorvovex.mycloud.desktop.client.os.condition.LinuxCondition;
import ch.dorvovex.mycloud.desktop.client.util.credentialmanager.CredentialManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Stands in for the macOS keychain on Linux, which takes the macOS path here: the token is kept in
 * a file of its own in the client's settings folder, readable and writable by the user only. Each
 * call returns what MacCredentialManager returns in the same case.
 */
@Component
@Conditional(LinuxCondition.class)
public class LinuxCredentialManager implements CredentialManager {
    /**
     * Public so that test setup can place a token exactly where this manager reads it.
     */
    public static final String TOKEN_FILE_NAME = "bearerToken";

    private static final Logger LOG = LoggerFactory.getLogger(LinuxCredentialManager.class);

    private final Path tokenFile;

    /**
     * The file sits in RuntimeClientSettings' settings folder (the macOS layout on this host),
     * found from the same properties: the runtime settings need the endpoints provider, which
     * reads this store while it starts.
     */
    public LinuxCredentialManager(@Value("${application.name}") String applicationName,
                                  @Value("${user.directory.override:#{null}}") String userDirectoryOverride) {
        // Without the override, HOME must be set. Paths.get of a null value throws, and the bean
        // is not created.
        Path userDirectory = Paths.get(userDirectoryOverride != null ? userDirectoryOverride : System.getenv("HOME"));
        // For example, HOME /home/u and application name "App" give /home/u/Library/Application
        // Support/App/settings/bearerToken.
        this.tokenFile = userDirectory.resolve("Library").resolve("Application Support").resolve(applicationName)
                .resolve("settings").resolve(TOKEN_FILE_NAME);
    }

    @Override
    public boolean setBearerToken(String bearerToken) {
        // A reset passes null: there is nothing to keep, so the save is refused and returns false.
        if (bearerToken == null) return false;
        try {
            // The file is created for the user only before the token is written into it.
            if (Files.notExists(tokenFile)) {
                LOG.debug("set a new token to the store.");
                Files.createDirectories(tokenFile.getParent());
                // The permissions apply only when the file is created; an existing file keeps its
                // mode. If the file appears between the check and createFile, the IOException
                // leads to false.
                Files.createFile(tokenFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            } else {
                LOG.debug("modify already existing token with a new one.");
            }
            // writeString truncates an existing file first, so a shorter new token leaves no tail
            // of the old one.
            Files.writeString(tokenFile, bearerToken, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            LOG.error("cannot set token to the store {}", e.getMessage());
        }
        // Reached only after a caught IOException, so a failed save logs two error lines.
        LOG.error("Token could not be saved in the store");
        return false;
    }

    @Override
    public String getBearerToken() {
        // An absent file and a read error both give null, as an absent keychain entry does.
        if (Files.notExists(tokenFile)) return null;
        try {
            LOG.debug("read out token from the store");
            // Returns the whole file content unchanged. A trailing newline added by another writer
            // would stay part of the token.
            return Files.readString(tokenFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.error("cannot read out token from the store {}", e.getMessage());
        }
        return null;
    }

    @Override
    public boolean deleteBearerToken() {
        // Deleting fails, and so returns false, when no token is stored.
        try {
            LOG.debug("remove token from the store.");
            Files.delete(tokenFile);
            return true;
        } catch (IOException e) {
            LOG.error("cannot delete token from the store {}", e.getMessage());
            return false;
        }
    }
}
