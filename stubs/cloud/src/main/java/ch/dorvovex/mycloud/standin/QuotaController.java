/*
 * Stands in for the cloud service (quota manager: storage usage by area). Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import jakarta.servlet.http.HttpServletRequest;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * GET BASE/quota/usage (Bearer; the client's quotaV2.server.path is /usage): the bytes stored
 * now, by area. Drive and Backup are the lengths of the user's active files under /Drive/ and
 * /Backup/ (FileStore); Photos is the size of every file in the user's photo library folder
 * &lt;cloud.data&gt;/users/&lt;userId&gt;/library/; Safe is always empty. Deleted files are gone at once, so
 * DeletedBytes and VersionBytes are 0. StorageLimit is the account's limit, TotalBytes the sum.
 */
@RestController
public class QuotaController {

    private final BearerAuth auth;
    private final Accounts accounts;
    private final FileStore store;
    private final Path usersDir;

    public QuotaController(@Value("${cloud.data:${java.io.tmpdir}/cloud-standin}") String dataDir, BearerAuth auth,
                           Accounts accounts, FileStore store) {
        this.usersDir = Path.of(dataDir).resolve("users");
        this.auth = auth;
        this.accounts = accounts;
        this.store = store;
    }

    @GetMapping("/quota/usage")
    public Map<String, Object> usage(HttpServletRequest request) {
        Accounts.Account a = auth.require(request);
        long drive = activeBytes(a.identifier, RemotePaths.DRIVE);
        long backup = activeBytes(a.identifier, RemotePaths.BACKUP);
        long photos = libraryBytes(a.identifier);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Drive", area(drive, false));
        m.put("Photos", area(photos, false));
        m.put("Backup", area(backup, true));
        m.put("Safe", area(0, true));
        m.put("StorageLimit", accounts.storageLimit(a));
        m.put("TotalBytes", drive + backup + photos);
        return m;
    }

    private long activeBytes(String userId, String prefix) {
        long sum = 0;
        for (Item i : store.list(userId, prefix)) {
            sum += i.Length;
        }
        return sum;
    }

    private long libraryBytes(String userId) {
        Path library = usersDir.resolve(userId).resolve("library");
        if (!Files.isDirectory(library)) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(library)) {
            return files.filter(Files::isRegularFile).mapToLong(p -> {
                try {
                    return Files.size(p);
                } catch (IOException e) {
                    return 0; // removed meanwhile
                }
            }).sum();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, Object> area(long active, boolean versions) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ActiveBytes", active);
        m.put("DeletedBytes", 0L);
        if (versions) {
            m.put("VersionBytes", 0L);
        }
        m.put("TotalBytes", active);
        return m;
    }
}
