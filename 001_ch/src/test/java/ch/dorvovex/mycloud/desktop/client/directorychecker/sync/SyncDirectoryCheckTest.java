package ch.dorvovex.mycloud.desktop.client.directorychecker.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.directorychecker.DirectoryCheckResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What Change location's check refuses, with the reason the problem overlay names. */
class SyncDirectoryCheckTest {

    @Test
    void refusesOtherNamesUnwritablePlacesAndCaseSensitiveFileSystems(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home)) {
            SyncDirectoryCheckService check = app.bean(SyncDirectoryCheckService.class);
            Path file = Files.writeString(home.resolve("plain-file"), "x");

            // A folder not named myCloud throws instead of returning a result.
            assertThrows(IllegalStateException.class, () -> check.check(home.resolve("other")));
            // The parent is a regular file, so the folder cannot be created there.
            assertEquals(DirectoryCheckResult.WRITE_FAILED, check.check(file.resolve("myCloud")));
            // This host's file systems tell .tmp from .TMP; the watcher's events arrived first, or the
            // result would be MISSING_EVENT.
            assertEquals(DirectoryCheckResult.CASE_SENSITIVE_FILE_SYSTEM, check.check(home.resolve("chosen").resolve("myCloud")));
        }
    }
}
