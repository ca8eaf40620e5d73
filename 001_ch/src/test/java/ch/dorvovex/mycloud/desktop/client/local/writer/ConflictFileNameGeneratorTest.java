/*
 * Checks the names ConflictFileNameGenerator proposes for a file in conflict, using a started
 * client and matching each proposed file name against name, stamp and extension. It then puts a
 * file under the first proposed name so that name is taken, and expects the next proposal for the
 * same file to carry #1. Resolving that first conflict copy itself gives the same numbered name.
 */
package ch.dorvovex.mycloud.desktop.client.local.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Conflict names: name(conflict &lt;host&gt; &lt;dd-MM-yyyy HH-mm-ss&gt;#n).ext, numbered while the name is taken. */
class ConflictFileNameGeneratorTest {

    /**
     * Regex for the stamp's opening: "(conflict", a host without whitespace, then the date and
     * time digits; each caller appends the closing parenthesis and any extension.
     */
    private static final String STAMP = "\\(conflict \\S+ \\d{2}-\\d{2}-\\d{4} \\d{2}-\\d{2}-\\d{2}";

    @Test
    void conflictNamesKeepTheExtensionAndCountUpWhileTaken(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home)) {
            ConflictFileNameGenerator generator = app.bean(ConflictFileNameGenerator.class);
            PathFactory paths = app.bean(PathFactory.class);
            Path folder = Files.createDirectories(home.resolve("folder"));

            String first = name(generator.resolve(paths.createFileFromFileSystemPath(folder.resolve("report.txt"))));
            assertTrue(first.matches("report" + STAMP + "\\)\\.txt"), first);
            // A name without a dot gets the stamp at its end and no extension.
            assertTrue(name(generator.resolve(paths.createFileFromFileSystemPath(folder.resolve("README")))).matches("README" + STAMP + "\\)"));
            // Only the last dot splits off the extension, so for a.tar.gz the stamp sits between
            // a.tar and .gz.
            assertTrue(name(generator.resolve(paths.createFileFromFileSystemPath(folder.resolve("a.tar.gz")))).matches("a\\.tar" + STAMP + "\\)\\.gz"));

            // Writing a file under the first proposal makes that name taken, so the generator has
            // to count.
            Files.writeString(folder.resolve(first), "taken");
            String second = name(generator.resolve(paths.createFileFromFileSystemPath(folder.resolve("report.txt"))));
            assertEquals(first.replace(").txt", "#1).txt"), second);
            // A conflict copy in conflict again keeps its host and time and counts on.
            assertEquals(first.replace(").txt", "#1).txt"), name(generator.resolve(paths.createFileFromFileSystemPath(folder.resolve(first)))));
        }
    }

    /**
     * Reduces a resolved sync path to its last name segment, the only part the assertions compare.
     */
    private static String name(AbsoluteSyncPath path) {
        return path.asJavaPath().getFileName().toString();
    }
}
