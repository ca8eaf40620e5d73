package ch.dorvovex.mycloud.desktop.client.engine;

import static ch.dorvovex.mycloud.desktop.client.engine.Syncing.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.filters.ignored.SizeFileFilter;
import ch.dorvovex.mycloud.desktop.client.unsynced.UnsyncedFileFinder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files the filters ignore (by name, or above the edition's MaxFileSize, here the stand-in's
 * cloud.max-file-size) stay local and are listed as unsynced.
 */
class IgnoredFilesSyncTest {

    @Test
    void ignoredNamesAndTooLargeFilesStayLocalAndAreListed(@TempDir Path home) throws Exception {
        ClientAndCloud app;
        // The property is set only around start, so the cloud reads a 1000-byte limit. It is
        // cleared in finally, so it does not outlive a failed start.
        System.setProperty("cloud.max-file-size", "1000");
        try {
            app = ClientAndCloud.start(home, "rosa");
        } finally {
            System.clearProperty("cloud.max-file-size");
        }
        try (Syncing s = Syncing.start(app, "rosa")) {
            // The edition check at start finds the new limit and restarts sync with it.
            await("edition's file size limit", () -> s.app.bean(SizeFileFilter.class).getFileSizeLimit() == 1000);
            s.awaitIdle();

            Files.writeString(s.local("notes.tmp"), "scratch");
            Files.writeString(s.local("~lock.docx"), "lock");
            // 1001 bytes is one byte over the 1000-byte limit.
            Files.write(s.local("big.bin"), new byte[1001]);
            Files.writeString(s.local("ok.txt"), "fine");
            // Only ok.txt may reach the cloud, so its upload is what the test waits for.
            await("ok.txt uploaded", () -> s.remote("ok.txt") != null);
            s.awaitIdle();

            assertNull(s.remote("notes.tmp"));
            assertNull(s.remote("~lock.docx"));
            assertNull(s.remote("big.bin"));
            // Files ignored after the first idle are listed by a search: the local REST call a
            // caller makes (the first idle and finished transfers make the same one).
            HttpResponse<String> searched = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(s.app.localServer() + "/unsynced-files/search-files")).build(),
                HttpResponse.BodyHandlers.ofString());
            // The local search answers "ok"; the list is then read from UnsyncedFileFinder.
            assertEquals("ok", searched.body());
            assertEquals(Map.of("big.bin", FileFilterResult.IGNORED_FILE_SIZE, "notes.tmp", FileFilterResult.IGNORED_NAME,
                "~lock.docx", FileFilterResult.IGNORED_NAME), unsynced(s));
        }
    }

    /**
     * Keyed by file name in a TreeMap, so the comparison does not depend on the local folder's
     * full path.
     */
    private static Map<String, FileFilterResult> unsynced(Syncing s) {
        Map<String, FileFilterResult> byName = new TreeMap<>();
        s.app.bean(UnsyncedFileFinder.class).getUnsyncedFiles()
            .forEach((path, result) -> byName.put(Path.of(path).getFileName().toString(), result.getFileFilterResult()));
        return byName;
    }
}
